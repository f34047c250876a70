/*
 * Exposes the views of the activity_personal_center layout as typed fields: text views, image
 * views, linear-layout rows and a top bar frame. Either inflate overload builds the tree and sends
 * its root to bind. bind searches for nineteen IDs in a fixed order, builds the holder once all
 * are found, and otherwise throws a NullPointerException naming the first absent one. The holder
 * is immutable, so each field refers to one view object for the life of the binding.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

/**
 * bind is the only way to obtain an instance, so every public field is guaranteed non-null.
 */
public final class ActivityPersonalCenterBinding implements ViewBinding {
  /**
   * Private root; getRoot returns it as a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnDeleteAccount;

  @NonNull
  public final TextView btnLogout;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivTitleProfile;

  @NonNull
  public final LinearLayout llAddOtherClone;

  @NonNull
  public final LinearLayout llAiClone;

  @NonNull
  public final LinearLayout llAvatar;

  @NonNull
  public final LinearLayout llNickname;

  @NonNull
  public final LinearLayout llPhone;

  @NonNull
  public final LinearLayout llQq;

  @NonNull
  public final LinearLayout llWechat;

  @NonNull
  public final FrameLayout topBar;

  @NonNull
  public final TextView tvAddOtherCloneRow;

  @NonNull
  public final TextView tvAiCloneRow;

  @NonNull
  public final TextView tvNickname;

  @NonNull
  public final TextView tvPhoneStatus;

  @NonNull
  public final TextView tvQqStatus;

  @NonNull
  public final TextView tvWechatStatus;

  /**
   * Takes the root plus nineteen views in the same order bind finds them; only bind calls it,
   * after each argument has passed its null check.
   */
  private ActivityPersonalCenterBinding(@NonNull FrameLayout rootView,
      @NonNull TextView btnDeleteAccount, @NonNull TextView btnLogout, @NonNull ImageView ivAvatar,
      @NonNull ImageView ivBack, @NonNull ImageView ivTitleProfile,
      @NonNull LinearLayout llAddOtherClone, @NonNull LinearLayout llAiClone,
      @NonNull LinearLayout llAvatar, @NonNull LinearLayout llNickname,
      @NonNull LinearLayout llPhone, @NonNull LinearLayout llQq, @NonNull LinearLayout llWechat,
      @NonNull FrameLayout topBar, @NonNull TextView tvAddOtherCloneRow,
      @NonNull TextView tvAiCloneRow, @NonNull TextView tvNickname, @NonNull TextView tvPhoneStatus,
      @NonNull TextView tvQqStatus, @NonNull TextView tvWechatStatus) {
    this.rootView = rootView;
    this.btnDeleteAccount = btnDeleteAccount;
    this.btnLogout = btnLogout;
    this.ivAvatar = ivAvatar;
    this.ivBack = ivBack;
    this.ivTitleProfile = ivTitleProfile;
    this.llAddOtherClone = llAddOtherClone;
    this.llAiClone = llAiClone;
    this.llAvatar = llAvatar;
    this.llNickname = llNickname;
    this.llPhone = llPhone;
    this.llQq = llQq;
    this.llWechat = llWechat;
    this.topBar = topBar;
    this.tvAddOtherCloneRow = tvAddOtherCloneRow;
    this.tvAiCloneRow = tvAiCloneRow;
    this.tvNickname = tvNickname;
    this.tvPhoneStatus = tvPhoneStatus;
    this.tvQqStatus = tvQqStatus;
    this.tvWechatStatus = tvWechatStatus;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // The covariant FrameLayout return type avoids a cast at call sites.
    return rootView;
  }

  @NonNull
  public static ActivityPersonalCenterBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach, so the root is returned detached and the caller must place
    // it, for example with setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPersonalCenterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that inflate returns the layout root rather than parent; parent,
    // when given, only shapes the root's layout params.
    View root = inflater.inflate(R.layout.activity_personal_center, parent, false);
    // A true flag needs a non-null parent, or addView throws; the view is added before binding, so
    // bind runs on a view already in parent's hierarchy.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPersonalCenterBinding bind(@NonNull View rootView) {
    // The body of this method is generated code.
    int id;
    // id is set before each search, so breaking out leaves it on the first failing ID. For
    // example, if tv_nickname is missing, the first sixteen lookups pass and id holds
    // R.id.tv_nickname when the block is left.
    missingId: {
      id = R.id.btn_delete_account;
      // The generic lookup result is cast to TextView on assignment, so a view of another class
      // with this ID throws ClassCastException instead of taking the missing-view path.
      TextView btnDeleteAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteAccount == null) {
        break missingId;
      }

      id = R.id.btn_logout;
      TextView btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.iv_avatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_title_profile;
      ImageView ivTitleProfile = ViewBindings.findChildViewById(rootView, id);
      if (ivTitleProfile == null) {
        break missingId;
      }

      id = R.id.ll_add_other_clone;
      LinearLayout llAddOtherClone = ViewBindings.findChildViewById(rootView, id);
      if (llAddOtherClone == null) {
        break missingId;
      }

      id = R.id.ll_ai_clone;
      LinearLayout llAiClone = ViewBindings.findChildViewById(rootView, id);
      if (llAiClone == null) {
        break missingId;
      }

      id = R.id.ll_avatar;
      LinearLayout llAvatar = ViewBindings.findChildViewById(rootView, id);
      if (llAvatar == null) {
        break missingId;
      }

      id = R.id.ll_nickname;
      LinearLayout llNickname = ViewBindings.findChildViewById(rootView, id);
      if (llNickname == null) {
        break missingId;
      }

      id = R.id.ll_phone;
      LinearLayout llPhone = ViewBindings.findChildViewById(rootView, id);
      if (llPhone == null) {
        break missingId;
      }

      id = R.id.ll_qq;
      LinearLayout llQq = ViewBindings.findChildViewById(rootView, id);
      if (llQq == null) {
        break missingId;
      }

      id = R.id.ll_wechat;
      LinearLayout llWechat = ViewBindings.findChildViewById(rootView, id);
      if (llWechat == null) {
        break missingId;
      }

      id = R.id.top_bar;
      // Found as a FrameLayout; a different view class carrying this ID fails at this assignment.
      FrameLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_add_other_clone_row;
      TextView tvAddOtherCloneRow = ViewBindings.findChildViewById(rootView, id);
      if (tvAddOtherCloneRow == null) {
        break missingId;
      }

      id = R.id.tv_ai_clone_row;
      TextView tvAiCloneRow = ViewBindings.findChildViewById(rootView, id);
      if (tvAiCloneRow == null) {
        break missingId;
      }

      id = R.id.tv_nickname;
      TextView tvNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvNickname == null) {
        break missingId;
      }

      id = R.id.tv_phone_status;
      TextView tvPhoneStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPhoneStatus == null) {
        break missingId;
      }

      id = R.id.tv_qq_status;
      TextView tvQqStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvQqStatus == null) {
        break missingId;
      }

      id = R.id.tv_wechat_status;
      TextView tvWechatStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvWechatStatus == null) {
        break missingId;
      }

      // rootView is cast to FrameLayout without a check, so a layout with another root type throws
      // ClassCastException here after all nineteen lookups have succeeded.
      return new ActivityPersonalCenterBinding((FrameLayout) rootView, btnDeleteAccount, btnLogout,
          ivAvatar, ivBack, ivTitleProfile, llAddOtherClone, llAiClone, llAvatar, llNickname,
          llPhone, llQq, llWechat, topBar, tvAddOtherCloneRow, tvAiCloneRow, tvNickname,
          tvPhoneStatus, tvQqStatus, tvWechatStatus);
    }
    // Reached only through a break; getResourceName converts the numeric id into its
    // package:id/name form.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here means a layout missing any of the nineteen views is caught when bound, not
    // later when the absent field would first be used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
