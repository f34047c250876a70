/*
 * Binds the activity_gift_box_clone layout, whose root is a ConstraintLayout, so getRoot and the
 * final cast in bind use that type instead of FrameLayout. Its thirteen children include
 * FrameLayouts named for the gift box body, lid and container, two plain Views named glow and
 * mask, a ParticleView, an avatar ImageView, a LinearLayout under btn_confirm and three TextViews.
 * inflate builds the tree, and bind resolves the children in a fixed order, returning an instance
 * only if every one is found and otherwise throwing with the first missing ID.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;
import com.example.danmaku.app.ui.danmaku.ParticleView;

public final class ActivityGiftBoxCloneBinding implements ViewBinding {
  /**
   * Returned by getRoot typed as ConstraintLayout; bind's cast fails with ClassCastException if
   * the layout root is any other type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView bow;

  /**
   * A LinearLayout, not a Button; the lookup casts to LinearLayout, so a Button under btn_confirm
   * would throw ClassCastException.
   */
  @NonNull
  public final LinearLayout btnConfirm;

  @NonNull
  public final FrameLayout giftBoxBody;

  @NonNull
  public final FrameLayout giftBoxContainer;

  @NonNull
  public final LinearLayout giftContent;

  @NonNull
  public final FrameLayout giftLid;

  /**
   * Plain View, as is maskLayer, so any view type under glow_view passes the lookup.
   */
  @NonNull
  public final View glowView;

  @NonNull
  public final ImageView ivCloneAvatar;

  @NonNull
  public final View maskLayer;

  /**
   * Typed as the app's own ParticleView, so the layout must declare that class under this ID or
   * the lookup's cast fails.
   */
  @NonNull
  public final ParticleView particleView;

  @NonNull
  public final TextView tvCloneIntro;

  @NonNull
  public final TextView tvCloneName;

  @NonNull
  public final TextView tvHint;

  private ActivityGiftBoxCloneBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView bow,
      @NonNull LinearLayout btnConfirm, @NonNull FrameLayout giftBoxBody,
      @NonNull FrameLayout giftBoxContainer, @NonNull LinearLayout giftContent,
      @NonNull FrameLayout giftLid, @NonNull View glowView, @NonNull ImageView ivCloneAvatar,
      @NonNull View maskLayer, @NonNull ParticleView particleView, @NonNull TextView tvCloneIntro,
      @NonNull TextView tvCloneName, @NonNull TextView tvHint) {
    this.rootView = rootView;
    this.bow = bow;
    this.btnConfirm = btnConfirm;
    this.giftBoxBody = giftBoxBody;
    this.giftBoxContainer = giftBoxContainer;
    this.giftContent = giftContent;
    this.giftLid = giftLid;
    this.glowView = glowView;
    this.ivCloneAvatar = ivCloneAvatar;
    this.maskLayer = maskLayer;
    this.particleView = particleView;
    this.tvCloneIntro = tvCloneIntro;
    this.tvCloneName = tvCloneName;
    this.tvHint = tvHint;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGiftBoxCloneBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attachment, so the root element's layout_ attributes produce no
    // LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGiftBoxCloneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value the inflated root rather than the parent; a true
    // attachToParent then needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.activity_gift_box_clone, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGiftBoxCloneBinding bind(@NonNull View rootView) {
    // Each lookup keeps its ID so the first missing view can be reported after the block.
    int id;
    // If bow and tv_hint are both absent, bow is reported, since it is looked up first and the
    // block exits at the first null.
    missingId: {
      id = R.id.bow;
      ImageView bow = ViewBindings.findChildViewById(rootView, id);
      if (bow == null) {
        break missingId;
      }

      id = R.id.btn_confirm;
      LinearLayout btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.gift_box_body;
      FrameLayout giftBoxBody = ViewBindings.findChildViewById(rootView, id);
      if (giftBoxBody == null) {
        break missingId;
      }

      id = R.id.gift_box_container;
      FrameLayout giftBoxContainer = ViewBindings.findChildViewById(rootView, id);
      if (giftBoxContainer == null) {
        break missingId;
      }

      id = R.id.gift_content;
      LinearLayout giftContent = ViewBindings.findChildViewById(rootView, id);
      if (giftContent == null) {
        break missingId;
      }

      id = R.id.gift_lid;
      FrameLayout giftLid = ViewBindings.findChildViewById(rootView, id);
      if (giftLid == null) {
        break missingId;
      }

      id = R.id.glow_view;
      View glowView = ViewBindings.findChildViewById(rootView, id);
      if (glowView == null) {
        break missingId;
      }

      id = R.id.iv_clone_avatar;
      ImageView ivCloneAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivCloneAvatar == null) {
        break missingId;
      }

      id = R.id.mask_layer;
      View maskLayer = ViewBindings.findChildViewById(rootView, id);
      if (maskLayer == null) {
        break missingId;
      }

      // This ID is camelCase, unlike the snake_case IDs around it, so a rename in the layout must
      // keep matching R.id.particleView exactly.
      id = R.id.particleView;
      ParticleView particleView = ViewBindings.findChildViewById(rootView, id);
      if (particleView == null) {
        break missingId;
      }

      id = R.id.tv_clone_intro;
      TextView tvCloneIntro = ViewBindings.findChildViewById(rootView, id);
      if (tvCloneIntro == null) {
        break missingId;
      }

      id = R.id.tv_clone_name;
      TextView tvCloneName = ViewBindings.findChildViewById(rootView, id);
      if (tvCloneName == null) {
        break missingId;
      }

      id = R.id.tv_hint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups returned non-null.
      return new ActivityGiftBoxCloneBinding((ConstraintLayout) rootView, bow, btnConfirm,
          giftBoxBody, giftBoxContainer, giftContent, giftLid, glowView, ivCloneAvatar, maskLayer,
          particleView, tvCloneIntro, tvCloneName, tvHint);
    }
    // getResourceName gives the package:type/entry name of the ID that broke out, making the
    // exception message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
