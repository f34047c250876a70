/*
 * Wraps the dialog_character_edit layout, turning its 33 named views into final fields: an avatar
 * image and edit button, twelve colour swatches, three edit texts, three gender choices each built
 * from a container, an icon and a label, three count labels, and close and follow-system icons.
 * inflate builds the tree and passes it to bind, which runs 32 child lookups in a fixed order and
 * takes the background from the root itself. A binding exists only when every lookup succeeds; the
 * first missing id aborts the whole bind with an exception naming it. The fields are fixed once
 * built.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

/**
 * Instances come only from bind, directly or through inflate, because the constructor is private;
 * that keeps every field checked for null before construction.
 */
public final class DialogCharacterEditBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnEditAvatar;

  /**
   * colorBlack through colorYellow are twelve separate ImageViews; the binding keeps no array or
   * list of them, so code that treats them as a group must name each field.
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

  /**
   * Refers to the same object as rootView, so changes made through either reference affect the one
   * root view.
   */
  @NonNull
  public final FrameLayout dialogBackground;

  /**
   * The three EditText fields hold the views only; reading or limiting their text is left to the
   * code that uses the binding.
   */
  @NonNull
  public final EditText etBasicIntro;

  @NonNull
  public final EditText etCharacterName;

  @NonNull
  public final EditText etCharacterSetting;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final ImageView ivFollowSystemColor;

  /**
   * The female, male and other sets are independent fields; nothing here links an icon to its
   * container or label, or records which choice is selected.
   */
  @NonNull
  public final ImageView ivGenderFemale;

  @NonNull
  public final ImageView ivGenderMale;

  @NonNull
  public final ImageView ivGenderOther;

  @NonNull
  public final LinearLayout llCustomDanmakuColor;

  @NonNull
  public final LinearLayout llGenderFemale;

  @NonNull
  public final LinearLayout llGenderMale;

  @NonNull
  public final LinearLayout llGenderOther;

  @NonNull
  public final TextView tvGenderFemale;

  @NonNull
  public final TextView tvGenderMale;

  @NonNull
  public final TextView tvGenderOther;

  /**
   * These count labels hold no value on their own; any text they show is set by the binding's
   * users.
   */
  @NonNull
  public final TextView tvIntroCount;

  @NonNull
  public final TextView tvNameCount;

  @NonNull
  public final TextView tvSettingCount;

  /**
   * Arguments are positional and many share the type ImageView or TextView, so a reordered call
   * still compiles but wires views to the wrong fields; the order must match the parameter list.
   */
  private DialogCharacterEditBinding(@NonNull FrameLayout rootView, @NonNull TextView btnEditAvatar,
      @NonNull ImageView colorBlack, @NonNull ImageView colorBlue,
      @NonNull ImageView colorBrightPurple, @NonNull ImageView colorDarkPurple,
      @NonNull ImageView colorLightBlue, @NonNull ImageView colorMagenta, @NonNull ImageView colorMint,
      @NonNull ImageView colorOrange, @NonNull ImageView colorRed, @NonNull ImageView colorTeal,
      @NonNull ImageView colorWhite, @NonNull ImageView colorYellow,
      @NonNull FrameLayout dialogBackground, @NonNull EditText etBasicIntro,
      @NonNull EditText etCharacterName, @NonNull EditText etCharacterSetting,
      @NonNull ImageView ivAvatar, @NonNull ImageView ivClose,
      @NonNull ImageView ivFollowSystemColor, @NonNull ImageView ivGenderFemale,
      @NonNull ImageView ivGenderMale, @NonNull ImageView ivGenderOther,
      @NonNull LinearLayout llCustomDanmakuColor, @NonNull LinearLayout llGenderFemale,
      @NonNull LinearLayout llGenderMale, @NonNull LinearLayout llGenderOther,
      @NonNull TextView tvGenderFemale, @NonNull TextView tvGenderMale,
      @NonNull TextView tvGenderOther, @NonNull TextView tvIntroCount,
      @NonNull TextView tvNameCount, @NonNull TextView tvSettingCount) {
    this.rootView = rootView;
    this.btnEditAvatar = btnEditAvatar;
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
    this.dialogBackground = dialogBackground;
    this.etBasicIntro = etBasicIntro;
    this.etCharacterName = etCharacterName;
    this.etCharacterSetting = etCharacterSetting;
    this.ivAvatar = ivAvatar;
    this.ivClose = ivClose;
    this.ivFollowSystemColor = ivFollowSystemColor;
    this.ivGenderFemale = ivGenderFemale;
    this.ivGenderMale = ivGenderMale;
    this.ivGenderOther = ivGenderOther;
    this.llCustomDanmakuColor = llCustomDanmakuColor;
    this.llGenderFemale = llGenderFemale;
    this.llGenderMale = llGenderMale;
    this.llGenderOther = llGenderOther;
    this.tvGenderFemale = tvGenderFemale;
    this.tvGenderMale = tvGenderMale;
    this.tvGenderOther = tvGenderOther;
    this.tvIntroCount = tvIntroCount;
    this.tvNameCount = tvNameCount;
    this.tvSettingCount = tvSettingCount;
  }

  /**
   * Returns the FrameLayout that is also exposed as dialogBackground.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCharacterEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCharacterEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is created unattached so parent can provide layout parameters; attaching follows
    // only when asked, and asking with a null parent fails with a NullPointerException.
    View root = inflater.inflate(R.layout.dialog_character_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCharacterEditBinding bind(@NonNull View rootView) {
    // Declared outside the block so it survives the break and tells the failure path which lookup
    // came back null.
    int id;
    missingId: {
      id = R.id.btn_edit_avatar;
      TextView btnEditAvatar = ViewBindings.findChildViewById(rootView, id);
      if (btnEditAvatar == null) {
        break missingId;
      }

      // The twelve colour lookups run in field order; with colour_mint and colour_red both absent,
      // the search stops at colour_mint and only that name is reported.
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

      // The root is cast only after the thirteen lookups above, so a root that is not a
      // FrameLayout fails here with a ClassCastException unless one of those earlier ids is
      // already missing, in which case the missing-view error wins.
      FrameLayout dialogBackground = (FrameLayout) rootView;

      // Each lookup returns its view under the declared type, so a view of another type under this
      // id raises a ClassCastException instead of the missing-view error.
      id = R.id.et_basic_intro;
      EditText etBasicIntro = ViewBindings.findChildViewById(rootView, id);
      if (etBasicIntro == null) {
        break missingId;
      }

      id = R.id.et_character_name;
      EditText etCharacterName = ViewBindings.findChildViewById(rootView, id);
      if (etCharacterName == null) {
        break missingId;
      }

      id = R.id.et_character_setting;
      EditText etCharacterSetting = ViewBindings.findChildViewById(rootView, id);
      if (etCharacterSetting == null) {
        break missingId;
      }

      id = R.id.iv_avatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      // R.id.iv_close is an id shared with other layouts; the search covers only this root's
      // descendants, so a close icon in another dialog is never matched.
      id = R.id.iv_close;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.iv_follow_system_color;
      ImageView ivFollowSystemColor = ViewBindings.findChildViewById(rootView, id);
      if (ivFollowSystemColor == null) {
        break missingId;
      }

      id = R.id.iv_gender_female;
      ImageView ivGenderFemale = ViewBindings.findChildViewById(rootView, id);
      if (ivGenderFemale == null) {
        break missingId;
      }

      id = R.id.iv_gender_male;
      ImageView ivGenderMale = ViewBindings.findChildViewById(rootView, id);
      if (ivGenderMale == null) {
        break missingId;
      }

      id = R.id.iv_gender_other;
      ImageView ivGenderOther = ViewBindings.findChildViewById(rootView, id);
      if (ivGenderOther == null) {
        break missingId;
      }

      // The custom-colour container is looked up separately from the twelve swatches; the binding
      // does not record whether the swatches lie inside it.
      id = R.id.ll_custom_danmaku_color;
      LinearLayout llCustomDanmakuColor = ViewBindings.findChildViewById(rootView, id);
      if (llCustomDanmakuColor == null) {
        break missingId;
      }

      // The gender containers are looked up after their icons and before their labels, so a layout
      // missing both an icon and a label reports the icon.
      id = R.id.ll_gender_female;
      LinearLayout llGenderFemale = ViewBindings.findChildViewById(rootView, id);
      if (llGenderFemale == null) {
        break missingId;
      }

      id = R.id.ll_gender_male;
      LinearLayout llGenderMale = ViewBindings.findChildViewById(rootView, id);
      if (llGenderMale == null) {
        break missingId;
      }

      id = R.id.ll_gender_other;
      LinearLayout llGenderOther = ViewBindings.findChildViewById(rootView, id);
      if (llGenderOther == null) {
        break missingId;
      }

      id = R.id.tv_gender_female;
      TextView tvGenderFemale = ViewBindings.findChildViewById(rootView, id);
      if (tvGenderFemale == null) {
        break missingId;
      }

      id = R.id.tv_gender_male;
      TextView tvGenderMale = ViewBindings.findChildViewById(rootView, id);
      if (tvGenderMale == null) {
        break missingId;
      }

      id = R.id.tv_gender_other;
      TextView tvGenderOther = ViewBindings.findChildViewById(rootView, id);
      if (tvGenderOther == null) {
        break missingId;
      }

      // These are the last three lookups; reaching the return means all 32 found views are
      // non-null.
      id = R.id.tv_intro_count;
      TextView tvIntroCount = ViewBindings.findChildViewById(rootView, id);
      if (tvIntroCount == null) {
        break missingId;
      }

      id = R.id.tv_name_count;
      TextView tvNameCount = ViewBindings.findChildViewById(rootView, id);
      if (tvNameCount == null) {
        break missingId;
      }

      id = R.id.tv_setting_count;
      TextView tvSettingCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSettingCount == null) {
        break missingId;
      }

      // The root is cast again for the rootView argument; it is the same object passed as
      // dialogBackground.
      return new DialogCharacterEditBinding((FrameLayout) rootView, btnEditAvatar, colorBlack,
          colorBlue, colorBrightPurple, colorDarkPurple, colorLightBlue, colorMagenta, colorMint,
          colorOrange, colorRed, colorTeal, colorWhite, colorYellow, dialogBackground, etBasicIntro,
          etCharacterName, etCharacterSetting, ivAvatar, ivClose, ivFollowSystemColor,
          ivGenderFemale, ivGenderMale, ivGenderOther, llCustomDanmakuColor, llGenderFemale,
          llGenderMale, llGenderOther, tvGenderFemale, tvGenderMale, tvGenderOther, tvIntroCount,
          tvNameCount, tvSettingCount);
    }
    // Runs only after a break; id holds the first failing lookup, and getResourceName gives its
    // package-qualified name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
