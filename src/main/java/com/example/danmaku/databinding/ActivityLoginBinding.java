/*
 * Binds the login screen's views to typed fields, for a layout where every child view is optional.
 * The inflate overloads build activity_login and pass its root to bind, which also accepts an
 * existing root. bind never throws for a missing child. Each lookup that finds nothing leaves its
 * field null, so callers must check a field before using it. Only rootView and container are
 * guaranteed non-null, and both refer to the root, which must be a ConstraintLayout.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @Nullable
  public final Button btnLogin;

  @Nullable
  public final Button btnLoginRegister;

  @Nullable
  public final CheckBox cbRememberMe;

  /**
   * Non-null because it is the root itself, cast in bind, not a child found by lookup.
   */
  @NonNull
  public final ConstraintLayout container;

  @Nullable
  public final EditText etPassword;

  @Nullable
  public final EditText etPhone;

  @Nullable
  public final EditText etUsername;

  @Nullable
  public final EditText etVerification;

  @Nullable
  public final ImageView ivLoginTheme;

  /**
   * Bound to its own id, separate from pbLoading. Either may be null independently of the other,
   * so a caller showing progress has to check the one it uses.
   */
  @Nullable
  public final ProgressBar loading;

  /**
   * Separate from btnLogin, with its own id. Each is null or non-null on its own, depending on
   * which ids the inflated layout contains.
   */
  @Nullable
  public final Button login;

  @Nullable
  public final EditText password;

  @Nullable
  public final ProgressBar pbLoading;

  @Nullable
  public final TextView tvAutoLogin;

  @Nullable
  public final TextView tvCompanyName;

  @Nullable
  public final TextView tvForgetPassword;

  @Nullable
  public final TextView tvGetVerification;

  @Nullable
  public final TextView tvLoginPassword;

  @Nullable
  public final TextView tvLoginVerification;

  @Nullable
  public final TextView tvPrivacyPassword;

  @Nullable
  public final EditText username;

  /**
   * Seven TextView and six EditText parameters sit side by side. Swapping two of the same type
   * compiles without error but binds the wrong view, so bind's argument list must keep this order.
   */
  private ActivityLoginBinding(@NonNull ConstraintLayout rootView, @Nullable Button btnLogin,
      @Nullable Button btnLoginRegister, @Nullable CheckBox cbRememberMe,
      @NonNull ConstraintLayout container, @Nullable EditText etPassword,
      @Nullable EditText etPhone, @Nullable EditText etUsername, @Nullable EditText etVerification,
      @Nullable ImageView ivLoginTheme, @Nullable ProgressBar loading, @Nullable Button login,
      @Nullable EditText password, @Nullable ProgressBar pbLoading, @Nullable TextView tvAutoLogin,
      @Nullable TextView tvCompanyName, @Nullable TextView tvForgetPassword,
      @Nullable TextView tvGetVerification, @Nullable TextView tvLoginPassword,
      @Nullable TextView tvLoginVerification, @Nullable TextView tvPrivacyPassword,
      @Nullable EditText username) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.btnLoginRegister = btnLoginRegister;
    this.cbRememberMe = cbRememberMe;
    this.container = container;
    this.etPassword = etPassword;
    this.etPhone = etPhone;
    this.etUsername = etUsername;
    this.etVerification = etVerification;
    this.ivLoginTheme = ivLoginTheme;
    this.loading = loading;
    this.login = login;
    this.password = password;
    this.pbLoading = pbLoading;
    this.tvAutoLogin = tvAutoLogin;
    this.tvCompanyName = tvCompanyName;
    this.tvForgetPassword = tvForgetPassword;
    this.tvGetVerification = tvGetVerification;
    this.tvLoginPassword = tvLoginPassword;
    this.tvLoginVerification = tvLoginVerification;
    this.tvPrivacyPassword = tvPrivacyPassword;
    this.username = username;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no parent-derived layout parameters and the caller must
    // attach it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here. The parent only supplies layout parameters, and attachment
    // is handled in the next step.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent set to true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // All child views are optional here, so none of them is checked for null.
    Button btnLogin = ViewBindings.findChildViewById(rootView, R.id.btn_login);

    Button btnLoginRegister = ViewBindings.findChildViewById(rootView, R.id.btn_login_register);

    CheckBox cbRememberMe = ViewBindings.findChildViewById(rootView, R.id.cb_remember_me);

    // The root is cast, not searched for. A root that is not a ConstraintLayout throws
    // ClassCastException at this point.
    ConstraintLayout container = (ConstraintLayout) rootView;

    EditText etPassword = ViewBindings.findChildViewById(rootView, R.id.et_password);

    EditText etPhone = ViewBindings.findChildViewById(rootView, R.id.et_phone);

    EditText etUsername = ViewBindings.findChildViewById(rootView, R.id.et_username);

    EditText etVerification = ViewBindings.findChildViewById(rootView, R.id.et_verification);

    ImageView ivLoginTheme = ViewBindings.findChildViewById(rootView, R.id.iv_login_theme);

    ProgressBar loading = ViewBindings.findChildViewById(rootView, R.id.loading);

    // A view found under this id but of a class other than Button fails with ClassCastException at
    // this assignment, even though a missing view would only give null.
    Button login = ViewBindings.findChildViewById(rootView, R.id.login);

    EditText password = ViewBindings.findChildViewById(rootView, R.id.password);

    ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, R.id.pb_loading);

    TextView tvAutoLogin = ViewBindings.findChildViewById(rootView, R.id.tv_auto_login);

    TextView tvCompanyName = ViewBindings.findChildViewById(rootView, R.id.tv_company_name);

    TextView tvForgetPassword = ViewBindings.findChildViewById(rootView, R.id.tv_forget_password);

    TextView tvGetVerification = ViewBindings.findChildViewById(rootView, R.id.tv_get_verification);

    TextView tvLoginPassword = ViewBindings.findChildViewById(rootView, R.id.tv_login_password);

    TextView tvLoginVerification = ViewBindings.findChildViewById(rootView, R.id.tv_login_verification);

    TextView tvPrivacyPassword = ViewBindings.findChildViewById(rootView, R.id.tv_privacy_password);

    EditText username = ViewBindings.findChildViewById(rootView, R.id.username);

    // The first argument and container are the same root. This second cast cannot fail once the
    // earlier one has succeeded.
    return new ActivityLoginBinding((ConstraintLayout) rootView, btnLogin, btnLoginRegister,
        cbRememberMe, container, etPassword, etPhone, etUsername, etVerification, ivLoginTheme,
        loading, login, password, pbLoading, tvAutoLogin, tvCompanyName, tvForgetPassword,
        tvGetVerification, tvLoginPassword, tvLoginVerification, tvPrivacyPassword, username);
  }
}
