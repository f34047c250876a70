/*
 * Binds the activity_forgot_password_step1 layout, whose FrameLayout root holds fourteen children.
 * Among them are phone, verification, new password and confirm password EditTexts, an ImageView
 * toggle for each password field, a ProgressBar, a confirm ImageView and a tv_get_verification
 * TextView. inflate produces the tree and bind resolves every child in a fixed order, returning an
 * instance only when all are present and otherwise throwing with the first absent ID. The fields
 * are final, so re-inflating the layout needs a new binding.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class ActivityForgotPasswordStep1Binding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed ImageView despite the btn prefix, so the view under btn_confirm must be an ImageView or
   * subclass.
   */
  @NonNull
  public final ImageView btnConfirm;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final EditText etConfirmPassword;

  @NonNull
  public final EditText etNewPassword;

  @NonNull
  public final EditText etPhone;

  @NonNull
  public final EditText etVerification;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivBackground;

  /**
   * One of two toggle ImageViews, each paired by name with its password EditText; both must exist
   * or bind throws.
   */
  @NonNull
  public final ImageView ivConfirmPasswordToggle;

  @NonNull
  public final ImageView ivNewPasswordToggle;

  @NonNull
  public final LinearLayout llInputForm;

  /**
   * Typed FrameLayout despite the ll prefix; a LinearLayout under ll_top_nav would fail the cast
   * with ClassCastException.
   */
  @NonNull
  public final FrameLayout llTopNav;

  @NonNull
  public final ProgressBar pbLoading;

  @NonNull
  public final TextView tvGetVerification;

  /**
   * Stores the root and fourteen children; runs only from bind, after each has been checked
   * non-null.
   */
  private ActivityForgotPasswordStep1Binding(@NonNull FrameLayout rootView,
      @NonNull ImageView btnConfirm, @NonNull ConstraintLayout container,
      @NonNull EditText etConfirmPassword, @NonNull EditText etNewPassword,
      @NonNull EditText etPhone, @NonNull EditText etVerification, @NonNull ImageView ivBack,
      @NonNull ImageView ivBackground, @NonNull ImageView ivConfirmPasswordToggle,
      @NonNull ImageView ivNewPasswordToggle, @NonNull LinearLayout llInputForm,
      @NonNull FrameLayout llTopNav, @NonNull ProgressBar pbLoading,
      @NonNull TextView tvGetVerification) {
    this.rootView = rootView;
    this.btnConfirm = btnConfirm;
    this.container = container;
    this.etConfirmPassword = etConfirmPassword;
    this.etNewPassword = etNewPassword;
    this.etPhone = etPhone;
    this.etVerification = etVerification;
    this.ivBack = ivBack;
    this.ivBackground = ivBackground;
    this.ivConfirmPasswordToggle = ivConfirmPasswordToggle;
    this.ivNewPasswordToggle = ivNewPasswordToggle;
    this.llInputForm = llInputForm;
    this.llTopNav = llTopNav;
    this.pbLoading = pbLoading;
    this.tvGetVerification = tvGetVerification;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityForgotPasswordStep1Binding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attachment: the root element's layout_ attributes yield no LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityForgotPasswordStep1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returning the inflated root rather than the parent depends on the false argument; attaching
    // is done explicitly below.
    View root = inflater.inflate(R.layout.activity_forgot_password_step1, parent, false);
    if (attachToParent) {
      // Requires parent to be non-null when attachToParent is true, since addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityForgotPasswordStep1Binding bind(@NonNull View rootView) {
    // Each lookup keeps its ID so the first missing view can be reported after the block.
    int id;
    // If et_phone and pb_loading are both missing, et_phone is reported because its lookup runs
    // earlier and the block is left at once.
    missingId: {
      id = R.id.btn_confirm;
      ImageView btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.container;
      ConstraintLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.et_confirm_password;
      // A view with this ID but of a type other than EditText raises ClassCastException here, not
      // the missing-view message.
      EditText etConfirmPassword = ViewBindings.findChildViewById(rootView, id);
      if (etConfirmPassword == null) {
        break missingId;
      }

      id = R.id.et_new_password;
      EditText etNewPassword = ViewBindings.findChildViewById(rootView, id);
      if (etNewPassword == null) {
        break missingId;
      }

      id = R.id.et_phone;
      EditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
        break missingId;
      }

      id = R.id.et_verification;
      EditText etVerification = ViewBindings.findChildViewById(rootView, id);
      if (etVerification == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_background;
      ImageView ivBackground = ViewBindings.findChildViewById(rootView, id);
      if (ivBackground == null) {
        break missingId;
      }

      id = R.id.iv_confirm_password_toggle;
      ImageView ivConfirmPasswordToggle = ViewBindings.findChildViewById(rootView, id);
      if (ivConfirmPasswordToggle == null) {
        break missingId;
      }

      id = R.id.iv_new_password_toggle;
      ImageView ivNewPasswordToggle = ViewBindings.findChildViewById(rootView, id);
      if (ivNewPasswordToggle == null) {
        break missingId;
      }

      id = R.id.ll_input_form;
      LinearLayout llInputForm = ViewBindings.findChildViewById(rootView, id);
      if (llInputForm == null) {
        break missingId;
      }

      id = R.id.ll_top_nav;
      FrameLayout llTopNav = ViewBindings.findChildViewById(rootView, id);
      if (llTopNav == null) {
        break missingId;
      }

      id = R.id.pb_loading;
      ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.tv_get_verification;
      TextView tvGetVerification = ViewBindings.findChildViewById(rootView, id);
      if (tvGetVerification == null) {
        break missingId;
      }

      // Reached only after all fourteen lookups succeed; the cast assumes the layout's root
      // element is a FrameLayout.
      return new ActivityForgotPasswordStep1Binding((FrameLayout) rootView, btnConfirm, container,
          etConfirmPassword, etNewPassword, etPhone, etVerification, ivBack, ivBackground,
          ivConfirmPasswordToggle, ivNewPasswordToggle, llInputForm, llTopNav, pbLoading,
          tvGetVerification);
    }
    // getResourceName converts the numeric ID to its package:type/entry name, so the message
    // points at the layout entry to restore.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
