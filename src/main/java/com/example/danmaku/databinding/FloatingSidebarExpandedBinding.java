/*
 * Binds the floating_sidebar_expanded layout: a LinearLayout root with twenty-one required
 * children, typed as CardViews, ImageViews, TextViews, LinearLayouts, one EditText and one plain
 * View. Both inflate overloads inflate the layout without attaching it during inflation,
 * optionally add it to the parent, then call bind. bind resolves each child by its snake_case id
 * in a fixed order and builds the binding only if every child exists; the first absent id becomes
 * the exception message. The camelCase fields map one-to-one to those ids, for example
 * R.id.balance_card to balanceCard, which matters when renaming ids in the layout.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class FloatingSidebarExpandedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView balanceCard;

  @NonNull
  public final ImageView balanceIcon;

  @NonNull
  public final TextView balanceText;

  @NonNull
  public final ImageView characterAvatar;

  @NonNull
  public final CardView characterGroupCard;

  @NonNull
  public final TextView characterGroupText;

  @NonNull
  public final CardView danmakuSettingsCard;

  @NonNull
  public final TextView danmakuSettingsText;

  @NonNull
  public final CardView danmakuSwitchCard;

  @NonNull
  public final TextView danmakuSwitchStatus;

  @NonNull
  public final TextView danmakuSwitchText;

  /**
   * frame95 and frame96 take their names directly from the ids frame_95 and frame_96.
   */
  @NonNull
  public final LinearLayout frame95;

  @NonNull
  public final LinearLayout frame96;

  /**
   * inputText is the only EditText in the binding, so any typed input is read from this field.
   */
  @NonNull
  public final EditText inputText;

  @NonNull
  public final LinearLayout microphone;

  @NonNull
  public final ImageView microphoneIcon;

  @NonNull
  public final ImageView rechargeButton;

  /**
   * sendButton, microphone and settings are typed as LinearLayout, not as button classes, so click
   * listeners attach to these containers.
   */
  @NonNull
  public final LinearLayout sendButton;

  @NonNull
  public final ImageView sendButtonIcon;

  @NonNull
  public final LinearLayout settings;

  @NonNull
  public final View topLine;

  /**
   * Every argument is already checked for null by bind, which is the only caller of this private
   * constructor.
   */
  private FloatingSidebarExpandedBinding(@NonNull LinearLayout rootView,
      @NonNull CardView balanceCard, @NonNull ImageView balanceIcon, @NonNull TextView balanceText,
      @NonNull ImageView characterAvatar, @NonNull CardView characterGroupCard,
      @NonNull TextView characterGroupText, @NonNull CardView danmakuSettingsCard,
      @NonNull TextView danmakuSettingsText, @NonNull CardView danmakuSwitchCard,
      @NonNull TextView danmakuSwitchStatus, @NonNull TextView danmakuSwitchText,
      @NonNull LinearLayout frame95, @NonNull LinearLayout frame96, @NonNull EditText inputText,
      @NonNull LinearLayout microphone, @NonNull ImageView microphoneIcon,
      @NonNull ImageView rechargeButton, @NonNull LinearLayout sendButton,
      @NonNull ImageView sendButtonIcon, @NonNull LinearLayout settings, @NonNull View topLine) {
    this.rootView = rootView;
    this.balanceCard = balanceCard;
    this.balanceIcon = balanceIcon;
    this.balanceText = balanceText;
    this.characterAvatar = characterAvatar;
    this.characterGroupCard = characterGroupCard;
    this.characterGroupText = characterGroupText;
    this.danmakuSettingsCard = danmakuSettingsCard;
    this.danmakuSettingsText = danmakuSettingsText;
    this.danmakuSwitchCard = danmakuSwitchCard;
    this.danmakuSwitchStatus = danmakuSwitchStatus;
    this.danmakuSwitchText = danmakuSwitchText;
    this.frame95 = frame95;
    this.frame96 = frame96;
    this.inputText = inputText;
    this.microphone = microphone;
    this.microphoneIcon = microphoneIcon;
    this.rechargeButton = rechargeButton;
    this.sendButton = sendButton;
    this.sendButtonIcon = sendButtonIcon;
    this.settings = settings;
    this.topLine = topLine;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FloatingSidebarExpandedBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the root gets no parent layout params and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FloatingSidebarExpandedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the sidebar's LinearLayout root, not the
    // parent, for bind. When attachToParent is true, a null parent throws on addView.
    View root = inflater.inflate(R.layout.floating_sidebar_expanded, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FloatingSidebarExpandedBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // The ids are checked in alphabetical order, from balance_card to top_line. If microphone_icon
    // is missing, the fifteen lookups before it succeed, id is left at R.id.microphone_icon, and
    // only that id is reported, even if later ids are also missing.
    missingId: {
      id = R.id.balance_card;
      // A miss returns null and triggers the break. A view of the wrong class throws
      // ClassCastException at this assignment instead.
      CardView balanceCard = ViewBindings.findChildViewById(rootView, id);
      if (balanceCard == null) {
        break missingId;
      }

      id = R.id.balance_icon;
      ImageView balanceIcon = ViewBindings.findChildViewById(rootView, id);
      if (balanceIcon == null) {
        break missingId;
      }

      id = R.id.balance_text;
      TextView balanceText = ViewBindings.findChildViewById(rootView, id);
      if (balanceText == null) {
        break missingId;
      }

      id = R.id.character_avatar;
      ImageView characterAvatar = ViewBindings.findChildViewById(rootView, id);
      if (characterAvatar == null) {
        break missingId;
      }

      id = R.id.character_group_card;
      CardView characterGroupCard = ViewBindings.findChildViewById(rootView, id);
      if (characterGroupCard == null) {
        break missingId;
      }

      id = R.id.character_group_text;
      TextView characterGroupText = ViewBindings.findChildViewById(rootView, id);
      if (characterGroupText == null) {
        break missingId;
      }

      id = R.id.danmaku_settings_card;
      CardView danmakuSettingsCard = ViewBindings.findChildViewById(rootView, id);
      if (danmakuSettingsCard == null) {
        break missingId;
      }

      id = R.id.danmaku_settings_text;
      TextView danmakuSettingsText = ViewBindings.findChildViewById(rootView, id);
      if (danmakuSettingsText == null) {
        break missingId;
      }

      id = R.id.danmaku_switch_card;
      CardView danmakuSwitchCard = ViewBindings.findChildViewById(rootView, id);
      if (danmakuSwitchCard == null) {
        break missingId;
      }

      id = R.id.danmaku_switch_status;
      TextView danmakuSwitchStatus = ViewBindings.findChildViewById(rootView, id);
      if (danmakuSwitchStatus == null) {
        break missingId;
      }

      id = R.id.danmaku_switch_text;
      TextView danmakuSwitchText = ViewBindings.findChildViewById(rootView, id);
      if (danmakuSwitchText == null) {
        break missingId;
      }

      id = R.id.frame_95;
      LinearLayout frame95 = ViewBindings.findChildViewById(rootView, id);
      if (frame95 == null) {
        break missingId;
      }

      id = R.id.frame_96;
      LinearLayout frame96 = ViewBindings.findChildViewById(rootView, id);
      if (frame96 == null) {
        break missingId;
      }

      id = R.id.input_text;
      EditText inputText = ViewBindings.findChildViewById(rootView, id);
      if (inputText == null) {
        break missingId;
      }

      id = R.id.microphone;
      LinearLayout microphone = ViewBindings.findChildViewById(rootView, id);
      if (microphone == null) {
        break missingId;
      }

      id = R.id.microphone_icon;
      ImageView microphoneIcon = ViewBindings.findChildViewById(rootView, id);
      if (microphoneIcon == null) {
        break missingId;
      }

      id = R.id.recharge_button;
      ImageView rechargeButton = ViewBindings.findChildViewById(rootView, id);
      if (rechargeButton == null) {
        break missingId;
      }

      id = R.id.send_button;
      LinearLayout sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.send_button_icon;
      ImageView sendButtonIcon = ViewBindings.findChildViewById(rootView, id);
      if (sendButtonIcon == null) {
        break missingId;
      }

      id = R.id.settings;
      LinearLayout settings = ViewBindings.findChildViewById(rootView, id);
      if (settings == null) {
        break missingId;
      }

      // top_line is checked last, so a missing top line is found only after the twenty earlier
      // lookups have succeeded.
      id = R.id.top_line;
      View topLine = ViewBindings.findChildViewById(rootView, id);
      if (topLine == null) {
        break missingId;
      }

      // The root cast to LinearLayout runs only after every child is found; a different root type
      // throws ClassCastException here.
      return new FloatingSidebarExpandedBinding((LinearLayout) rootView, balanceCard, balanceIcon,
          balanceText, characterAvatar, characterGroupCard, characterGroupText, danmakuSettingsCard,
          danmakuSettingsText, danmakuSwitchCard, danmakuSwitchStatus, danmakuSwitchText, frame95,
          frame96, inputText, microphone, microphoneIcon, rechargeButton, sendButton,
          sendButtonIcon, settings, topLine);
    }
    // Reached only through a break, so id is the first id that failed. getResourceName turns it
    // into a readable package:type/entry name. This String shares its name with the label, which
    // Java allows.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
