/*
 * Gives typed access to the arrow line and text background image in guide_step_danmaku_settings.
 * inflate creates the view tree and passes its root to bind, which looks up both IDs and builds
 * the binding only when each is found.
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

public final class GuideStepDanmakuSettingsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View guideArrowLine;

  @NonNull
  public final ImageView ivGuideTextBackground;

  private GuideStepDanmakuSettingsBinding(@NonNull FrameLayout rootView,
      @NonNull View guideArrowLine, @NonNull ImageView ivGuideTextBackground) {
    this.rootView = rootView;
    this.guideArrowLine = guideArrowLine;
    this.ivGuideTextBackground = ivGuideTextBackground;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GuideStepDanmakuSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GuideStepDanmakuSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.guide_step_danmaku_settings, parent, false);
    // With attachToParent true the parent is required; a null parent here throws
    // NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind receives the inflated root, not the parent, since inflate above was called with
    // attachToRoot false.
    return bind(root);
  }

  @NonNull
  public static GuideStepDanmakuSettingsBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing ID is reported.
    int id;
    missingId: {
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

      // rootView is cast without a check, so the layout's root element must stay a FrameLayout.
      return new GuideStepDanmakuSettingsBinding((FrameLayout) rootView, guideArrowLine,
          ivGuideTextBackground);
    }
    // getResourceName turns the failing int ID into its full package:id/name form, which is what
    // the message shows. With the arrow line missing, the check stops at the first lookup and
    // reports guide_arrow_line.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
