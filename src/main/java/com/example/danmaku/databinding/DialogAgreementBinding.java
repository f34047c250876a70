/*
 * Wraps the dialog_agreement layout so callers reach its close icon, title and content text
 * through typed final fields instead of repeated id lookups. Either inflate overload builds the
 * view tree and hands it to bind, which finds each required child and creates the instance; bind
 * also accepts a tree inflated elsewhere. The outer FrameLayout serves twice, as the root and as
 * the mask field.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class DialogAgreementBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout agreementDialogMask;

  @NonNull
  public final ImageView ivAgreementClose;

  @NonNull
  public final TextView tvAgreementContent;

  @NonNull
  public final TextView tvAgreementTitle;

  private DialogAgreementBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout agreementDialogMask, @NonNull ImageView ivAgreementClose,
      @NonNull TextView tvAgreementContent, @NonNull TextView tvAgreementTitle) {
    this.rootView = rootView;
    this.agreementDialogMask = agreementDialogMask;
    this.ivAgreementClose = ivAgreementClose;
    this.tvAgreementContent = tvAgreementContent;
    this.tvAgreementTitle = tvAgreementTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAgreementBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAgreementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false lets parent supply layout parameters without adding the
    // view; adding happens below only on request, so attachToParent true with a null parent throws
    // a NullPointerException.
    View root = inflater.inflate(R.layout.dialog_agreement, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAgreementBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The mask is the root itself, so it needs no lookup and cannot be missing; a root that is
      // not a FrameLayout fails this cast.
      FrameLayout agreementDialogMask = (FrameLayout) rootView;

      id = R.id.iv_agreement_close;
      ImageView ivAgreementClose = ViewBindings.findChildViewById(rootView, id);
      if (ivAgreementClose == null) {
        break missingId;
      }

      id = R.id.tv_agreement_content;
      TextView tvAgreementContent = ViewBindings.findChildViewById(rootView, id);
      if (tvAgreementContent == null) {
        break missingId;
      }

      id = R.id.tv_agreement_title;
      TextView tvAgreementTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAgreementTitle == null) {
        break missingId;
      }

      return new DialogAgreementBinding((FrameLayout) rootView, agreementDialogMask,
          ivAgreementClose, tvAgreementContent, tvAgreementTitle);
    }
    // Reached only by a break, while id still holds the id whose lookup returned null, so the
    // message names the first missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
