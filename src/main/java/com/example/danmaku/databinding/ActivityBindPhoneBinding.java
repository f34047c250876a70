/*
 * Gives typed, non-null access to the eleven named views of the activity_bind_phone layout, among
 * them two EditText fields, a ProgressBar and several ImageViews. Both inflate overloads inflate
 * the layout and delegate to bind. bind looks each id up in a fixed order and constructs the
 * binding only after every view is found. On the first absent id, bind throws a
 * NullPointerException carrying that id's resource name. getRoot returns the FrameLayout that bind
 * was given.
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

public final class ActivityBindPhoneBinding implements ViewBinding {
  /**
   * This is the view passed to bind, cast to FrameLayout and returned by getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView btnSubmit;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final EditText etPhone;

  @NonNull
  public final EditText etVerification;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivBackground;

  @NonNull
  public final LinearLayout llInputForm;

  /**
   * The field is declared as a FrameLayout, so the view with id ll_top_nav must be a FrameLayout
   * in the layout. Otherwise assigning it in bind fails with ClassCastException.
   */
  @NonNull
  public final FrameLayout llTopNav;

  @NonNull
  public final TextView notReceiveVerification;

  @NonNull
  public final ProgressBar pbLoading;

  @NonNull
  public final TextView tvGetVerification;

  /**
   * The constructor is private and called from bind only, after each of the eleven lookups
   * returned a view.
   */
  private ActivityBindPhoneBinding(@NonNull FrameLayout rootView, @NonNull ImageView btnSubmit,
      @NonNull ConstraintLayout container, @NonNull EditText etPhone, @NonNull EditText etVerification,
      @NonNull ImageView ivBack, @NonNull ImageView ivBackground,
      @NonNull LinearLayout llInputForm, @NonNull FrameLayout llTopNav,
      @NonNull TextView notReceiveVerification, @NonNull ProgressBar pbLoading,
      @NonNull TextView tvGetVerification) {
    this.rootView = rootView;
    this.btnSubmit = btnSubmit;
    this.container = container;
    this.etPhone = etPhone;
    this.etVerification = etVerification;
    this.ivBack = ivBack;
    this.ivBackground = ivBackground;
    this.llInputForm = llInputForm;
    this.llTopNav = llTopNav;
    this.notReceiveVerification = notReceiveVerification;
    this.pbLoading = pbLoading;
    this.tvGetVerification = tvGetVerification;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBindPhoneBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with a null parent gives the root no container layout parameters and leaves it
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBindPhoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach. The parent is given only so layout parameters can
    // be built for the root.
    View root = inflater.inflate(R.layout.activity_bind_phone, parent, false);
    // parent must be non-null whenever attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // The attach step happens before bind, so a lookup failure leaves the root already added to
    // parent.
    return bind(root);
  }

  @NonNull
  public static ActivityBindPhoneBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before every lookup, so when a view is not found, the break leaves id naming it.
    // For example, if et_phone resolves but et_verification does not, the message reports
    // et_verification and the remaining seven ids are never searched.
    missingId: {
      id = R.id.btn_submit;
      ImageView btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.container;
      ConstraintLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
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

      id = R.id.not_receive_verification;
      TextView notReceiveVerification = ViewBindings.findChildViewById(rootView, id);
      if (notReceiveVerification == null) {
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

      // This line is reached only with all eleven views found. The cast throws ClassCastException
      // if the root is not a FrameLayout.
      return new ActivityBindPhoneBinding((FrameLayout) rootView, btnSubmit, container, etPhone,
          etVerification, ivBack, ivBackground, llInputForm, llTopNav, notReceiveVerification,
          pbLoading, tvGetVerification);
    }
    // The id is turned back into its package:type/entry name, such as
    // com.example.danmaku:id/pb_loading, to make the failure readable.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here keeps every public field non-null. A layout change that drops or renames one of
    // these ids breaks at bind time rather than at first use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
