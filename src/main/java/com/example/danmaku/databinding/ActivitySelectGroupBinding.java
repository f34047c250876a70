/*
 * Binds the group selection screen's layout. The inflate methods build its view tree, and bind
 * looks up the five required views in order, building the binding only when all exist. The first
 * absent id ends the lookup with a NullPointerException naming that resource, so callers never
 * receive a binding with null fields.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class ActivitySelectGroupBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llGroupsContainer;

  @NonNull
  public final LinearLayout llMainContent;

  @NonNull
  public final FrameLayout llTopNav;

  /**
   * Declared as a ScrollView, so the view with this id must be a ScrollView or subclass, or bind
   * throws a ClassCastException.
   */
  @NonNull
  public final ScrollView svGroups;

  private ActivitySelectGroupBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivBack,
      @NonNull LinearLayout llGroupsContainer, @NonNull LinearLayout llMainContent,
      @NonNull FrameLayout llTopNav, @NonNull ScrollView svGroups) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.llGroupsContainer = llGroupsContainer;
    this.llMainContent = llMainContent;
    this.llTopNav = llTopNav;
    this.svGroups = svGroups;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySelectGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySelectGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the layout's own root comes back; parent is passed only for layout
    // parameters.
    View root = inflater.inflate(R.layout.activity_select_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any inflated tree whose root is a FrameLayout and checks it for the five required ids
   * in a fixed order.
   */
  @NonNull
  public static ActivitySelectGroupBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_groups_container;
      LinearLayout llGroupsContainer = ViewBindings.findChildViewById(rootView, id);
      if (llGroupsContainer == null) {
        break missingId;
      }

      id = R.id.ll_main_content;
      LinearLayout llMainContent = ViewBindings.findChildViewById(rootView, id);
      if (llMainContent == null) {
        break missingId;
      }

      id = R.id.ll_top_nav;
      FrameLayout llTopNav = ViewBindings.findChildViewById(rootView, id);
      if (llTopNav == null) {
        break missingId;
      }

      id = R.id.sv_groups;
      ScrollView svGroups = ViewBindings.findChildViewById(rootView, id);
      if (svGroups == null) {
        break missingId;
      }

      // Reached only after all five lookups succeed; a non-FrameLayout root fails the cast here.
      return new ActivitySelectGroupBinding((FrameLayout) rootView, ivBack, llGroupsContainer,
          llMainContent, llTopNav, svGroups);
    }
    // id still holds the id that returned null, so the message names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
