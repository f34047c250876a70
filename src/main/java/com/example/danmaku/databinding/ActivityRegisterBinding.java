/*
 * Gives typed access to the seventeen required views of the registration screen layout, whose root
 * must be a FrameLayout. The inflate methods build the tree and hand its root to bind. bind looks
 * up each id in a fixed order and stops at the first one absent with a NullPointerException naming
 * it. Only when all are found does it call the private constructor, so every field of a returned
 * binding is set and never changes.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class ActivityRegisterBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnConfirm;

  /**
   * A ConstraintLayout found among the root's descendants, not the root itself; getRoot returns
   * the outer FrameLayout.
   */
  @NonNull
  public final ConstraintLayout container;

  /**
   * The four EditText fields each need their view present, so removing any input from the layout
   * makes bind fail for the whole screen.
   */
  @NonNull
  public final EditText etConfirmPassword;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final EditText etPhone;

  @NonNull
  public final EditText etVerification;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivConfirmPasswordToggle;

  @NonNull
  public final ImageView ivPasswordToggle;

  @NonNull
  public final LinearLayout llFormContainer;

  @NonNull
  public final LinearLayout llTitleBar;

  /**
   * Required like every other view, so a layout without this progress bar fails in bind even if
   * the screen never shows it.
   */
  @NonNull
  public final ProgressBar pbLoading;

  /**
   * These three RelativeLayouts wrap inputs and are bound separately from the fields they contain;
   * both must exist.
   */
  @NonNull
  public final RelativeLayout rlConfirmPasswordContainer;

  @NonNull
  public final RelativeLayout rlPasswordContainer;

  @NonNull
  public final RelativeLayout rlVerificationContainer;

  @NonNull
  public final TextView tvGetVerification;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so instances come only from bind after every lookup has succeeded; the constructor
   * stores its arguments unchecked.
   */
  private ActivityRegisterBinding(@NonNull FrameLayout rootView, @NonNull Button btnConfirm,
      @NonNull ConstraintLayout container, @NonNull EditText etConfirmPassword,
      @NonNull EditText etPassword, @NonNull EditText etPhone, @NonNull EditText etVerification,
      @NonNull ImageView ivBack, @NonNull ImageView ivConfirmPasswordToggle,
      @NonNull ImageView ivPasswordToggle, @NonNull LinearLayout llFormContainer,
      @NonNull LinearLayout llTitleBar, @NonNull ProgressBar pbLoading,
      @NonNull RelativeLayout rlConfirmPasswordContainer,
      @NonNull RelativeLayout rlPasswordContainer,
      @NonNull RelativeLayout rlVerificationContainer, @NonNull TextView tvGetVerification,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnConfirm = btnConfirm;
    this.container = container;
    this.etConfirmPassword = etConfirmPassword;
    this.etPassword = etPassword;
    this.etPhone = etPhone;
    this.etVerification = etVerification;
    this.ivBack = ivBack;
    this.ivConfirmPasswordToggle = ivConfirmPasswordToggle;
    this.ivPasswordToggle = ivPasswordToggle;
    this.llFormContainer = llFormContainer;
    this.llTitleBar = llTitleBar;
    this.pbLoading = pbLoading;
    this.rlConfirmPasswordContainer = rlConfirmPasswordContainer;
    this.rlPasswordContainer = rlPasswordContainer;
    this.rlVerificationContainer = rlVerificationContainer;
    this.tvGetVerification = tvGetVerification;
    this.tvTitle = tvTitle;
  }

  /**
   * Returns the FrameLayout bind was given, the same object the other fields descend from.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment; the root's layout parameters are not resolved
   * against any container.
   */
  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false so the call returns the layout's own root; passing parent
   * still lets that root get layout parameters suited to it.
   */
  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_register, parent, false);
    // parent must be non-null when attachToParent is true; otherwise addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks an inflated tree against the seventeen required ids and builds the binding only if all
   * are present with the declared types.
   */
  @NonNull
  public static ActivityRegisterBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this block with id left on the id just tried, so the
    // message after it names the first missing view in this order.
    missingId: {
      id = R.id.btn_confirm;
      Button btnConfirm = ViewBindings.findChildViewById(rootView, id);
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

      id = R.id.et_password;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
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

      // iv_back is also bound by the other bindings in this package; this lookup searches only the
      // tree passed in, so the shared id does not clash.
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

      id = R.id.iv_password_toggle;
      ImageView ivPasswordToggle = ViewBindings.findChildViewById(rootView, id);
      if (ivPasswordToggle == null) {
        break missingId;
      }

      id = R.id.ll_form_container;
      LinearLayout llFormContainer = ViewBindings.findChildViewById(rootView, id);
      if (llFormContainer == null) {
        break missingId;
      }

      id = R.id.ll_title_bar;
      LinearLayout llTitleBar = ViewBindings.findChildViewById(rootView, id);
      if (llTitleBar == null) {
        break missingId;
      }

      id = R.id.pb_loading;
      ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.rl_confirm_password_container;
      RelativeLayout rlConfirmPasswordContainer = ViewBindings.findChildViewById(rootView, id);
      if (rlConfirmPasswordContainer == null) {
        break missingId;
      }

      id = R.id.rl_password_container;
      RelativeLayout rlPasswordContainer = ViewBindings.findChildViewById(rootView, id);
      if (rlPasswordContainer == null) {
        break missingId;
      }

      id = R.id.rl_verification_container;
      RelativeLayout rlVerificationContainer = ViewBindings.findChildViewById(rootView, id);
      if (rlVerificationContainer == null) {
        break missingId;
      }

      id = R.id.tv_get_verification;
      TextView tvGetVerification = ViewBindings.findChildViewById(rootView, id);
      if (tvGetVerification == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Runs only when all lookups succeeded; the FrameLayout cast comes last, so a different root
      // type fails with a ClassCastException.
      return new ActivityRegisterBinding((FrameLayout) rootView, btnConfirm, container,
          etConfirmPassword, etPassword, etPhone, etVerification, ivBack,
          ivConfirmPasswordToggle, ivPasswordToggle, llFormContainer, llTitleBar, pbLoading,
          rlConfirmPasswordContainer, rlPasswordContainer, rlVerificationContainer,
          tvGetVerification, tvTitle);
    }
    // Converts the id of the first missing view into its resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
