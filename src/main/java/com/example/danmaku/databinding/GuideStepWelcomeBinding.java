/*
 * Binds the guide_step_welcome layout: an action TextView, a CardView, the character image and the
 * text background image. inflate builds the tree and passes its root to bind, which checks the
 * four IDs in order. bind calls the private constructor only once every one is found, so no field
 * is ever null.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class GuideStepWelcomeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnGuideAction;

  @NonNull
  public final CardView cardTextBackground;

  @NonNull
  public final ImageView ivGuideCharacterImage;

  @NonNull
  public final ImageView ivGuideTextBackground;

  /**
   * Private; bind is the only caller and passes views it has already checked.
   */
  private GuideStepWelcomeBinding(@NonNull FrameLayout rootView, @NonNull TextView btnGuideAction,
      @NonNull CardView cardTextBackground, @NonNull ImageView ivGuideCharacterImage,
      @NonNull ImageView ivGuideTextBackground) {
    this.rootView = rootView;
    this.btnGuideAction = btnGuideAction;
    this.cardTextBackground = cardTextBackground;
    this.ivGuideCharacterImage = ivGuideCharacterImage;
    this.ivGuideTextBackground = ivGuideTextBackground;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GuideStepWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is left unattached and its layout_ attributes produce
    // no LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GuideStepWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the welcome layout's own root rather than parent.
    View root = inflater.inflate(R.layout.guide_step_welcome, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true fails here with NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GuideStepWelcomeBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing ID is reported.
    int id;
    missingId: {
      id = R.id.btn_guide_action;
      TextView btnGuideAction = ViewBindings.findChildViewById(rootView, id);
      if (btnGuideAction == null) {
        break missingId;
      }

      id = R.id.card_text_background;
      CardView cardTextBackground = ViewBindings.findChildViewById(rootView, id);
      if (cardTextBackground == null) {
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

      // The cast holds only while the layout's root is a FrameLayout.
      return new GuideStepWelcomeBinding((FrameLayout) rootView, btnGuideAction, cardTextBackground,
          ivGuideCharacterImage, ivGuideTextBackground);
    }
    // If the button and card resolve but the character image does not, id still equals
    // R.id.iv_guide_character_image. getResourceName then turns it into the package:id/name text
    // used below.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
