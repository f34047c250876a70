/*
 * Binds the floating_wheel_menu layout, a FrameLayout root with one required ImageView child, to
 * typed fields. Both inflate overloads end in bind, which looks up that child and throws, naming
 * its id, if it is absent.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class FloatingWheelMenuBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView centerButton;

  private FloatingWheelMenuBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView centerButton) {
    this.rootView = rootView;
    this.centerButton = centerButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FloatingWheelMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FloatingWheelMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the inflater returns the FrameLayout root for bind; a true
    // attachToParent needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.floating_wheel_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FloatingWheelMenuBinding bind(@NonNull View rootView) {
    int id;
    // There is only one lookup here, so the labeled block exits either with a binding or with id
    // set to R.id.center_button.
    missingId: {
      id = R.id.center_button;
      // The search runs beneath the root and returns null on a miss. A view that is not an
      // ImageView throws ClassCastException at this assignment.
      ImageView centerButton = ViewBindings.findChildViewById(rootView, id);
      if (centerButton == null) {
        break missingId;
      }

      // The FrameLayout cast runs after the child is found, so a wrong root type fails here.
      return new FloatingWheelMenuBinding((FrameLayout) rootView, centerButton);
    }
    // getResourceName turns the missing id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
