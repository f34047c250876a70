/*
 * Binds the guide_step_character_plaza layout, exposing its arrow line, content container,
 * character image and text background as final fields. Construction runs inflate, then bind, then
 * the private constructor. bind checks the four IDs in a fixed order and either returns a binding
 * with all four set or throws, never a partly filled one.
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

public final class GuideStepCharacterPlazaBinding implements ViewBinding {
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
   * Private: callers get instances from bind, which has already proved each argument non-null.
   */
  private GuideStepCharacterPlazaBinding(@NonNull FrameLayout rootView,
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
  public static GuideStepCharacterPlazaBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no LayoutParams from a container and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GuideStepCharacterPlazaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, since with attachToRoot set it would hand back the parent
    // rather than the layout root that bind needs.
    View root = inflater.inflate(R.layout.guide_step_character_plaza, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GuideStepCharacterPlazaBinding bind(@NonNull View rootView) {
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

      // The unchecked cast holds only while the layout's root element is a FrameLayout.
      return new GuideStepCharacterPlazaBinding((FrameLayout) rootView, guideArrowLine,
          guideContentContainer, ivGuideCharacterImage, ivGuideTextBackground);
    }
    // If, say, the arrow line and container resolve but the character image does not, id still
    // equals R.id.iv_guide_character_image and the message names that entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
