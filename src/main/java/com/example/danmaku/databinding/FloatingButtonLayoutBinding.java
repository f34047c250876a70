/*
 * Gives typed access to the inflated floating_button_layout, whose root view is itself the
 * FloatingButton. Both inflate overloads hand the inflated root to bind, and bind builds the
 * binding by casting that root, with no child lookups.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.example.danmaku.R;
import com.example.danmaku.app.ui.widgets.FloatingButton;

public final class FloatingButtonLayoutBinding implements ViewBinding {
  @NonNull
  private final FloatingButton rootView;

  /**
   * This is the same object as rootView, because the layout's root is the button itself.
   */
  @NonNull
  public final FloatingButton floatingButton;

  private FloatingButtonLayoutBinding(@NonNull FloatingButton rootView,
      @NonNull FloatingButton floatingButton) {
    this.rootView = rootView;
    this.floatingButton = floatingButton;
  }

  @Override
  @NonNull
  public FloatingButton getRoot() {
    return rootView;
  }

  @NonNull
  public static FloatingButtonLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FloatingButtonLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the inflater can still take layout params from parent but returns
    // the layout root rather than the parent, so bind receives the button; attaching happens
    // separately below.
    View root = inflater.inflate(R.layout.floating_button_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FloatingButtonLayoutBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // If the root is not a FloatingButton, this cast throws ClassCastException.
    FloatingButton floatingButton = (FloatingButton) rootView;

    return new FloatingButtonLayoutBinding((FloatingButton) rootView, floatingButton);
  }
}
