/*
 * Binds the activity_ai_danmaku layout: inflation goes through inflate, and bind then resolves
 * five child views by id and exposes them as non-null fields. If any of the five is absent, bind
 * throws instead of returning a partly filled binding. The root itself is a FrameLayout reachable
 * through getRoot, separate from the ConstraintLayout child held in container.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class ActivityAiDanmakuBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnGenerateAi;

  /**
   * This is a ConstraintLayout child of the root, found by R.id.container. It is not the root
   * view.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final EditText etAiCharacter;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final TextView tvTitle;

  /**
   * The constructor is private, so only bind creates instances, and it does so only after all five
   * views were found.
   */
  private ActivityAiDanmakuBinding(@NonNull FrameLayout rootView, @NonNull Button btnGenerateAi,
      @NonNull ConstraintLayout container, @NonNull EditText etAiCharacter,
      @NonNull ImageView ivBack, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnGenerateAi = btnGenerateAi;
    this.container = container;
    this.etAiCharacter = etAiCharacter;
    this.ivBack = ivBack;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAiDanmakuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAiDanmakuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching. The parent is used only for layout
    // parameters, and the attach step follows.
    View root = inflater.inflate(R.layout.activity_ai_danmaku, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAiDanmakuBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id keeps the last looked-up id, so a break reports the first of the five views, in this
    // order, that was not found.
    missingId: {
      id = R.id.btn_generate_ai;
      Button btnGenerateAi = ViewBindings.findChildViewById(rootView, id);
      if (btnGenerateAi == null) {
        break missingId;
      }

      id = R.id.container;
      ConstraintLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.et_ai_character;
      EditText etAiCharacter = ViewBindings.findChildViewById(rootView, id);
      if (etAiCharacter == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Only reached when all five lookups succeeded. The cast requires the root to be a
      // FrameLayout.
      return new ActivityAiDanmakuBinding((FrameLayout) rootView, btnGenerateAi, container,
          etAiCharacter, ivBack, tvTitle);
    }
    // Converts the failing id into its full resource name, such as
    // com.example.danmaku:id/et_ai_character, for the error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
