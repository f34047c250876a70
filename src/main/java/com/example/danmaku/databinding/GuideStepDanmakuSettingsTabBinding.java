/*
 * Maps the guide_step_danmaku_settings_tab layout onto four final fields: arrow line, content
 * container, character image and text background. inflate builds the tree, bind verifies and
 * gathers the views, and the private constructor only stores them, so every field is non-null once
 * an instance exists.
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

public final class GuideStepDanmakuSettingsTabBinding implements ViewBinding {
  /**
   * Kept private; callers reach it through getRoot, whose return type narrows View to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View guideArrowLine;

  @NonNull
  public final FrameLayout guideContentContainer;

  @NonNull
  public final ImageView ivGuideCharacterImage;

  @NonNull
  public final ImageView ivGuideTextBackground;

  /**
   * Takes already-verified views; the only caller is bind.
   */
  private GuideStepDanmakuSettingsTabBinding(@NonNull FrameLayout rootView,
      @NonNull View guideArrowLine, @NonNull FrameLayout guideContentContainer,
      @NonNull ImageView ivGuideCharacterImage, @NonNull ImageView ivGuideTextBackground) {
    this.rootView = rootView;
    this.guideArrowLine = guideArrowLine;
    this.guideContentContainer = guideContentContainer;
    this.ivGuideCharacterImage = ivGuideCharacterImage;
    this.ivGuideTextBackground = ivGuideTextBackground;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GuideStepDanmakuSettingsTabBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GuideStepDanmakuSettingsTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the layout's own root. Passing parent still lets
    // it build matching LayoutParams for that root.
    View root = inflater.inflate(R.layout.guide_step_danmaku_settings_tab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GuideStepDanmakuSettingsTabBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing ID is reported.
    int id;
    missingId: {
      id = R.id.guide_arrow_line;
      View guideArrowLine = ViewBindings.findChildViewById(rootView, id);
      if (guideArrowLine == null) {
        break missingId;
      }

      id = R.id.guide_content_container;
      FrameLayout guideContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (guideContentContainer == null) {
        break missingId;
      }

      id = R.id.iv_guide_character_image;
      ImageView ivGuideCharacterImage = ViewBindings.findChildViewById(rootView, id);
      if (ivGuideCharacterImage == null) {
        break missingId;
      }

      id = R.id.iv_guide_text_background;
      ImageView ivGuideTextBackground = ViewBindings.findChildViewById(rootView, id);
      if (ivGuideTextBackground == null) {
        break missingId;
      }

      // Casting needs a FrameLayout root in the XML; a different root type throws
      // ClassCastException here.
      return new GuideStepDanmakuSettingsTabBinding((FrameLayout) rootView, guideArrowLine,
          guideContentContainer, ivGuideCharacterImage, ivGuideTextBackground);
    }
    // Only the first missing ID is reported: if both the container and the text background were
    // absent, id would hold R.id.guide_content_container when the break fires.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
