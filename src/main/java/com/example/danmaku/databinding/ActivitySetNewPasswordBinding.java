/*
 * Wraps the set-new-password screen layout, whose root is a FrameLayout, and gives typed
 * references to ten child views found by id. Both inflate overloads inflate the layout resource
 * and pass its root to bind. bind looks up every child in a fixed order and builds the object only
 * when all ten are found. The constructor is private, so bind is the only way to get an instance.
 * Every field is final, so the references stay the same after binding.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class ActivitySetNewPasswordBinding implements ViewBinding {
  /**
   * The same view object that was passed to bind, cast to FrameLayout; getRoot returns it
   * unchanged.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView btnConfirm;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final EditText etConfirmPassword;

  @NonNull
  public final EditText etNewPassword;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivConfirmPasswordToggle;

  @NonNull
  public final ImageView ivNewPasswordToggle;

  @NonNull
  public final LinearLayout llInputForm;

  @NonNull
  public final FrameLayout llTopNav;

  @NonNull
  public final ProgressBar pbLoading;

  private ActivitySetNewPasswordBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView btnConfirm, @NonNull ConstraintLayout container,
      @NonNull EditText etConfirmPassword, @NonNull EditText etNewPassword,
      @NonNull ImageView ivBack, @NonNull ImageView ivConfirmPasswordToggle,
      @NonNull ImageView ivNewPasswordToggle, @NonNull LinearLayout llInputForm,
      @NonNull FrameLayout llTopNav, @NonNull ProgressBar pbLoading) {
    this.rootView = rootView;
    this.btnConfirm = btnConfirm;
    this.container = container;
    this.etConfirmPassword = etConfirmPassword;
    this.etNewPassword = etNewPassword;
    this.ivBack = ivBack;
    this.ivConfirmPasswordToggle = ivConfirmPasswordToggle;
    this.ivNewPasswordToggle = ivNewPasswordToggle;
    this.llInputForm = llInputForm;
    this.llTopNav = llTopNav;
    this.pbLoading = pbLoading;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached to anything.
   */
  @NonNull
  public static ActivitySetNewPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySetNewPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed so that the inflater returns the layout's own root rather than the parent;
    // the parent is used only to build fitting layout params, and attaching is left to the check
    // below.
    View root = inflater.inflate(R.layout.activity_set_new_password, parent, false);
    // If attachToParent is true, parent must not be null, or this call throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires rootView to be a FrameLayout that holds views with all ten ids below; otherwise this
   * throws a NullPointerException that names the first missing id, or a ClassCastException from
   * the cast.
   */
  @NonNull
  public static ActivitySetNewPasswordBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in 'id'.
    int id;
    missingId: {
      // The lookups run in field order. When several views are missing, only the first one in this
      // order is reported: if both btn_confirm and pb_loading are absent, the message names
      // btn_confirm.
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
      EditText etConfirmPassword = ViewBindings.findChildViewById(rootView, id);
      if (etConfirmPassword == null) {
        break missingId;
      }

      id = R.id.et_new_password;
      EditText etNewPassword = ViewBindings.findChildViewById(rootView, id);
      if (etNewPassword == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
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

      // Reached only after all ten lookups return non-null. The cast comes after the lookups, so a
      // missing child is reported before a wrong root type.
      return new ActivitySetNewPasswordBinding((FrameLayout) rootView, btnConfirm, container,
          etConfirmPassword, etNewPassword, ivBack, ivConfirmPasswordToggle, ivNewPasswordToggle,
          llInputForm, llTopNav, pbLoading);
    }
    // getResourceName returns the full "package:id/entry" form. A missing confirm button therefore
    // gives "Missing required view with ID: " followed by the app package and ":id/btn_confirm".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
