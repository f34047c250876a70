/*
 * Binds the logout dialog layout's two Buttons and its title TextView to final fields under a
 * LinearLayout root. Both inflate overloads delegate to bind. bind resolves btn_delete, btn_logout
 * and tv_dialog_title in that order, or throws naming the first absent id.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

/**
 * Stores only view references fixed at construction; any click handling on btnDelete or btnLogout
 * must be attached by the caller.
 */
public final class DialogLogoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnDelete;

  @NonNull
  public final Button btnLogout;

  @NonNull
  public final TextView tvDialogTitle;

  private DialogLogoutBinding(@NonNull LinearLayout rootView, @NonNull Button btnDelete,
      @NonNull Button btnLogout, @NonNull TextView tvDialogTitle) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.btnLogout = btnLogout;
    this.tvDialogTitle = tvDialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLogoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLogoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view equal to the layout root for bind; when attachToParent
    // is true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.dialog_logout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * If btn_logout cannot be found, id still holds R.id.btn_logout when the block exits, so the
   * exception names it and tv_dialog_title is never looked up.
   */
  @NonNull
  public static DialogLogoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btn_delete;
      Button btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btn_logout;
      Button btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.tv_dialog_title;
      TextView tvDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogTitle == null) {
        break missingId;
      }

      // Reached only when all three views were found; the LinearLayout cast throws
      // ClassCastException for any other root type.
      return new DialogLogoutBinding((LinearLayout) rootView, btnDelete, btnLogout, tvDialogTitle);
    }
    // The resource name, not the integer id, goes into the message so the failing view can be
    // identified.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
