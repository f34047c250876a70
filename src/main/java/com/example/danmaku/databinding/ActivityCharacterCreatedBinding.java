/*
 * Wraps the activity_character_created layout. inflate builds the view tree from that resource,
 * and bind looks up eight required child views by id and stores them, along with the root, in
 * final fields. Callers then reach each view through a field instead of repeated lookups, and
 * getRoot returns the top of the tree for whoever displays it. bind fails fast with a
 * NullPointerException naming the first id it cannot find, so an instance exists only when every
 * view is present.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class ActivityCharacterCreatedBinding implements ViewBinding {
  /**
   * Top view of the inflated tree. bind casts whatever root it receives to FrameLayout, so the
   * layout's outermost element must be one.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnAddCharacter;

  @NonNull
  public final FrameLayout contentArea;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final SwitchCompat switchCharacter;

  @NonNull
  public final TextView tvCharacterName;

  @NonNull
  public final TextView tvCharacterType;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvTitle;

  private ActivityCharacterCreatedBinding(@NonNull FrameLayout rootView,
      @NonNull Button btnAddCharacter, @NonNull FrameLayout contentArea, @NonNull ImageView ivBack,
      @NonNull SwitchCompat switchCharacter, @NonNull TextView tvCharacterName,
      @NonNull TextView tvCharacterType, @NonNull TextView tvDescription,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnAddCharacter = btnAddCharacter;
    this.contentArea = contentArea;
    this.ivBack = ivBack;
    this.switchCharacter = switchCharacter;
    this.tvCharacterName = tvCharacterName;
    this.tvCharacterType = tvCharacterType;
    this.tvDescription = tvDescription;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCharacterCreatedBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes are not resolved against any container,
    // and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCharacterCreatedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when attaching, so the parent only supplies layout params
    // here. The explicit addView below does the attaching, and it needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_character_created, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCharacterCreatedBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before searching, so a break leaves id holding the first missing
    // view. For example, if iv_back is absent, the block stops at the third lookup and the message
    // names iv_back even when later views are missing too.
    missingId: {
      id = R.id.btn_add_character;
      Button btnAddCharacter = ViewBindings.findChildViewById(rootView, id);
      if (btnAddCharacter == null) {
        break missingId;
      }

      id = R.id.content_area;
      FrameLayout contentArea = ViewBindings.findChildViewById(rootView, id);
      if (contentArea == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.switch_character;
      SwitchCompat switchCharacter = ViewBindings.findChildViewById(rootView, id);
      if (switchCharacter == null) {
        break missingId;
      }

      id = R.id.tv_character_name;
      TextView tvCharacterName = ViewBindings.findChildViewById(rootView, id);
      if (tvCharacterName == null) {
        break missingId;
      }

      id = R.id.tv_character_type;
      TextView tvCharacterType = ViewBindings.findChildViewById(rootView, id);
      if (tvCharacterType == null) {
        break missingId;
      }

      id = R.id.tv_description;
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new ActivityCharacterCreatedBinding((FrameLayout) rootView, btnAddCharacter,
          contentArea, ivBack, switchCharacter, tvCharacterName, tvCharacterType, tvDescription,
          tvTitle);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the error is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
