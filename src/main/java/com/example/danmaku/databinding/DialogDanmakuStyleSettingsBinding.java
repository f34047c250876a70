/*
 * Inflates or attaches the danmaku style dialog layout and turns its twenty-one child views into
 * final fields, so callers can reach the buttons, swatch views, text inputs, sliders and value
 * labels without repeated lookups. Both inflate overloads end in bind. bind looks up every id in a
 * fixed order, and either builds the binding or throws with the name of the first id it could not
 * find. The layout root must be a FrameLayout because bind casts it. An instance holds only view
 * references, and they cannot be reassigned after construction.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class DialogDanmakuStyleSettingsBinding implements ViewBinding {
  /**
   * Layout root handed out by getRoot; it is the same view object that was passed to bind, cast to
   * FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnGenerate;

  @NonNull
  public final Button btnUse;

  /**
   * The six color_* entries are typed only as View, so callers get plain View methods on them and
   * nothing widget-specific.
   */
  @NonNull
  public final View colorCoral;

  @NonNull
  public final View colorGreen;

  @NonNull
  public final View colorPurple;

  @NonNull
  public final View colorTeal;

  @NonNull
  public final View colorWhite;

  @NonNull
  public final View colorYellow;

  @NonNull
  public final EditText etAiPrompt;

  @NonNull
  public final EditText etAiResult;

  /**
   * Each of these five sliders has a TextView field below with the same stem (Alpha, FontSize,
   * Position, Speed, TrackCount); nothing in this class ties a slider's progress to its label, so
   * callers must update the labels themselves.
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
  public final TextView tvAlphaValue;

  @NonNull
  public final TextView tvFontSizeValue;

  @NonNull
  public final TextView tvPositionValue;

  @NonNull
  public final TextView tvSpeedValue;

  @NonNull
  public final TextView tvTrackCountValue;

  /**
   * Private, so instances come only from bind, which passes a non-null reference for every
   * argument; each reference is stored as given.
   */
  private DialogDanmakuStyleSettingsBinding(@NonNull FrameLayout rootView, @NonNull Button btnCancel,
      @NonNull Button btnGenerate, @NonNull Button btnUse, @NonNull View colorCoral,
      @NonNull View colorGreen, @NonNull View colorPurple, @NonNull View colorTeal,
      @NonNull View colorWhite, @NonNull View colorYellow, @NonNull EditText etAiPrompt,
      @NonNull EditText etAiResult, @NonNull SeekBar seekbarAlpha, @NonNull SeekBar seekbarFontSize,
      @NonNull SeekBar seekbarPosition, @NonNull SeekBar seekbarSpeed,
      @NonNull SeekBar seekbarTrackCount, @NonNull TextView tvAlphaValue,
      @NonNull TextView tvFontSizeValue, @NonNull TextView tvPositionValue,
      @NonNull TextView tvSpeedValue, @NonNull TextView tvTrackCountValue) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnGenerate = btnGenerate;
    this.btnUse = btnUse;
    this.colorCoral = colorCoral;
    this.colorGreen = colorGreen;
    this.colorPurple = colorPurple;
    this.colorTeal = colorTeal;
    this.colorWhite = colorWhite;
    this.colorYellow = colorYellow;
    this.etAiPrompt = etAiPrompt;
    this.etAiResult = etAiResult;
    this.seekbarAlpha = seekbarAlpha;
    this.seekbarFontSize = seekbarFontSize;
    this.seekbarPosition = seekbarPosition;
    this.seekbarSpeed = seekbarSpeed;
    this.seekbarTrackCount = seekbarTrackCount;
    this.tvAlphaValue = tvAlphaValue;
    this.tvFontSizeValue = tvFontSizeValue;
    this.tvPositionValue = tvPositionValue;
    this.tvSpeedValue = tvSpeedValue;
    this.tvTrackCountValue = tvTrackCountValue;
  }

  /**
   * Returns the same FrameLayout on every call, which is the view that inflate or bind received as
   * the layout root.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Has no parent, so the root's layout_* attributes from the XML are not resolved against any
   * container until the caller adds the root somewhere.
   */
  @NonNull
  public static DialogDanmakuStyleSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDanmakuStyleSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate returning the layout root; with true it would return parent
    // instead, and bind would then search and cast the wrong view.
    View root = inflater.inflate(R.layout.dialog_danmaku_style_settings, parent, false);
    if (attachToParent) {
      // Attaching after inflation still lets parent supply layout params during inflate; parent
      // must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup searches rootView's descendants for one id. The first null result breaks out of
   * the labelled block while id still holds that view's id. For example, if btn_cancel and
   * btn_generate resolve but btn_use does not, id equals R.id.btn_use when the block ends, and the
   * exception names that entry even if later ids are also absent.
   */
  @NonNull
  public static DialogDanmakuStyleSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is reassigned before every lookup so that, after any break, it names exactly the view
    // that failed and not an earlier one.
    missingId: {
      id = R.id.btn_cancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_generate;
      Button btnGenerate = ViewBindings.findChildViewById(rootView, id);
      if (btnGenerate == null) {
        break missingId;
      }

      id = R.id.btn_use;
      Button btnUse = ViewBindings.findChildViewById(rootView, id);
      if (btnUse == null) {
        break missingId;
      }

      id = R.id.color_coral;
      View colorCoral = ViewBindings.findChildViewById(rootView, id);
      if (colorCoral == null) {
        break missingId;
      }

      id = R.id.color_green;
      View colorGreen = ViewBindings.findChildViewById(rootView, id);
      if (colorGreen == null) {
        break missingId;
      }

      id = R.id.color_purple;
      View colorPurple = ViewBindings.findChildViewById(rootView, id);
      if (colorPurple == null) {
        break missingId;
      }

      id = R.id.color_teal;
      View colorTeal = ViewBindings.findChildViewById(rootView, id);
      if (colorTeal == null) {
        break missingId;
      }

      id = R.id.color_white;
      View colorWhite = ViewBindings.findChildViewById(rootView, id);
      if (colorWhite == null) {
        break missingId;
      }

      id = R.id.color_yellow;
      View colorYellow = ViewBindings.findChildViewById(rootView, id);
      if (colorYellow == null) {
        break missingId;
      }

      id = R.id.et_ai_prompt;
      EditText etAiPrompt = ViewBindings.findChildViewById(rootView, id);
      if (etAiPrompt == null) {
        break missingId;
      }

      id = R.id.et_ai_result;
      EditText etAiResult = ViewBindings.findChildViewById(rootView, id);
      if (etAiResult == null) {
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

      id = R.id.tv_alpha_value;
      TextView tvAlphaValue = ViewBindings.findChildViewById(rootView, id);
      if (tvAlphaValue == null) {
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

      id = R.id.tv_track_count_value;
      TextView tvTrackCountValue = ViewBindings.findChildViewById(rootView, id);
      if (tvTrackCountValue == null) {
        break missingId;
      }

      // This line is reached only after all twenty-one lookups succeed. The cast throws
      // ClassCastException if rootView is not a FrameLayout, even though every child was found.
      return new DialogDanmakuStyleSettingsBinding((FrameLayout) rootView, btnCancel, btnGenerate,
          btnUse, colorCoral, colorGreen, colorPurple, colorTeal, colorWhite, colorYellow,
          etAiPrompt, etAiResult, seekbarAlpha, seekbarFontSize, seekbarPosition, seekbarSpeed,
          seekbarTrackCount, tvAlphaValue, tvFontSizeValue, tvPositionValue, tvSpeedValue,
          tvTrackCountValue);
    }
    // getResourceName turns the numeric id into a readable package:type/entry name for the
    // message; it throws Resources.NotFoundException if the id is unknown to rootView's resources.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning means a caller never receives a binding with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
