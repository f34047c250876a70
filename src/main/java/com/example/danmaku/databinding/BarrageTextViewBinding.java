/*
 * Wraps a single danmaku item layout: a LinearLayout root holding an avatar image and a
 * DanmakuTextView. inflate passes the inflated root to bind, which finds the two children by id
 * and reuses the root itself as the container. The constructor is private, so bind is the only
 * entry point.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;
import com.example.danmaku.app.ui.danmaku.DanmakuTextView;

public final class BarrageTextViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView danmakuAvatar;

  @NonNull
  public final LinearLayout danmakuContainer;

  @NonNull
  public final DanmakuTextView danmakuTextView;

  private BarrageTextViewBinding(@NonNull LinearLayout rootView, @NonNull ImageView danmakuAvatar,
      @NonNull LinearLayout danmakuContainer, @NonNull DanmakuTextView danmakuTextView) {
    this.rootView = rootView;
    this.danmakuAvatar = danmakuAvatar;
    this.danmakuContainer = danmakuContainer;
    this.danmakuTextView = danmakuTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BarrageTextViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BarrageTextViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.barrage_text_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Needs a LinearLayout root that contains danmakuAvatar and danmakuTextView. Any other root type
   * throws a ClassCastException at the cast below.
   */
  @NonNull
  public static BarrageTextViewBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in 'id'.
    int id;
    missingId: {
      id = R.id.danmakuAvatar;
      ImageView danmakuAvatar = ViewBindings.findChildViewById(rootView, id);
      if (danmakuAvatar == null) {
        break missingId;
      }

      // The container is the root view itself, so it needs no lookup and cannot be missing.
      // danmakuContainer and getRoot return the same object, and id is not changed by this step.
      LinearLayout danmakuContainer = (LinearLayout) rootView;

      // Because the container step leaves id alone, a missing text view is still reported
      // correctly: if the avatar is found but danmakuTextView is absent, the message names
      // danmakuTextView.
      id = R.id.danmakuTextView;
      DanmakuTextView danmakuTextView = ViewBindings.findChildViewById(rootView, id);
      if (danmakuTextView == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as danmakuContainer.
      return new BarrageTextViewBinding((LinearLayout) rootView, danmakuAvatar, danmakuContainer,
          danmakuTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
