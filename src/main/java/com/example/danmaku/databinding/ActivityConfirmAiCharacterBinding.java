/*
 * Holds typed references into the activity_confirm_ai_character layout: a FrameLayout root and
 * seven required child views. inflate produces the view tree and passes it to bind, which looks up
 * each view by id and constructs the binding only when all are found. Otherwise bind throws with
 * the missing id's name. getRoot returns the same root that bind received.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class ActivityConfirmAiCharacterBinding implements ViewBinding {
  /**
   * Set from the view given to bind; the cast in bind requires the layout's root element to be a
   * FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnConfirm;

  @NonNull
  public final FrameLayout contentArea;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final RecyclerView rvGeneratedCharacters;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvTitle;

  private ActivityConfirmAiCharacterBinding(@NonNull FrameLayout rootView,
      @NonNull Button btnCancel, @NonNull Button btnConfirm, @NonNull FrameLayout contentArea,
      @NonNull ImageView ivBack, @NonNull RecyclerView rvGeneratedCharacters,
      @NonNull TextView tvDescription, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.contentArea = contentArea;
    this.ivBack = ivBack;
    this.rvGeneratedCharacters = rvGeneratedCharacters;
    this.tvDescription = tvDescription;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityConfirmAiCharacterBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConfirmAiCharacterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the root's layout attributes be resolved for that container without
    // attaching it. Attaching happens through addView when requested, which then needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_confirm_ai_character, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityConfirmAiCharacterBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before every lookup so the error path knows which one failed. With
    // btn_confirm missing, the block breaks after the second lookup and the message names
    // btn_confirm.
    missingId: {
      id = R.id.btn_cancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_confirm;
      Button btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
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

      id = R.id.rv_generated_characters;
      RecyclerView rvGeneratedCharacters = ViewBindings.findChildViewById(rootView, id);
      if (rvGeneratedCharacters == null) {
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

      // Reached only when none of the seven lookups returned null, which is what allows the fields
      // to be NonNull.
      return new ActivityConfirmAiCharacterBinding((FrameLayout) rootView, btnCancel, btnConfirm,
          contentArea, ivBack, rvGeneratedCharacters, tvDescription, tvTitle);
    }
    // Converts the failing id to its resource entry name, of the form package:id/name, before
    // throwing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
