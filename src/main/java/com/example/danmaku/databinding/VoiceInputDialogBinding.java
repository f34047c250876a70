/*
 * Binds the voice_input_dialog layout, exposing its speaking_state_group LinearLayout and the
 * wave_799 ImageView beneath a RelativeLayout root. The inflater is never allowed to attach the
 * view; attachment, when requested, happens after inflating. bind then requires both children
 * before constructing the holder, whose fields stay fixed afterwards.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class VoiceInputDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout speakingStateGroup;

  @NonNull
  public final ImageView wave799;

  private VoiceInputDialogBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout speakingStateGroup, @NonNull ImageView wave799) {
    this.rootView = rootView;
    this.speakingStateGroup = speakingStateGroup;
    this.wave799 = wave799;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VoiceInputDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent nothing is attached, so the caller must add getRoot() to a view hierarchy
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VoiceInputDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.voice_input_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VoiceInputDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.speaking_state_group;
      LinearLayout speakingStateGroup = ViewBindings.findChildViewById(rootView, id);
      if (speakingStateGroup == null) {
        break missingId;
      }

      // Reached only after speaking_state_group was found; id is overwritten so that a missing
      // wave_799 is the ID reported.
      id = R.id.wave_799;
      ImageView wave799 = ViewBindings.findChildViewById(rootView, id);
      if (wave799 == null) {
        break missingId;
      }

      // Casting rootView assumes bind received the layout's RelativeLayout root, as inflate
      // supplies; passing any other view type throws ClassCastException here.
      return new VoiceInputDialogBinding((RelativeLayout) rootView, speakingStateGroup, wave799);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
