/*
 * Binds the activity_character_square layout, whose root is a ConstraintLayout, to typed
 * references for its eleven required child views. Both inflate overloads end in bind, which checks
 * the views one at a time in a fixed order. It either returns a fully populated binding or throws,
 * naming the first missing id. Every field is final and set once in the private constructor, so
 * callers can use them without null checks for the binding's lifetime.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class ActivityCharacterSquareBinding implements ViewBinding {
  /**
   * Holds the view passed to bind, cast to ConstraintLayout. A root of any other type makes bind
   * throw ClassCastException, and only after all eleven lookups have succeeded.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout cardGenerate;

  @NonNull
  public final LinearLayout cardManage;

  @NonNull
  public final ImageView ivSearch;

  @NonNull
  public final RecyclerView rvCharacters;

  @NonNull
  public final LinearLayout tagContainer;

  @NonNull
  public final TextView tagDemonSlayer;

  @NonNull
  public final TextView tagDiscover;

  @NonNull
  public final TextView tagFavorite;

  @NonNull
  public final TextView tagNaruto;

  @NonNull
  public final TextView tagRe;

  @NonNull
  public final LinearLayout topBar;

  private ActivityCharacterSquareBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout cardGenerate, @NonNull LinearLayout cardManage,
      @NonNull ImageView ivSearch, @NonNull RecyclerView rvCharacters,
      @NonNull LinearLayout tagContainer, @NonNull TextView tagDemonSlayer,
      @NonNull TextView tagDiscover, @NonNull TextView tagFavorite, @NonNull TextView tagNaruto,
      @NonNull TextView tagRe, @NonNull LinearLayout topBar) {
    this.rootView = rootView;
    this.cardGenerate = cardGenerate;
    this.cardManage = cardManage;
    this.ivSearch = ivSearch;
    this.rvCharacters = rvCharacters;
    this.tagContainer = tagContainer;
    this.tagDemonSlayer = tagDemonSlayer;
    this.tagDiscover = tagDiscover;
    this.tagFavorite = tagFavorite;
    this.tagNaruto = tagNaruto;
    this.tagRe = tagRe;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCharacterSquareBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a standalone tree with no parent to take layout params from and nothing attached; the
    // caller decides where getRoot goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCharacterSquareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument stays false so LayoutInflater does not attach. When attachToParent is
    // true, the root is added by addView instead, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.activity_character_square, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCharacterSquareBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup jump past the constructor call to the error path
    // below, with id still set to the view that was not found. Views are checked in declaration
    // order, so if both tag_naruto and top_bar are absent, the message reports tag_naruto.
    missingId: {
      id = R.id.card_generate;
      LinearLayout cardGenerate = ViewBindings.findChildViewById(rootView, id);
      if (cardGenerate == null) {
        break missingId;
      }

      id = R.id.card_manage;
      LinearLayout cardManage = ViewBindings.findChildViewById(rootView, id);
      if (cardManage == null) {
        break missingId;
      }

      id = R.id.iv_search;
      ImageView ivSearch = ViewBindings.findChildViewById(rootView, id);
      if (ivSearch == null) {
        break missingId;
      }

      id = R.id.rv_characters;
      // bind only finds this list view; it does not set an adapter or layout manager on it.
      RecyclerView rvCharacters = ViewBindings.findChildViewById(rootView, id);
      if (rvCharacters == null) {
        break missingId;
      }

      id = R.id.tag_container;
      LinearLayout tagContainer = ViewBindings.findChildViewById(rootView, id);
      if (tagContainer == null) {
        break missingId;
      }

      id = R.id.tag_demon_slayer;
      TextView tagDemonSlayer = ViewBindings.findChildViewById(rootView, id);
      if (tagDemonSlayer == null) {
        break missingId;
      }

      id = R.id.tag_discover;
      TextView tagDiscover = ViewBindings.findChildViewById(rootView, id);
      if (tagDiscover == null) {
        break missingId;
      }

      id = R.id.tag_favorite;
      TextView tagFavorite = ViewBindings.findChildViewById(rootView, id);
      if (tagFavorite == null) {
        break missingId;
      }

      id = R.id.tag_naruto;
      TextView tagNaruto = ViewBindings.findChildViewById(rootView, id);
      if (tagNaruto == null) {
        break missingId;
      }

      id = R.id.tag_re;
      TextView tagRe = ViewBindings.findChildViewById(rootView, id);
      if (tagRe == null) {
        break missingId;
      }

      id = R.id.top_bar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // Reached only when all eleven lookups returned non-null views.
      return new ActivityCharacterSquareBinding((ConstraintLayout) rootView, cardGenerate,
          cardManage, ivSearch, rvCharacters, tagContainer, tagDemonSlayer, tagDiscover,
          tagFavorite, tagNaruto, tagRe, topBar);
    }
    // Turns the numeric id of the failed lookup into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
