/*
 * Turns the profile layout into an object holding a typed reference to each of its 24 named child
 * views plus the ScrollView root. Either inflate overload builds the tree from
 * R.layout.fragment_profile and hands it to bind, and bind can also be called directly on a tree
 * inflated elsewhere. Bind resolves the ids one after another, throws on the first one that is
 * absent, and only then calls the private constructor. As a result every field of a built binding
 * refers to a real view, and none of them change afterwards.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class FragmentProfileBinding implements ViewBinding {
  /**
   * The same object that was passed to bind, narrowed to ScrollView by the cast there; it is
   * private, so callers reach it only through getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Declared as TextView, so bind only succeeds if the element with id btn_checkin is a TextView
   * or a subclass; the generic lookup returns whatever type the assignment expects, and a mismatch
   * fails there with ClassCastException.
   */
  @NonNull
  public final TextView btnCheckin;

  @NonNull
  public final TextView btnCopyContact;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivPointsIcon;

  @NonNull
  public final ImageView ivPromotionIcon;

  @NonNull
  public final ImageView ivRewardIcon;

  @NonNull
  public final LinearLayout llBusiness;

  @NonNull
  public final LinearLayout llContactUs;

  @NonNull
  public final LinearLayout llPermissions;

  @NonNull
  public final LinearLayout llPromotionBanner;

  @NonNull
  public final LinearLayout llShare;

  @NonNull
  public final LinearLayout llSubmitFeedback;

  @NonNull
  public final TextView tvBusinessEmail;

  @NonNull
  public final TextView tvContactNumber;

  @NonNull
  public final TextView tvCountdown;

  @NonNull
  public final TextView tvJoinDays;

  @NonNull
  public final TextView tvNickname;

  @NonNull
  public final TextView tvPoints;

  @NonNull
  public final TextView tvPromotionSubtitle;

  @NonNull
  public final TextView tvPromotionTitle;

  @NonNull
  public final TextView tvTodayReward;

  @NonNull
  public final TextView tvTotalCheckin;

  @NonNull
  public final TextView tvUserTag;

  @NonNull
  public final TextView tvViewPromotion;

  private FragmentProfileBinding(@NonNull ScrollView rootView, @NonNull TextView btnCheckin,
      @NonNull TextView btnCopyContact, @NonNull ImageView ivAvatar,
      @NonNull ImageView ivPointsIcon, @NonNull ImageView ivPromotionIcon,
      @NonNull ImageView ivRewardIcon, @NonNull LinearLayout llBusiness,
      @NonNull LinearLayout llContactUs, @NonNull LinearLayout llPermissions,
      @NonNull LinearLayout llPromotionBanner, @NonNull LinearLayout llShare,
      @NonNull LinearLayout llSubmitFeedback, @NonNull TextView tvBusinessEmail,
      @NonNull TextView tvContactNumber, @NonNull TextView tvCountdown, @NonNull TextView tvJoinDays,
      @NonNull TextView tvNickname, @NonNull TextView tvPoints,
      @NonNull TextView tvPromotionSubtitle, @NonNull TextView tvPromotionTitle,
      @NonNull TextView tvTodayReward, @NonNull TextView tvTotalCheckin, @NonNull TextView tvUserTag,
      @NonNull TextView tvViewPromotion) {
    this.rootView = rootView;
    this.btnCheckin = btnCheckin;
    this.btnCopyContact = btnCopyContact;
    this.ivAvatar = ivAvatar;
    this.ivPointsIcon = ivPointsIcon;
    this.ivPromotionIcon = ivPromotionIcon;
    this.ivRewardIcon = ivRewardIcon;
    this.llBusiness = llBusiness;
    this.llContactUs = llContactUs;
    this.llPermissions = llPermissions;
    this.llPromotionBanner = llPromotionBanner;
    this.llShare = llShare;
    this.llSubmitFeedback = llSubmitFeedback;
    this.tvBusinessEmail = tvBusinessEmail;
    this.tvContactNumber = tvContactNumber;
    this.tvCountdown = tvCountdown;
    this.tvJoinDays = tvJoinDays;
    this.tvNickname = tvNickname;
    this.tvPoints = tvPoints;
    this.tvPromotionSubtitle = tvPromotionSubtitle;
    this.tvPromotionTitle = tvPromotionTitle;
    this.tvTodayReward = tvTodayReward;
    this.tvTotalCheckin = tvTotalCheckin;
    this.tvUserTag = tvUserTag;
    this.tvViewPromotion = tvViewPromotion;
  }

  /**
   * Narrows the ViewBinding return type to ScrollView, so callers get the concrete root without a
   * cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Shorthand for no parent and no attaching; with no parent the inflater has no container to
   * build layout params from, so layout_* attributes on the root element are not applied.
   */
  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root that fit the
    // parent's type; attachToRoot stays false, so the returned View is the layout root itself and
    // not the parent.
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    // When attachToParent is true, parent must be non-null or addView throws a
    // NullPointerException; the root is added before bind runs, so if bind then throws, the view
    // stays attached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any already inflated tree; rootView must be a ScrollView, but that is only checked by
   * the cast at the constructor call, after all 24 lookups have succeeded.
   */
  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.btn_checkin;
      // Each lookup searches the views under rootView for the id. The checks run in this fixed
      // order, so if both iv_avatar and tv_points are absent, id still holds iv_avatar when the
      // block is left, and that is the name the exception reports.
      TextView btnCheckin = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckin == null) {
        break missingId;
      }

      id = R.id.btn_copy_contact;
      TextView btnCopyContact = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyContact == null) {
        break missingId;
      }

      id = R.id.iv_avatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.iv_points_icon;
      ImageView ivPointsIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivPointsIcon == null) {
        break missingId;
      }

      id = R.id.iv_promotion_icon;
      ImageView ivPromotionIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivPromotionIcon == null) {
        break missingId;
      }

      id = R.id.iv_reward_icon;
      ImageView ivRewardIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivRewardIcon == null) {
        break missingId;
      }

      id = R.id.ll_business;
      // The LinearLayout lookups follow the same rule as the TextView ones: a view with the right
      // id but a different class fails here with ClassCastException, not with the missing-view
      // exception.
      LinearLayout llBusiness = ViewBindings.findChildViewById(rootView, id);
      if (llBusiness == null) {
        break missingId;
      }

      id = R.id.ll_contact_us;
      LinearLayout llContactUs = ViewBindings.findChildViewById(rootView, id);
      if (llContactUs == null) {
        break missingId;
      }

      id = R.id.ll_permissions;
      LinearLayout llPermissions = ViewBindings.findChildViewById(rootView, id);
      if (llPermissions == null) {
        break missingId;
      }

      id = R.id.ll_promotion_banner;
      LinearLayout llPromotionBanner = ViewBindings.findChildViewById(rootView, id);
      if (llPromotionBanner == null) {
        break missingId;
      }

      id = R.id.ll_share;
      LinearLayout llShare = ViewBindings.findChildViewById(rootView, id);
      if (llShare == null) {
        break missingId;
      }

      id = R.id.ll_submit_feedback;
      LinearLayout llSubmitFeedback = ViewBindings.findChildViewById(rootView, id);
      if (llSubmitFeedback == null) {
        break missingId;
      }

      id = R.id.tv_business_email;
      TextView tvBusinessEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvBusinessEmail == null) {
        break missingId;
      }

      id = R.id.tv_contact_number;
      TextView tvContactNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvContactNumber == null) {
        break missingId;
      }

      id = R.id.tv_countdown;
      TextView tvCountdown = ViewBindings.findChildViewById(rootView, id);
      if (tvCountdown == null) {
        break missingId;
      }

      id = R.id.tv_join_days;
      TextView tvJoinDays = ViewBindings.findChildViewById(rootView, id);
      if (tvJoinDays == null) {
        break missingId;
      }

      id = R.id.tv_nickname;
      TextView tvNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvNickname == null) {
        break missingId;
      }

      id = R.id.tv_points;
      TextView tvPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvPoints == null) {
        break missingId;
      }

      id = R.id.tv_promotion_subtitle;
      TextView tvPromotionSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPromotionSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_promotion_title;
      TextView tvPromotionTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPromotionTitle == null) {
        break missingId;
      }

      id = R.id.tv_today_reward;
      TextView tvTodayReward = ViewBindings.findChildViewById(rootView, id);
      if (tvTodayReward == null) {
        break missingId;
      }

      id = R.id.tv_total_checkin;
      TextView tvTotalCheckin = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalCheckin == null) {
        break missingId;
      }

      id = R.id.tv_user_tag;
      TextView tvUserTag = ViewBindings.findChildViewById(rootView, id);
      if (tvUserTag == null) {
        break missingId;
      }

      id = R.id.tv_view_promotion;
      TextView tvViewPromotion = ViewBindings.findChildViewById(rootView, id);
      if (tvViewPromotion == null) {
        break missingId;
      }

      // Reached only when all 24 lookups found a view; a root that is not a ScrollView throws
      // ClassCastException here rather than the missing-view error.
      return new FragmentProfileBinding((ScrollView) rootView, btnCheckin, btnCopyContact, ivAvatar,
          ivPointsIcon, ivPromotionIcon, ivRewardIcon, llBusiness, llContactUs, llPermissions,
          llPromotionBanner, llShare, llSubmitFeedback, tvBusinessEmail, tvContactNumber,
          tvCountdown, tvJoinDays, tvNickname, tvPoints, tvPromotionSubtitle, tvPromotionTitle,
          tvTodayReward, tvTotalCheckin, tvUserTag, tvViewPromotion);
    }
    // Turns the numeric id into its full resource name in package:type/entry form, so the message
    // points at the layout element rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here makes a layout that lacks one of these ids fail as soon as it is bound,
    // instead of at a later field access.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
