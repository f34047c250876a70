/*
 * Collects the arrow line, content container, character image and text background of
 * guide_step_danmaku_toggle into one object. Callers start from either inflate overload or call
 * bind on an existing view. Every route reaches bind, which returns a complete binding or throws
 * naming the first absent ID.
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

public final class GuideStepDanmakuToggleBinding implements ViewBinding {
  /**
   * The layout's root, returned by getRoot; bind requires it to be a FrameLayout.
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

  private GuideStepDanmakuToggleBinding(@NonNull FrameLayout rootView,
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
  public static GuideStepDanmakuToggleBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes from the XML are not turned into
    // LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GuideStepDanmakuToggleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach; the explicit addView below does, after inflation but before
    // the views are looked up.
    View root = inflater.inflate(R.layout.guide_step_danmaku_toggle, parent, false);
    if (attachToParent) {
      // parent is @Nullable but must be non-null whenever attachToParent is true, or this call
      // throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GuideStepDanmakuToggleBinding bind(@NonNull View rootView) {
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

      // Reached only when all four lookups succeeded; the FrameLayout cast fails if the layout's
      // root is some other type.
      return new GuideStepDanmakuToggleBinding((FrameLayout) rootView, guideArrowLine,
          guideContentContainer, ivGuideCharacterImage, ivGuideTextBackground);
    }
    // id names whichever lookup broke out: with the container missing after the arrow line
    // resolved, the message reports guide_content_container.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
