/*
 * Wraps the add-character guide step layout's FrameLayout root with typed references to a plain
 * View, a nested FrameLayout and two ImageViews. Both inflate overloads build the tree from
 * R.layout.guide_step_add_character and end in bind. Bind resolves the four ids in order, throws
 * on the first one absent, and only then calls the private constructor, so every field of a built
 * binding refers to a view.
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

public final class GuideStepAddCharacterBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Declared as plain View, so bind accepts any widget class for guide_arrow_line, and callers get
   * only View methods without a cast.
   */
  @NonNull
  public final View guideArrowLine;

  @NonNull
  public final FrameLayout guideContentContainer;

  @NonNull
  public final ImageView ivGuideCharacterImage;

  @NonNull
  public final ImageView ivGuideTextBackground;

  private GuideStepAddCharacterBinding(@NonNull FrameLayout rootView,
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
  public static GuideStepAddCharacterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GuideStepAddCharacterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params; attaching is done below, so the returned View
    // is this layout's root rather than the parent.
    View root = inflater.inflate(R.layout.guide_step_add_character, parent, false);
    // Setting attachToParent to true needs a non-null parent, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GuideStepAddCharacterBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.guide_arrow_line;
      // Checked first, so if guide_arrow_line and any later id are both absent, the message names
      // guide_arrow_line.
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

      // The root is checked only by this cast, after all four lookups, and it throws
      // ClassCastException if it is not a FrameLayout.
      return new GuideStepAddCharacterBinding((FrameLayout) rootView, guideArrowLine,
          guideContentContainer, ivGuideCharacterImage, ivGuideTextBackground);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
