/*
 * Holds typed references to the views of the activity_custom_danmaku layout under a FrameLayout
 * root: four SeekBars and four value TextViews named to match them, six ImageViews named after
 * colours, a save Button, a back icon, and title and description text. inflate builds the view
 * tree and always hands it to bind. bind resolves each required child by resource ID in a fixed
 * order, then either returns a filled instance or throws naming the first ID it could not find.
 * The public fields are final and set once in the private constructor, so a binding stays tied to
 * the one tree it was built from.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class ActivityCustomDanmakuBinding implements ViewBinding {
  /**
   * Root of the tree; private and reached only through getRoot, which returns it as FrameLayout
   * rather than plain View.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Declared as plain View, so whatever view type the layout puts under btn_background passes the
   * lookup, but widget-specific methods need a cast.
   */
  @NonNull
  public final View btnBackground;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final FrameLayout cardSettings;

  @NonNull
  public final ImageView colorCoral;

  @NonNull
  public final ImageView colorGreen;

  @NonNull
  public final ImageView colorPurple;

  @NonNull
  public final ImageView colorTeal;

  @NonNull
  public final ImageView colorWhite;

  @NonNull
  public final ImageView colorYellow;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final SeekBar seekbarAlpha;

  @NonNull
  public final SeekBar seekbarFontSize;

  @NonNull
  public final SeekBar seekbarPosition;

  @NonNull
  public final SeekBar seekbarSpeed;

  @NonNull
  public final TextView tvAlphaValue;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvFontSizeValue;

  @NonNull
  public final TextView tvPositionValue;

  @NonNull
  public final TextView tvSpeedValue;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so instances come only from bind, which has already checked every argument non-null;
   * it just stores the references.
   */
  private ActivityCustomDanmakuBinding(@NonNull FrameLayout rootView, @NonNull View btnBackground,
      @NonNull Button btnSave, @NonNull FrameLayout cardSettings, @NonNull ImageView colorCoral,
      @NonNull ImageView colorGreen, @NonNull ImageView colorPurple, @NonNull ImageView colorTeal,
      @NonNull ImageView colorWhite, @NonNull ImageView colorYellow,
      @NonNull ConstraintLayout container, @NonNull ImageView ivBack,
      @NonNull SeekBar seekbarAlpha, @NonNull SeekBar seekbarFontSize,
      @NonNull SeekBar seekbarPosition, @NonNull SeekBar seekbarSpeed, @NonNull TextView tvAlphaValue,
      @NonNull TextView tvDescription, @NonNull TextView tvFontSizeValue,
      @NonNull TextView tvPositionValue, @NonNull TextView tvSpeedValue, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBackground = btnBackground;
    this.btnSave = btnSave;
    this.cardSettings = cardSettings;
    this.colorCoral = colorCoral;
    this.colorGreen = colorGreen;
    this.colorPurple = colorPurple;
    this.colorTeal = colorTeal;
    this.colorWhite = colorWhite;
    this.colorYellow = colorYellow;
    this.container = container;
    this.ivBack = ivBack;
    this.seekbarAlpha = seekbarAlpha;
    this.seekbarFontSize = seekbarFontSize;
    this.seekbarPosition = seekbarPosition;
    this.seekbarSpeed = seekbarSpeed;
    this.tvAlphaValue = tvAlphaValue;
    this.tvDescription = tvDescription;
    this.tvFontSizeValue = tvFontSizeValue;
    this.tvPositionValue = tvPositionValue;
    this.tvSpeedValue = tvSpeedValue;
    this.tvTitle = tvTitle;
  }

  /**
   * Satisfies ViewBinding; the covariant FrameLayout return lets callers use FrameLayout methods
   * without casting.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater creates no LayoutParams from the root element's layout_
   * attributes, and nothing is attached.
   */
  @NonNull
  public static ActivityCustomDanmakuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCustomDanmakuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is passed only so the inflater can build LayoutParams suited to it; attachment is
    // always false here and done explicitly below, so bind receives the layout's own root either
    // way.
    View root = inflater.inflate(R.layout.activity_custom_danmaku, parent, false);
    // attachToParent true needs a non-null parent; with a null parent addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any already inflated tree, but the final cast needs the root itself to be a
   * FrameLayout, otherwise ClassCastException is thrown even when every child is found.
   */
  @NonNull
  public static ActivityCustomDanmakuBinding bind(@NonNull View rootView) {
    // Each lookup keeps its ID so the first missing view can be reported after the block.
    int id;
    // Lookups run in the order below and stop at the first failure, so only one ID is reported:
    // with both btn_save and tv_title absent, the message names btn_save.
    missingId: {
      id = R.id.btn_background;
      // findChildViewById returns null when no view below rootView has this ID; if a view has the
      // ID but another type, the assignment throws ClassCastException instead of reaching the
      // missing-view message.
      View btnBackground = ViewBindings.findChildViewById(rootView, id);
      if (btnBackground == null) {
        break missingId;
      }

      id = R.id.btn_save;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.card_settings;
      FrameLayout cardSettings = ViewBindings.findChildViewById(rootView, id);
      if (cardSettings == null) {
        break missingId;
      }

      id = R.id.color_coral;
      ImageView colorCoral = ViewBindings.findChildViewById(rootView, id);
      if (colorCoral == null) {
        break missingId;
      }

      id = R.id.color_green;
      ImageView colorGreen = ViewBindings.findChildViewById(rootView, id);
      if (colorGreen == null) {
        break missingId;
      }

      id = R.id.color_purple;
      ImageView colorPurple = ViewBindings.findChildViewById(rootView, id);
      if (colorPurple == null) {
        break missingId;
      }

      id = R.id.color_teal;
      ImageView colorTeal = ViewBindings.findChildViewById(rootView, id);
      if (colorTeal == null) {
        break missingId;
      }

      id = R.id.color_white;
      ImageView colorWhite = ViewBindings.findChildViewById(rootView, id);
      if (colorWhite == null) {
        break missingId;
      }

      id = R.id.color_yellow;
      ImageView colorYellow = ViewBindings.findChildViewById(rootView, id);
      if (colorYellow == null) {
        break missingId;
      }

      id = R.id.container;
      ConstraintLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.seekbar_alpha;
      SeekBar seekbarAlpha = ViewBindings.findChildViewById(rootView, id);
      if (seekbarAlpha == null) {
        break missingId;
      }

      id = R.id.seekbar_font_size;
      SeekBar seekbarFontSize = ViewBindings.findChildViewById(rootView, id);
      if (seekbarFontSize == null) {
        break missingId;
      }

      id = R.id.seekbar_position;
      SeekBar seekbarPosition = ViewBindings.findChildViewById(rootView, id);
      if (seekbarPosition == null) {
        break missingId;
      }

      id = R.id.seekbar_speed;
      SeekBar seekbarSpeed = ViewBindings.findChildViewById(rootView, id);
      if (seekbarSpeed == null) {
        break missingId;
      }

      id = R.id.tv_alpha_value;
      TextView tvAlphaValue = ViewBindings.findChildViewById(rootView, id);
      if (tvAlphaValue == null) {
        break missingId;
      }

      id = R.id.tv_description;
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      id = R.id.tv_font_size_value;
      TextView tvFontSizeValue = ViewBindings.findChildViewById(rootView, id);
      if (tvFontSizeValue == null) {
        break missingId;
      }

      id = R.id.tv_position_value;
      TextView tvPositionValue = ViewBindings.findChildViewById(rootView, id);
      if (tvPositionValue == null) {
        break missingId;
      }

      id = R.id.tv_speed_value;
      TextView tvSpeedValue = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedValue == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when all 21 lookups returned non-null, so every field of the new instance is
      // set.
      return new ActivityCustomDanmakuBinding((FrameLayout) rootView, btnBackground, btnSave,
          cardSettings, colorCoral, colorGreen, colorPurple, colorTeal, colorWhite, colorYellow,
          container, ivBack, seekbarAlpha, seekbarFontSize, seekbarPosition, seekbarSpeed,
          tvAlphaValue, tvDescription, tvFontSizeValue, tvPositionValue, tvSpeedValue, tvTitle);
    }
    // getResourceName turns the numeric ID into its package:type/entry name so the exception
    // message names the layout entry instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means callers never get a partly bound instance; the exception type is
    // NullPointerException, so catch blocks must match that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
