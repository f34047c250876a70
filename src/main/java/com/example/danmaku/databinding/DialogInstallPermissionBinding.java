/*
 * Binds the install-permission dialog layout's two TextViews, btnCancel and btnGoSettings, to
 * final fields under a LinearLayout root. Inflation goes through bind, which returns a binding
 * only when both views are found.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class DialogInstallPermissionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Both action fields are typed as TextView, so click handling uses the plain View listener API
   * and nothing Button-specific.
   */
  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnGoSettings;

  private DialogInstallPermissionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnCancel, @NonNull TextView btnGoSettings) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnGoSettings = btnGoSettings;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInstallPermissionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInstallPermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view equal to the layout root that bind casts; attaching afterwards
    // needs parent to be non-null.
    View root = inflater.inflate(R.layout.dialog_install_permission, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * btnCancel is checked first, so if both views are absent the exception names btnCancel.
   */
  @NonNull
  public static DialogInstallPermissionBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnCancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnGoSettings;
      TextView btnGoSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnGoSettings == null) {
        break missingId;
      }

      // The LinearLayout cast throws ClassCastException if the layout root is any other type, even
      // though both children resolved.
      return new DialogInstallPermissionBinding((LinearLayout) rootView, btnCancel, btnGoSettings);
    }
    // getResourceName turns the id into a readable name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
