/*
 * Binds the fragment_character_square layout to typed fields: a ConstraintLayout root with seven
 * required children, namely three FrameLayouts, two ImageViews, one LinearLayout and one
 * RecyclerView. Both inflate overloads inflate the layout detached, optionally add it to the
 * parent, and pass the root to bind. bind resolves each child by id in a fixed order and either
 * returns a fully populated binding or throws an exception naming the first absent id. The binding
 * only holds references; nothing here configures the views, such as the RecyclerView's adapter.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class FragmentCharacterSquareBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout cardGenerate;

  @NonNull
  public final FrameLayout cardManage;

  @NonNull
  public final ImageView ivSearch;

  @NonNull
  public final ImageView ivTagArrow;

  /**
   * This field only holds the RecyclerView as found in the layout; this class sets no adapter or
   * layout manager on it.
   */
  @NonNull
  public final RecyclerView rvCharacters;

  @NonNull
  public final LinearLayout tagContainer;

  @NonNull
  public final FrameLayout topBar;

  private FragmentCharacterSquareBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout cardGenerate, @NonNull FrameLayout cardManage,
      @NonNull ImageView ivSearch, @NonNull ImageView ivTagArrow,
      @NonNull RecyclerView rvCharacters, @NonNull LinearLayout tagContainer,
      @NonNull FrameLayout topBar) {
    this.rootView = rootView;
    this.cardGenerate = cardGenerate;
    this.cardManage = cardManage;
    this.ivSearch = ivSearch;
    this.ivTagArrow = ivTagArrow;
    this.rvCharacters = rvCharacters;
    this.tagContainer = tagContainer;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCharacterSquareBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no parent layout params and is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCharacterSquareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns this fragment's ConstraintLayout root rather
    // than the parent; when attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.fragment_character_square, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCharacterSquareBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // The lookups follow alphabetical order of id. For example, if iv_search and top_bar are both
    // missing, card_generate and card_manage succeed, the search stops at iv_search, and only
    // iv_search is reported.
    missingId: {
      id = R.id.card_generate;
      // findChildViewById looks beneath the root and returns null on a miss. A view of the wrong
      // class throws ClassCastException at this assignment instead.
      FrameLayout cardGenerate = ViewBindings.findChildViewById(rootView, id);
      if (cardGenerate == null) {
        break missingId;
      }

      id = R.id.card_manage;
      FrameLayout cardManage = ViewBindings.findChildViewById(rootView, id);
      if (cardManage == null) {
        break missingId;
      }

      id = R.id.iv_search;
      ImageView ivSearch = ViewBindings.findChildViewById(rootView, id);
      if (ivSearch == null) {
        break missingId;
      }

      id = R.id.iv_tag_arrow;
      ImageView ivTagArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivTagArrow == null) {
        break missingId;
      }

      id = R.id.rv_characters;
      RecyclerView rvCharacters = ViewBindings.findChildViewById(rootView, id);
      if (rvCharacters == null) {
        break missingId;
      }

      id = R.id.tag_container;
      LinearLayout tagContainer = ViewBindings.findChildViewById(rootView, id);
      if (tagContainer == null) {
        break missingId;
      }

      id = R.id.top_bar;
      FrameLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // The root cast to ConstraintLayout runs only after all seven children are found, so a wrong
      // root type fails here.
      return new FragmentCharacterSquareBinding((ConstraintLayout) rootView, cardGenerate,
          cardManage, ivSearch, ivTagArrow, rvCharacters, tagContainer, topBar);
    }
    // Reached only through a break, so id is the first id that failed. The local String may share
    // the label's name because labels live in their own namespace.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
