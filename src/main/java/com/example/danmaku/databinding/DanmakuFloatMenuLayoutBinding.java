/*
 * Wraps the danmaku floating-menu layout, a LinearLayout root with three image buttons whose ids
 * are btn_copy, btn_like and btn_report. inflate inflates the layout resource and calls bind. bind
 * resolves the buttons in that order and builds the object only when all three exist. The
 * references are final and set once by the private constructor.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class DanmakuFloatMenuLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnCopy;

  @NonNull
  public final ImageButton btnLike;

  @NonNull
  public final ImageButton btnReport;

  private DanmakuFloatMenuLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnCopy, @NonNull ImageButton btnLike, @NonNull ImageButton btnReport) {
    this.rootView = rootView;
    this.btnCopy = btnCopy;
    this.btnLike = btnLike;
    this.btnReport = btnReport;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DanmakuFloatMenuLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DanmakuFloatMenuLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the menu's own root for bind. A true attachToParent then adds it to
    // parent by hand, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.danmaku_float_menu_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Needs a LinearLayout root containing all three buttons. The first missing id in lookup order
   * is the one reported.
   */
  @NonNull
  public static DanmakuFloatMenuLayoutBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in 'id'.
    int id;
    missingId: {
      // If btn_copy is present but btn_like and btn_report are both missing, the break at btn_like
      // leaves that id in place, and the message names btn_like.
      id = R.id.btn_copy;
      ImageButton btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.btn_like;
      ImageButton btnLike = ViewBindings.findChildViewById(rootView, id);
      if (btnLike == null) {
        break missingId;
      }

      id = R.id.btn_report;
      ImageButton btnReport = ViewBindings.findChildViewById(rootView, id);
      if (btnReport == null) {
        break missingId;
      }

      // Reached only when all three buttons are non-null. The root cast to LinearLayout happens
      // after the lookups.
      return new DanmakuFloatMenuLayoutBinding((LinearLayout) rootView, btnCopy, btnLike,
          btnReport);
    }
    // The resolved name has the "package:id/entry" form and is appended to the fixed message
    // prefix below.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
