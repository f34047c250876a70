/*
 * Holds typed references to the arrow line and character image of the guide_step_character_manage
 * layout. Both inflate overloads finish in bind, which resolves each required ID and only then
 * calls the private constructor, so a returned binding never carries a null view.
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

public final class GuideStepCharacterManageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View guideArrowLine;

  @NonNull
  public final ImageView ivGuideCharacterImage;

  private GuideStepCharacterManageBinding(@NonNull FrameLayout rootView,
      @NonNull View guideArrowLine, @NonNull ImageView ivGuideCharacterImage) {
    this.rootView = rootView;
    this.guideArrowLine = guideArrowLine;
    this.ivGuideCharacterImage = ivGuideCharacterImage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GuideStepCharacterManageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GuideStepCharacterManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here because inflate would otherwise return the parent instead
    // of the new root. Attaching is done by hand below, and needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.guide_step_character_manage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GuideStepCharacterManageBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing ID is reported.
    int id;
    missingId: {
      id = R.id.guide_arrow_line;
      View guideArrowLine = ViewBindings.findChildViewById(rootView, id);
      if (guideArrowLine == null) {
        break missingId;
      }

      id = R.id.iv_guide_character_image;
      ImageView ivGuideCharacterImage = ViewBindings.findChildViewById(rootView, id);
      if (ivGuideCharacterImage == null) {
        break missingId;
      }

      // Needs the layout's root element to be a FrameLayout; any other root type makes this cast
      // throw ClassCastException.
      return new GuideStepCharacterManageBinding((FrameLayout) rootView, guideArrowLine,
          ivGuideCharacterImage);
    }
    // Reached only through a break, so id is the lookup that failed: with the arrow line present
    // but the image absent, it names iv_guide_character_image.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
