/*
 * Wraps guide_step_side_menu, giving direct fields for its action TextView, arrow line and text
 * background image. Callers get an instance either through inflate, which hands the new root to
 * bind, or by calling bind on a view already inflated. bind returns only when all three IDs
 * resolve.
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

public final class GuideStepSideMenuBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnGuideAction;

  @NonNull
  public final View guideArrowLine;

  @NonNull
  public final ImageView ivGuideTextBackground;

  private GuideStepSideMenuBinding(@NonNull FrameLayout rootView, @NonNull TextView btnGuideAction,
      @NonNull View guideArrowLine, @NonNull ImageView ivGuideTextBackground) {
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
  public static GuideStepSideMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to the three-argument form with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GuideStepSideMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false so the return value is the layout root. Attaching,
    // if asked for, is done with addView and needs a non-null parent.
    View root = inflater.inflate(R.layout.guide_step_side_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GuideStepSideMenuBinding bind(@NonNull View rootView) {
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

      // The root is cast to FrameLayout without a check, so the layout must keep a FrameLayout
      // root.
      return new GuideStepSideMenuBinding((FrameLayout) rootView, btnGuideAction, guideArrowLine,
          ivGuideTextBackground);
    }
    // id holds the first ID that failed to resolve: with the arrow line absent, btn_guide_action
    // has already passed and the message names guide_arrow_line.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
