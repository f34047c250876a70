/*
 * Wraps the sliding layout's ConstraintLayout root with typed references to two ImageViews and two
 * TextViews. Either inflate overload builds the tree from R.layout.fragment_sliding and ends in
 * bind. Bind checks the four ids in order and throws on the first absent one, so the private
 * constructor only ever receives non-null views.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class FragmentSlidingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivAppBackground;

  @NonNull
  public final ImageView ivAppIcon;

  @NonNull
  public final TextView tvAppName;

  @NonNull
  public final TextView tvFutureSupport;

  private FragmentSlidingBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView ivAppBackground, @NonNull ImageView ivAppIcon, @NonNull TextView tvAppName,
      @NonNull TextView tvFutureSupport) {
    this.rootView = rootView;
    this.ivAppBackground = ivAppBackground;
    this.ivAppIcon = ivAppIcon;
    this.tvAppName = tvAppName;
    this.tvFutureSupport = tvFutureSupport;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSlidingBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the root's layout_* attributes are not applied against a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSlidingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching happens on the next lines, so the layout
    // root itself is returned.
    View root = inflater.inflate(R.layout.fragment_sliding, parent, false);
    // Needs a non-null parent when attachToParent is true, otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSlidingBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.iv_app_background;
      // Lookups run in the listed order, so with iv_app_background and tv_app_name both absent,
      // the exception names iv_app_background.
      ImageView ivAppBackground = ViewBindings.findChildViewById(rootView, id);
      if (ivAppBackground == null) {
        break missingId;
      }

      id = R.id.iv_app_icon;
      ImageView ivAppIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivAppIcon == null) {
        break missingId;
      }

      id = R.id.tv_app_name;
      TextView tvAppName = ViewBindings.findChildViewById(rootView, id);
      if (tvAppName == null) {
        break missingId;
      }

      id = R.id.tv_future_support;
      TextView tvFutureSupport = ViewBindings.findChildViewById(rootView, id);
      if (tvFutureSupport == null) {
        break missingId;
      }

      // rootView must be a ConstraintLayout; this cast, run only after all four lookups pass, is
      // the sole check on its type.
      return new FragmentSlidingBinding((ConstraintLayout) rootView, ivAppBackground, ivAppIcon,
          tvAppName, tvFutureSupport);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
