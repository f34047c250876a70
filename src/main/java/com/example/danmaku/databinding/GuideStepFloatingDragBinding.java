/*
 * Binds the guide_step_floating_drag layout, exposing an action TextView, the arrow line and the
 * text background image. inflate produces the root and calls bind, which checks the three IDs
 * starting with the action button and constructs the binding only when all resolve.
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

public final class GuideStepFloatingDragBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnGuideAction;

  @NonNull
  public final View guideArrowLine;

  @NonNull
  public final ImageView ivGuideTextBackground;

  private GuideStepFloatingDragBinding(@NonNull FrameLayout rootView,
      @NonNull TextView btnGuideAction, @NonNull View guideArrowLine,
      @NonNull ImageView ivGuideTextBackground) {
    this.rootView = rootView;
    this.btnGuideAction = btnGuideAction;
    this.guideArrowLine = guideArrowLine;
    this.ivGuideTextBackground = ivGuideTextBackground;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GuideStepFloatingDragBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GuideStepFloatingDragBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; with attachToRoot true it would return the parent, and
    // bind needs the layout's own root.
    View root = inflater.inflate(R.layout.guide_step_floating_drag, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GuideStepFloatingDragBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing ID is reported.
    int id;
    missingId: {
      id = R.id.btn_guide_action;
      TextView btnGuideAction = ViewBindings.findChildViewById(rootView, id);
      if (btnGuideAction == null) {
        break missingId;
      }

      id = R.id.guide_arrow_line;
      View guideArrowLine = ViewBindings.findChildViewById(rootView, id);
      if (guideArrowLine == null) {
        break missingId;
      }

      id = R.id.iv_guide_text_background;
      ImageView ivGuideTextBackground = ViewBindings.findChildViewById(rootView, id);
      if (ivGuideTextBackground == null) {
        break missingId;
      }

      // The cast assumes the layout root is a FrameLayout; other root types throw
      // ClassCastException.
      return new GuideStepFloatingDragBinding((FrameLayout) rootView, btnGuideAction, guideArrowLine,
          ivGuideTextBackground);
    }
    // Lookup order is action button, arrow line, text background. If the button is missing, the
    // other two are never checked and the message names btn_guide_action.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
