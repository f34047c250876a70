/*
 * Resolves the nickname dialog layout's EditText and four TextViews into final fields under a
 * FrameLayout root. Callers get an instance through either inflate overload or through bind
 * directly. bind either returns a binding with every field set or throws naming the first id it
 * could not find.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

/**
 * Holds only the view references captured at bind time; it does not count characters or react to
 * input, so tvCharCount changes only if a caller updates it.
 */
public final class DialogEditNicknameBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final EditText etNicknameInput;

  @NonNull
  public final TextView tvCancel;

  @NonNull
  public final TextView tvCharCount;

  @NonNull
  public final TextView tvConfirm;

  @NonNull
  public final TextView tvDialogTitle;

  private DialogEditNicknameBinding(@NonNull FrameLayout rootView,
      @NonNull EditText etNicknameInput, @NonNull TextView tvCancel, @NonNull TextView tvCharCount,
      @NonNull TextView tvConfirm, @NonNull TextView tvDialogTitle) {
    this.rootView = rootView;
    this.etNicknameInput = etNicknameInput;
    this.tvCancel = tvCancel;
    this.tvCharCount = tvCharCount;
    this.tvConfirm = tvConfirm;
    this.tvDialogTitle = tvDialogTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEditNicknameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEditNicknameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false returns the layout root itself, so bind casts and searches the right
    // view; parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_edit_nickname, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in the order et_nickname_input, tv_cancel, tv_char_count, tv_confirm,
   * tv_dialog_title. If only tv_char_count is absent, the block exits with id equal to
   * R.id.tv_char_count and the last two ids are never looked up.
   */
  @NonNull
  public static DialogEditNicknameBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.et_nickname_input;
      EditText etNicknameInput = ViewBindings.findChildViewById(rootView, id);
      if (etNicknameInput == null) {
        break missingId;
      }

      id = R.id.tv_cancel;
      TextView tvCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvCancel == null) {
        break missingId;
      }

      id = R.id.tv_char_count;
      TextView tvCharCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCharCount == null) {
        break missingId;
      }

      id = R.id.tv_confirm;
      TextView tvConfirm = ViewBindings.findChildViewById(rootView, id);
      if (tvConfirm == null) {
        break missingId;
      }

      id = R.id.tv_dialog_title;
      TextView tvDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogTitle == null) {
        break missingId;
      }

      // Reached only when all five views were found; the FrameLayout cast throws
      // ClassCastException for any other root type.
      return new DialogEditNicknameBinding((FrameLayout) rootView, etNicknameInput, tvCancel,
          tvCharCount, tvConfirm, tvDialogTitle);
    }
    // The message uses the resource name rather than the raw integer so the failing view can be
    // identified.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
