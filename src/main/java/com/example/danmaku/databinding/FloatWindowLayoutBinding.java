/*
 * Wraps the float_window_layout layout, whose FrameLayout root contains a second FrameLayout
 * looked up by the barrage_container id. inflate creates the tree and bind checks for that one
 * child, throwing a NullPointerException with its resource name if it is absent.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class FloatWindowLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * A FrameLayout below the root; findChildViewById searches the root's children and does not
   * match the root itself.
   */
  @NonNull
  public final FrameLayout barrageContainer;

  private FloatWindowLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout barrageContainer) {
    this.rootView = rootView;
    this.barrageContainer = barrageContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FloatWindowLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FloatWindowLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.float_window_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FloatWindowLayoutBinding bind(@NonNull View rootView) {
    int id;
    // A labeled block with one lookup: a null result jumps past the return to the throw, with id
    // still holding R.id.barrage_container.
    missingId: {
      id = R.id.barrage_container;
      FrameLayout barrageContainer = ViewBindings.findChildViewById(rootView, id);
      if (barrageContainer == null) {
        break missingId;
      }

      return new FloatWindowLayoutBinding((FrameLayout) rootView, barrageContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
