/*
 * Gives typed access to the views of the activity_permission_settings layout: image views,
 * linear-layout rows and a frame for the top bar. Callers either inflate through one of the
 * overloads or bind an existing tree. bind looks up thirteen IDs in turn and either builds the
 * holder or throws, naming the first ID it could not find. Every field is final and set once, so a
 * binding keeps the exact view objects it was bound to and does not follow later changes to the
 * tree.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

/**
 * A holder is only ever built by bind, after all thirteen lookups have succeeded.
 */
public final class ActivityPermissionSettingsBinding implements ViewBinding {
  /**
   * Private; getRoot exposes it with its FrameLayout type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivNotificationIcon;

  @NonNull
  public final ImageView ivOverlayIcon;

  @NonNull
  public final ImageView ivOverlayStatus;

  @NonNull
  public final ImageView ivOverlaySwitch;

  @NonNull
  public final ImageView ivPowerIcon;

  @NonNull
  public final ImageView ivUsageAccessStatus;

  @NonNull
  public final LinearLayout llAutoStart;

  @NonNull
  public final LinearLayout llBackgroundChart;

  @NonNull
  public final LinearLayout llNotificationPermission;

  @NonNull
  public final LinearLayout llOverlayPermission;

  @NonNull
  public final LinearLayout llPowerOptimization;

  @NonNull
  public final FrameLayout llTopNav;

  private ActivityPermissionSettingsBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView ivBack, @NonNull ImageView ivNotificationIcon,
      @NonNull ImageView ivOverlayIcon, @NonNull ImageView ivOverlayStatus,
      @NonNull ImageView ivOverlaySwitch, @NonNull ImageView ivPowerIcon,
      @NonNull ImageView ivUsageAccessStatus, @NonNull LinearLayout llAutoStart,
      @NonNull LinearLayout llBackgroundChart, @NonNull LinearLayout llNotificationPermission,
      @NonNull LinearLayout llOverlayPermission, @NonNull LinearLayout llPowerOptimization,
      @NonNull FrameLayout llTopNav) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.ivNotificationIcon = ivNotificationIcon;
    this.ivOverlayIcon = ivOverlayIcon;
    this.ivOverlayStatus = ivOverlayStatus;
    this.ivOverlaySwitch = ivOverlaySwitch;
    this.ivPowerIcon = ivPowerIcon;
    this.ivUsageAccessStatus = ivUsageAccessStatus;
    this.llAutoStart = llAutoStart;
    this.llBackgroundChart = llBackgroundChart;
    this.llNotificationPermission = llNotificationPermission;
    this.llOverlayPermission = llOverlayPermission;
    this.llPowerOptimization = llPowerOptimization;
    this.llTopNav = llTopNav;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // The narrower FrameLayout return type lets callers use the root without casting.
    return rootView;
  }

  @NonNull
  public static ActivityPermissionSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching, so the caller must place getRoot() itself,
    // for example with setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPermissionSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching. That way inflate returns the layout root instead
    // of parent, and bind receives the right view.
    View root = inflater.inflate(R.layout.activity_permission_settings, parent, false);
    // If this is true while parent is null, addView throws, so the two arguments must agree.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPermissionSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated code.
    int id;
    // Each lookup stores its ID in id before searching, and breaking out of this block skips the
    // constructor. For example, if ll_power_optimization is absent, the first eleven lookups
    // succeed and id is left at R.id.ll_power_optimization.
    missingId: {
      id = R.id.iv_back;
      // The assignment casts the generic result to ImageView, so a view with this ID but another
      // type throws ClassCastException rather than counting as missing.
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_notification_icon;
      ImageView ivNotificationIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivNotificationIcon == null) {
        break missingId;
      }

      id = R.id.iv_overlay_icon;
      ImageView ivOverlayIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivOverlayIcon == null) {
        break missingId;
      }

      id = R.id.iv_overlay_status;
      ImageView ivOverlayStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivOverlayStatus == null) {
        break missingId;
      }

      id = R.id.iv_overlay_switch;
      ImageView ivOverlaySwitch = ViewBindings.findChildViewById(rootView, id);
      if (ivOverlaySwitch == null) {
        break missingId;
      }

      id = R.id.iv_power_icon;
      ImageView ivPowerIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivPowerIcon == null) {
        break missingId;
      }

      id = R.id.iv_usage_access_status;
      ImageView ivUsageAccessStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivUsageAccessStatus == null) {
        break missingId;
      }

      id = R.id.ll_auto_start;
      LinearLayout llAutoStart = ViewBindings.findChildViewById(rootView, id);
      if (llAutoStart == null) {
        break missingId;
      }

      id = R.id.ll_background_chart;
      LinearLayout llBackgroundChart = ViewBindings.findChildViewById(rootView, id);
      if (llBackgroundChart == null) {
        break missingId;
      }

      id = R.id.ll_notification_permission;
      LinearLayout llNotificationPermission = ViewBindings.findChildViewById(rootView, id);
      if (llNotificationPermission == null) {
        break missingId;
      }

      id = R.id.ll_overlay_permission;
      LinearLayout llOverlayPermission = ViewBindings.findChildViewById(rootView, id);
      if (llOverlayPermission == null) {
        break missingId;
      }

      id = R.id.ll_power_optimization;
      LinearLayout llPowerOptimization = ViewBindings.findChildViewById(rootView, id);
      if (llPowerOptimization == null) {
        break missingId;
      }

      id = R.id.ll_top_nav;
      // The top navigation is looked up as a FrameLayout; a view of another class with this ID
      // fails with ClassCastException.
      FrameLayout llTopNav = ViewBindings.findChildViewById(rootView, id);
      if (llTopNav == null) {
        break missingId;
      }

      // rootView is cast to FrameLayout without a check, so a layout whose root has another type
      // throws here even after every lookup has succeeded.
      return new ActivityPermissionSettingsBinding((FrameLayout) rootView, ivBack,
          ivNotificationIcon, ivOverlayIcon, ivOverlayStatus, ivOverlaySwitch, ivPowerIcon,
          ivUsageAccessStatus, llAutoStart, llBackgroundChart, llNotificationPermission,
          llOverlayPermission, llPowerOptimization, llTopNav);
    }
    // Reached only after a break; getResourceName turns the stored id into its package:id/name
    // form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view fails here, at bind time, rather than later on first use of a field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
