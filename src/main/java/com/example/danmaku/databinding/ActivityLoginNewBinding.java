/*
 * Binds the views of the newer login screen, whose FrameLayout root holds a ConstraintLayout named
 * container, a row of login buttons and a background image. inflate builds activity_login_new and
 * passes its root to bind, and bind can also take an existing root. bind requires eleven child
 * views, checks them in a fixed order and throws on the first one that is absent. Every field of a
 * constructed binding is therefore non-null.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class ActivityLoginNewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * The four login entries are bound as FrameLayout, not Button, so callers attach tap handling to
   * these containers.
   */
  @NonNull
  public final FrameLayout btnPasswordLogin;

  @NonNull
  public final FrameLayout btnPhoneLogin;

  @NonNull
  public final FrameLayout btnQqLogin;

  @NonNull
  public final FrameLayout btnWechatLogin;

  /**
   * Unlike in ActivityLoginBinding, container here is a required child found by id, not the root
   * itself.
   */
  @NonNull
  public final ConstraintLayout container;

  /**
   * A Guideline is a View in the hierarchy, so it is looked up and null-checked like the visible
   * views.
   */
  @NonNull
  public final Guideline guidelineLoginButtons;

  @NonNull
  public final ImageView ivBackground;

  @NonNull
  public final LinearLayout llLoginButtons;

  @NonNull
  public final ProgressBar pbLoading;

  @NonNull
  public final TextView tvAgreementText;

  @NonNull
  public final TextView tvCompanyName;

  /**
   * Four FrameLayout parameters are adjacent. Passing them in another order still compiles but
   * wires each login entry to the wrong field.
   */
  private ActivityLoginNewBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout btnPasswordLogin, @NonNull FrameLayout btnPhoneLogin,
      @NonNull FrameLayout btnQqLogin, @NonNull FrameLayout btnWechatLogin,
      @NonNull ConstraintLayout container, @NonNull Guideline guidelineLoginButtons,
      @NonNull ImageView ivBackground, @NonNull LinearLayout llLoginButtons,
      @NonNull ProgressBar pbLoading, @NonNull TextView tvAgreementText,
      @NonNull TextView tvCompanyName) {
    this.rootView = rootView;
    this.btnPasswordLogin = btnPasswordLogin;
    this.btnPhoneLogin = btnPhoneLogin;
    this.btnQqLogin = btnQqLogin;
    this.btnWechatLogin = btnWechatLogin;
    this.container = container;
    this.guidelineLoginButtons = guidelineLoginButtons;
    this.ivBackground = ivBackground;
    this.llLoginButtons = llLoginButtons;
    this.pbLoading = pbLoading;
    this.tvAgreementText = tvAgreementText;
    this.tvCompanyName = tvCompanyName;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginNewBinding inflate(@NonNull LayoutInflater inflater) {
    // The returned root is not yet attached to any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done separately below, so bind always receives the layout root and never the
    // parent.
    View root = inflater.inflate(R.layout.activity_login_new, parent, false);
    if (attachToParent) {
      // attachToParent set to true requires a non-null parent, or this throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginNewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // id is set before each lookup, so when a check breaks out of the block, id identifies the
      // view that failed.
      id = R.id.btn_password_login;
      FrameLayout btnPasswordLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnPasswordLogin == null) {
        break missingId;
      }

      id = R.id.btn_phone_login;
      FrameLayout btnPhoneLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnPhoneLogin == null) {
        break missingId;
      }

      id = R.id.btn_qq_login;
      FrameLayout btnQqLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnQqLogin == null) {
        break missingId;
      }

      id = R.id.btn_wechat_login;
      FrameLayout btnWechatLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnWechatLogin == null) {
        break missingId;
      }

      // Searched for below the root like any other child. A root that itself carried this id would
      // not satisfy the check.
      id = R.id.container;
      ConstraintLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.guideline_login_buttons;
      Guideline guidelineLoginButtons = ViewBindings.findChildViewById(rootView, id);
      if (guidelineLoginButtons == null) {
        break missingId;
      }

      id = R.id.iv_background;
      ImageView ivBackground = ViewBindings.findChildViewById(rootView, id);
      if (ivBackground == null) {
        break missingId;
      }

      id = R.id.ll_login_buttons;
      LinearLayout llLoginButtons = ViewBindings.findChildViewById(rootView, id);
      if (llLoginButtons == null) {
        break missingId;
      }

      id = R.id.pb_loading;
      ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.tv_agreement_text;
      TextView tvAgreementText = ViewBindings.findChildViewById(rootView, id);
      if (tvAgreementText == null) {
        break missingId;
      }

      id = R.id.tv_company_name;
      TextView tvCompanyName = ViewBindings.findChildViewById(rootView, id);
      if (tvCompanyName == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a FrameLayout, after all eleven children have
      // been found.
      return new ActivityLoginNewBinding((FrameLayout) rootView, btnPasswordLogin, btnPhoneLogin,
          btnQqLogin, btnWechatLogin, container, guidelineLoginButtons, ivBackground, llLoginButtons,
          pbLoading, tvAgreementText, tvCompanyName);
    }
    // id names the first absent view in check order. For example, if only tv_agreement_text and
    // tv_company_name are missing, the message names tv_agreement_text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
