/*
 * Ties the views of the activity_main layout to typed fields so callers can reach them without
 * their own lookups. Either inflate overload creates the view tree and hands its root to bind.
 * bind finds each required child by ID, stops at the first one that is absent, and otherwise
 * builds a single immutable holder through the private constructor. The root itself serves as the
 * drawer layout, and the side drawer's subtree is wrapped in its own nested binding.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

/**
 * Instances exist only through bind, so every field below has passed a null check before the
 * constructor runs.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final FrameLayout barrageContainer;

  @NonNull
  public final LinearLayout bottomTabBar;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final ImageView ivHome;

  @NonNull
  public final ImageView ivMine;

  @NonNull
  public final ImageView ivSetting;

  @NonNull
  public final ImageView ivSquare;

  @NonNull
  public final SideDrawerBinding sideDrawer;

  @NonNull
  public final LinearLayout tabHome;

  @NonNull
  public final LinearLayout tabMine;

  @NonNull
  public final LinearLayout tabSetting;

  @NonNull
  public final LinearLayout tabSquare;

  private ActivityMainBinding(@NonNull DrawerLayout rootView, @NonNull FrameLayout barrageContainer,
      @NonNull LinearLayout bottomTabBar, @NonNull DrawerLayout drawerLayout,
      @NonNull FrameLayout fragmentContainer, @NonNull ImageView ivHome, @NonNull ImageView ivMine,
      @NonNull ImageView ivSetting, @NonNull ImageView ivSquare, @NonNull SideDrawerBinding sideDrawer,
      @NonNull LinearLayout tabHome, @NonNull LinearLayout tabMine, @NonNull LinearLayout tabSetting,
      @NonNull LinearLayout tabSquare) {
    this.rootView = rootView;
    this.barrageContainer = barrageContainer;
    this.bottomTabBar = bottomTabBar;
    this.drawerLayout = drawerLayout;
    this.fragmentContainer = fragmentContainer;
    this.ivHome = ivHome;
    this.ivMine = ivMine;
    this.ivSetting = ivSetting;
    this.ivSquare = ivSquare;
    this.sideDrawer = sideDrawer;
    this.tabHome = tabHome;
    this.tabMine = tabMine;
    this.tabSetting = tabSetting;
    this.tabSquare = tabSquare;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    // The return type narrows the interface's View to DrawerLayout, so callers need no cast.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the layout's root gets no layout params from a container and is attached
    // nowhere, so the caller must place getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed even when attaching, so inflate returns the layout's own root rather than
    // parent, and parent only supplies layout params.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated code.
    int id;
    // Each step sets id before searching, so a break leaves id naming the first missing view. The
    // order below therefore decides which ID is reported when several are gone.
    missingId: {
      id = R.id.barrage_container;
      FrameLayout barrageContainer = ViewBindings.findChildViewById(rootView, id);
      if (barrageContainer == null) {
        break missingId;
      }

      id = R.id.bottom_tab_bar;
      LinearLayout bottomTabBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomTabBar == null) {
        break missingId;
      }

      // The drawer layout is the root itself, cast rather than looked up; a root of any other type
      // throws ClassCastException here.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.iv_home;
      ImageView ivHome = ViewBindings.findChildViewById(rootView, id);
      if (ivHome == null) {
        break missingId;
      }

      id = R.id.iv_mine;
      ImageView ivMine = ViewBindings.findChildViewById(rootView, id);
      if (ivMine == null) {
        break missingId;
      }

      id = R.id.iv_setting;
      ImageView ivSetting = ViewBindings.findChildViewById(rootView, id);
      if (ivSetting == null) {
        break missingId;
      }

      id = R.id.iv_square;
      ImageView ivSquare = ViewBindings.findChildViewById(rootView, id);
      if (ivSquare == null) {
        break missingId;
      }

      id = R.id.side_drawer;
      View sideDrawer = ViewBindings.findChildViewById(rootView, id);
      if (sideDrawer == null) {
        break missingId;
      }
      // The found side_drawer view is handed to SideDrawerBinding.bind, so views inside that
      // subtree are resolved by that class, not here.
      SideDrawerBinding binding_sideDrawer = SideDrawerBinding.bind(sideDrawer);

      id = R.id.tab_home;
      LinearLayout tabHome = ViewBindings.findChildViewById(rootView, id);
      if (tabHome == null) {
        break missingId;
      }

      id = R.id.tab_mine;
      LinearLayout tabMine = ViewBindings.findChildViewById(rootView, id);
      if (tabMine == null) {
        break missingId;
      }

      id = R.id.tab_setting;
      LinearLayout tabSetting = ViewBindings.findChildViewById(rootView, id);
      if (tabSetting == null) {
        break missingId;
      }

      id = R.id.tab_square;
      LinearLayout tabSquare = ViewBindings.findChildViewById(rootView, id);
      if (tabSquare == null) {
        break missingId;
      }

      return new ActivityMainBinding((DrawerLayout) rootView, barrageContainer, bottomTabBar,
          drawerLayout, fragmentContainer, ivHome, ivMine, ivSetting, ivSquare,
          binding_sideDrawer, tabHome, tabMine, tabSetting, tabSquare);
    }
    // Reached only through a break. For example, if iv_mine is absent, id still equals
    // R.id.iv_mine and the message ends with its full name in package:id/iv_mine form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
