/*
 * Holds typed references to the views of the fragment_danmaku_settings layout, so callers reach
 * each control through a field instead of looking it up themselves. The inflate overloads inflate
 * that layout and hand its root to bind, and bind can also be called directly on a view that is
 * already inflated. bind looks up every required child id in a fixed order. It throws a
 * NullPointerException naming the first id it cannot find, and only when all are found does it
 * call the private constructor, which stores each reference once in a final field. getRoot returns
 * the ConstraintLayout root that bind was given.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

/**
 * Implements ViewBinding so generic code can ask any binding for its root view; the class is final
 * and its constructor is private, so every instance comes from bind.
 */
public final class FragmentDanmakuSettingsBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; it is the same view object that was passed to
   * bind, cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnModeFurious;

  @NonNull
  public final Button btnModeGentle;

  @NonNull
  public final Button btnModeNormal;

  /**
   * The twelve color_* fields are all ImageView, and bind requires every one of them to be present
   * under the root.
   */
  @NonNull
  public final ImageView colorBlack;

  @NonNull
  public final ImageView colorBlue;

  @NonNull
  public final ImageView colorBrightPurple;

  @NonNull
  public final ImageView colorDarkPurple;

  @NonNull
  public final ImageView colorLightBlue;

  @NonNull
  public final ImageView colorMagenta;

  @NonNull
  public final ImageView colorMint;

  @NonNull
  public final ImageView colorOrange;

  @NonNull
  public final ImageView colorRed;

  @NonNull
  public final ImageView colorTeal;

  @NonNull
  public final ImageView colorWhite;

  @NonNull
  public final ImageView colorYellow;

  @NonNull
  public final FrameLayout flEndTime;

  @NonNull
  public final FrameLayout flStartTime;

  @NonNull
  public final ImageView ivDanmakuEnabled;

  @NonNull
  public final ImageView ivModeFurious;

  @NonNull
  public final ImageView ivModeGentle;

  @NonNull
  public final ImageView ivModeNormal;

  @NonNull
  public final ImageView ivTimePeriodEnabled;

  @NonNull
  public final LinearLayout llTimePickers;

  /**
   * Five SeekBar fields follow; this class only holds them and sets no range, progress or listener
   * on any of them.
   */
  @NonNull
  public final SeekBar seekbarAlpha;

  @NonNull
  public final SeekBar seekbarFontSize;

  @NonNull
  public final SeekBar seekbarPosition;

  @NonNull
  public final SeekBar seekbarSpeed;

  @NonNull
  public final SeekBar seekbarTrackCount;

  @NonNull
  public final FrameLayout topBar;

  @NonNull
  public final TextView tvEndTime;

  @NonNull
  public final TextView tvPositionValue;

  @NonNull
  public final TextView tvStartTime;

  /**
   * Despite its prefix this field is an ImageView, matching the type bind assigns for tv_title, so
   * only ImageView methods are available on it.
   */
  @NonNull
  public final ImageView tvTitle;

  @NonNull
  public final TextView tvTrackCountValue;

  /**
   * The parameter order must match the argument order in bind's constructor call, since many
   * parameters share a type and swapping two of the same type would compile without error.
   */
  private FragmentDanmakuSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnModeFurious, @NonNull Button btnModeGentle, @NonNull Button btnModeNormal,
      @NonNull ImageView colorBlack, @NonNull ImageView colorBlue,
      @NonNull ImageView colorBrightPurple, @NonNull ImageView colorDarkPurple,
      @NonNull ImageView colorLightBlue, @NonNull ImageView colorMagenta,
      @NonNull ImageView colorMint, @NonNull ImageView colorOrange, @NonNull ImageView colorRed,
      @NonNull ImageView colorTeal, @NonNull ImageView colorWhite, @NonNull ImageView colorYellow,
      @NonNull FrameLayout flEndTime, @NonNull FrameLayout flStartTime,
      @NonNull ImageView ivDanmakuEnabled, @NonNull ImageView ivModeFurious,
      @NonNull ImageView ivModeGentle, @NonNull ImageView ivModeNormal,
      @NonNull ImageView ivTimePeriodEnabled, @NonNull LinearLayout llTimePickers,
      @NonNull SeekBar seekbarAlpha, @NonNull SeekBar seekbarFontSize,
      @NonNull SeekBar seekbarPosition, @NonNull SeekBar seekbarSpeed,
      @NonNull SeekBar seekbarTrackCount, @NonNull FrameLayout topBar, @NonNull TextView tvEndTime,
      @NonNull TextView tvPositionValue, @NonNull TextView tvStartTime, @NonNull ImageView tvTitle,
      @NonNull TextView tvTrackCountValue) {
    this.rootView = rootView;
    this.btnModeFurious = btnModeFurious;
    this.btnModeGentle = btnModeGentle;
    this.btnModeNormal = btnModeNormal;
    this.colorBlack = colorBlack;
    this.colorBlue = colorBlue;
    this.colorBrightPurple = colorBrightPurple;
    this.colorDarkPurple = colorDarkPurple;
    this.colorLightBlue = colorLightBlue;
    this.colorMagenta = colorMagenta;
    this.colorMint = colorMint;
    this.colorOrange = colorOrange;
    this.colorRed = colorRed;
    this.colorTeal = colorTeal;
    this.colorWhite = colorWhite;
    this.colorYellow = colorYellow;
    this.flEndTime = flEndTime;
    this.flStartTime = flStartTime;
    this.ivDanmakuEnabled = ivDanmakuEnabled;
    this.ivModeFurious = ivModeFurious;
    this.ivModeGentle = ivModeGentle;
    this.ivModeNormal = ivModeNormal;
    this.ivTimePeriodEnabled = ivTimePeriodEnabled;
    this.llTimePickers = llTimePickers;
    this.seekbarAlpha = seekbarAlpha;
    this.seekbarFontSize = seekbarFontSize;
    this.seekbarPosition = seekbarPosition;
    this.seekbarSpeed = seekbarSpeed;
    this.seekbarTrackCount = seekbarTrackCount;
    this.topBar = topBar;
    this.tvEndTime = tvEndTime;
    this.tvPositionValue = tvPositionValue;
    this.tvStartTime = tvStartTime;
    this.tvTitle = tvTitle;
    this.tvTrackCountValue = tvTrackCountValue;
  }

  /**
   * Narrows the ViewBinding return type to ConstraintLayout, so callers can use layout-specific
   * methods without a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root's layout attributes from the XML are
   * not resolved against any parent.
   */
  @NonNull
  public static FragmentDanmakuSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must be non-null; otherwise parent.addView throws a
   * NullPointerException after the layout has already been inflated.
   */
  @NonNull
  public static FragmentDanmakuSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent so the inflater can build layout params for the root, but always with attach
    // false; with attach true the inflater would return the parent, and bind needs the layout's
    // own root, so attaching is done by hand below.
    View root = inflater.inflate(R.layout.fragment_danmaku_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a ConstraintLayout, or the cast at the end fails with ClassCastException once
   * all children have been found.
   */
  @NonNull
  public static FragmentDanmakuSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets any failed lookup jump to the error path below with break, while full
    // success returns from inside the block, so the code after it runs only when a view is
    // missing.
    missingId: {
      // id is set before each lookup so that it still holds that view's id when the lookup fails;
      // lookups run in this fixed order, so if both btn_mode_furious and color_red were absent,
      // only btn_mode_furious would be reported.
      id = R.id.btn_mode_furious;
      // ViewBindings.findChildViewById searches beneath rootView and returns null when no view has
      // this id; the result is assigned to the declared type unchecked, so a view of another class
      // carrying this id fails with ClassCastException here.
      Button btnModeFurious = ViewBindings.findChildViewById(rootView, id);
      if (btnModeFurious == null) {
        break missingId;
      }

      id = R.id.btn_mode_gentle;
      Button btnModeGentle = ViewBindings.findChildViewById(rootView, id);
      if (btnModeGentle == null) {
        break missingId;
      }

      id = R.id.btn_mode_normal;
      Button btnModeNormal = ViewBindings.findChildViewById(rootView, id);
      if (btnModeNormal == null) {
        break missingId;
      }

      id = R.id.color_black;
      ImageView colorBlack = ViewBindings.findChildViewById(rootView, id);
      if (colorBlack == null) {
        break missingId;
      }

      id = R.id.color_blue;
      ImageView colorBlue = ViewBindings.findChildViewById(rootView, id);
      if (colorBlue == null) {
        break missingId;
      }

      id = R.id.color_bright_purple;
      ImageView colorBrightPurple = ViewBindings.findChildViewById(rootView, id);
      if (colorBrightPurple == null) {
        break missingId;
      }

      id = R.id.color_dark_purple;
      ImageView colorDarkPurple = ViewBindings.findChildViewById(rootView, id);
      if (colorDarkPurple == null) {
        break missingId;
      }

      id = R.id.color_light_blue;
      ImageView colorLightBlue = ViewBindings.findChildViewById(rootView, id);
      if (colorLightBlue == null) {
        break missingId;
      }

      id = R.id.color_magenta;
      ImageView colorMagenta = ViewBindings.findChildViewById(rootView, id);
      if (colorMagenta == null) {
        break missingId;
      }

      id = R.id.color_mint;
      ImageView colorMint = ViewBindings.findChildViewById(rootView, id);
      if (colorMint == null) {
        break missingId;
      }

      id = R.id.color_orange;
      ImageView colorOrange = ViewBindings.findChildViewById(rootView, id);
      if (colorOrange == null) {
        break missingId;
      }

      id = R.id.color_red;
      ImageView colorRed = ViewBindings.findChildViewById(rootView, id);
      if (colorRed == null) {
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

      id = R.id.fl_end_time;
      FrameLayout flEndTime = ViewBindings.findChildViewById(rootView, id);
      if (flEndTime == null) {
        break missingId;
      }

      id = R.id.fl_start_time;
      FrameLayout flStartTime = ViewBindings.findChildViewById(rootView, id);
      if (flStartTime == null) {
        break missingId;
      }

      id = R.id.iv_danmaku_enabled;
      ImageView ivDanmakuEnabled = ViewBindings.findChildViewById(rootView, id);
      if (ivDanmakuEnabled == null) {
        break missingId;
      }

      id = R.id.iv_mode_furious;
      ImageView ivModeFurious = ViewBindings.findChildViewById(rootView, id);
      if (ivModeFurious == null) {
        break missingId;
      }

      id = R.id.iv_mode_gentle;
      ImageView ivModeGentle = ViewBindings.findChildViewById(rootView, id);
      if (ivModeGentle == null) {
        break missingId;
      }

      id = R.id.iv_mode_normal;
      ImageView ivModeNormal = ViewBindings.findChildViewById(rootView, id);
      if (ivModeNormal == null) {
        break missingId;
      }

      id = R.id.iv_time_period_enabled;
      ImageView ivTimePeriodEnabled = ViewBindings.findChildViewById(rootView, id);
      if (ivTimePeriodEnabled == null) {
        break missingId;
      }

      id = R.id.ll_time_pickers;
      LinearLayout llTimePickers = ViewBindings.findChildViewById(rootView, id);
      if (llTimePickers == null) {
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

      id = R.id.seekbar_track_count;
      SeekBar seekbarTrackCount = ViewBindings.findChildViewById(rootView, id);
      if (seekbarTrackCount == null) {
        break missingId;
      }

      id = R.id.top_bar;
      FrameLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_end_time;
      TextView tvEndTime = ViewBindings.findChildViewById(rootView, id);
      if (tvEndTime == null) {
        break missingId;
      }

      id = R.id.tv_position_value;
      TextView tvPositionValue = ViewBindings.findChildViewById(rootView, id);
      if (tvPositionValue == null) {
        break missingId;
      }

      id = R.id.tv_start_time;
      TextView tvStartTime = ViewBindings.findChildViewById(rootView, id);
      if (tvStartTime == null) {
        break missingId;
      }

      id = R.id.tv_title;
      ImageView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_track_count_value;
      TextView tvTrackCountValue = ViewBindings.findChildViewById(rootView, id);
      if (tvTrackCountValue == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded; the root cast happens last, so a missing child is
      // reported before a wrong root type would be.
      return new FragmentDanmakuSettingsBinding((ConstraintLayout) rootView, btnModeFurious,
          btnModeGentle, btnModeNormal, colorBlack, colorBlue, colorBrightPurple, colorDarkPurple,
          colorLightBlue, colorMagenta, colorMint, colorOrange, colorRed, colorTeal, colorWhite,
          colorYellow, flEndTime, flStartTime, ivDanmakuEnabled, ivModeFurious, ivModeGentle,
          ivModeNormal, ivTimePeriodEnabled, llTimePickers, seekbarAlpha, seekbarFontSize,
          seekbarPosition, seekbarSpeed, seekbarTrackCount, topBar, tvEndTime, tvPositionValue,
          tvStartTime, tvTitle, tvTrackCountValue);
    }
    // Turns the id left by the failed lookup into its resource name, such as
    // com.example.danmaku:id/seekbar_speed, so the message names the view.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception propagates to whoever called bind or inflate; no binding is created in this
    // case.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
