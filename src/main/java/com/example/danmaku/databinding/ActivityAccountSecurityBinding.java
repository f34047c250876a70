/*
 * Holds typed references to the views of the account-security layout, resolved once from the
 * inflated tree. inflate builds the tree from R.layout.activity_account_security and passes the
 * root to bind. bind checks nine children by id, one after another, and stops at the first one it
 * cannot find. Each field's declared type is enforced when the found view is assigned, so a layout
 * that puts a different class under one of these ids fails during bind rather than later.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class ActivityAccountSecurityBinding implements ViewBinding {
  /**
   * Must be a FrameLayout; bind casts the root it is given, and any other class fails with
   * ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Declared as a TextView, not a Button, so callers get only what TextView offers, such as
   * setText and click listeners.
   */
  @NonNull
  public final TextView btnLogout;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llDeleteAccount;

  @NonNull
  public final LinearLayout llPhone;

  /**
   * Typed as ConstraintLayout; assigning the found view to this type throws ClassCastException if
   * top_bar is some other view class.
   */
  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvDeleteLabel;

  @NonNull
  public final TextView tvPhoneAction;

  @NonNull
  public final TextView tvPhoneLabel;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so the only way to get an instance is through bind or inflate, which guarantee all
   * nine views are non-null.
   */
  private ActivityAccountSecurityBinding(@NonNull FrameLayout rootView,
      @NonNull TextView btnLogout, @NonNull ImageView ivBack,
      @NonNull LinearLayout llDeleteAccount, @NonNull LinearLayout llPhone,
      @NonNull ConstraintLayout topBar, @NonNull TextView tvDeleteLabel,
      @NonNull TextView tvPhoneAction, @NonNull TextView tvPhoneLabel, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnLogout = btnLogout;
    this.ivBack = ivBack;
    this.llDeleteAccount = llDeleteAccount;
    this.llPhone = llPhone;
    this.topBar = topBar;
    this.tvDeleteLabel = tvDeleteLabel;
    this.tvPhoneAction = tvPhoneAction;
    this.tvPhoneLabel = tvPhoneLabel;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAccountSecurityBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach, so the root has no container layout params until the
    // caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAccountSecurityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params at this point. Passing false keeps inflate from
    // adding the root, so it is added at most once, below.
    View root = inflater.inflate(R.layout.activity_account_security, parent, false);
    if (attachToParent) {
      // Runs only when requested; parent must then be non-null or addView throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAccountSecurityBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in `id`.
    int id;
    missingId: {
      // The first lookup whose result is null ends the block. Because the ids are checked in field
      // order, btn_logout is reported ahead of any later missing view.
      id = R.id.btn_logout;
      TextView btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_delete_account;
      LinearLayout llDeleteAccount = ViewBindings.findChildViewById(rootView, id);
      if (llDeleteAccount == null) {
        break missingId;
      }

      id = R.id.ll_phone;
      LinearLayout llPhone = ViewBindings.findChildViewById(rootView, id);
      if (llPhone == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_delete_label;
      TextView tvDeleteLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvDeleteLabel == null) {
        break missingId;
      }

      id = R.id.tv_phone_action;
      TextView tvPhoneAction = ViewBindings.findChildViewById(rootView, id);
      if (tvPhoneAction == null) {
        break missingId;
      }

      id = R.id.tv_phone_label;
      TextView tvPhoneLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvPhoneLabel == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Only reached when all nine lookups succeeded; the root cast happens last.
      return new ActivityAccountSecurityBinding((FrameLayout) rootView, btnLogout, ivBack,
          llDeleteAccount, llPhone, topBar, tvDeleteLabel, tvPhoneAction, tvPhoneLabel, tvTitle);
    }
    // getResourceName yields a readable package:type/entry string for the failing id; an id absent
    // from the resources would make this call throw instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
