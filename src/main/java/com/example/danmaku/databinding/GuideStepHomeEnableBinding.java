/*
 * Holds the arrow line, content container, character image and text background from
 * guide_step_home_enable. The two inflate methods create the tree and delegate to bind. bind
 * resolves each ID in declaration order and calls the private constructor only after all four are
 * found; otherwise it throws.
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

public final class GuideStepHomeEnableBinding implements ViewBinding {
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
   * Reached only from bind, so each view passed in has already been null-checked.
   */
  private GuideStepHomeEnableBinding(@NonNull FrameLayout rootView, @NonNull View guideArrowLine,
      @NonNull FrameLayout guideContentContainer, @NonNull ImageView ivGuideCharacterImage,
      @NonNull ImageView ivGuideTextBackground) {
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
  public static GuideStepHomeEnableBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, leaving the root detached and without parent-derived
    // LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GuideStepHomeEnableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the root gets LayoutParams suited to it; attaching happens
    // separately below.
    View root = inflater.inflate(R.layout.guide_step_home_enable, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind works on root whether or not it was just added to parent.
    return bind(root);
  }

  @NonNull
  public static GuideStepHomeEnableBinding bind(@NonNull View rootView) {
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

      // Requires a FrameLayout at the root of the layout; otherwise this cast throws
      // ClassCastException.
      return new GuideStepHomeEnableBinding((FrameLayout) rootView, guideArrowLine,
          guideContentContainer, ivGuideCharacterImage, ivGuideTextBackground);
    }
    // After a break, id is the lookup that failed: if only the text background is missing, the
    // three earlier checks pass and the message names iv_guide_text_background.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
