/*
 * Turns the search layout into an object holding typed references to its ten named child views and
 * its ConstraintLayout root. Both inflate overloads build the tree from R.layout.fragment_search
 * and pass it to bind. Bind resolves the ids in a fixed order, throws on the first one absent, and
 * only then runs the private constructor, so each public field of a built binding is a real,
 * unchanging view reference.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class FragmentSearchBinding implements ViewBinding {
  /**
   * The object passed to bind, narrowed to ConstraintLayout by the cast there.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout contentContainer;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final ImageView ivClear;

  @NonNull
  public final LinearLayout llHistory;

  @NonNull
  public final LinearLayout llNoResults;

  @NonNull
  public final LinearLayout llSuggestions;

  /**
   * Typed as the androidx RecyclerView, so the element with id rv_search_results must be that
   * class or a subclass, or the assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final RecyclerView rvSearchResults;

  @NonNull
  public final LinearLayout searchBar;

  @NonNull
  public final NestedScrollView svInitialState;

  @NonNull
  public final TextView tvCancel;

  private FragmentSearchBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout contentContainer, @NonNull EditText etSearch,
      @NonNull ImageView ivClear, @NonNull LinearLayout llHistory,
      @NonNull LinearLayout llNoResults, @NonNull LinearLayout llSuggestions,
      @NonNull RecyclerView rvSearchResults, @NonNull LinearLayout searchBar,
      @NonNull NestedScrollView svInitialState, @NonNull TextView tvCancel) {
    this.rootView = rootView;
    this.contentContainer = contentContainer;
    this.etSearch = etSearch;
    this.ivClear = ivClear;
    this.llHistory = llHistory;
    this.llNoResults = llNoResults;
    this.llSuggestions = llSuggestions;
    this.rvSearchResults = rvSearchResults;
    this.searchBar = searchBar;
    this.svInitialState = svInitialState;
    this.tvCancel = tvCancel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so layout_* attributes on the root element have no container to
    // resolve against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so the inflater can build fitting layout params; attaching is done
    // separately below, which keeps the return value the layout root.
    View root = inflater.inflate(R.layout.fragment_search, parent, false);
    // Setting attachToParent to true with a null parent makes addView throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSearchBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.content_container;
      // The lookup order decides which id is reported: if both et_search and tv_cancel are
      // missing, the block is left at et_search and the message names it.
      FrameLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.iv_clear;
      ImageView ivClear = ViewBindings.findChildViewById(rootView, id);
      if (ivClear == null) {
        break missingId;
      }

      id = R.id.ll_history;
      LinearLayout llHistory = ViewBindings.findChildViewById(rootView, id);
      if (llHistory == null) {
        break missingId;
      }

      id = R.id.ll_no_results;
      LinearLayout llNoResults = ViewBindings.findChildViewById(rootView, id);
      if (llNoResults == null) {
        break missingId;
      }

      id = R.id.ll_suggestions;
      LinearLayout llSuggestions = ViewBindings.findChildViewById(rootView, id);
      if (llSuggestions == null) {
        break missingId;
      }

      id = R.id.rv_search_results;
      RecyclerView rvSearchResults = ViewBindings.findChildViewById(rootView, id);
      if (rvSearchResults == null) {
        break missingId;
      }

      id = R.id.search_bar;
      LinearLayout searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }

      id = R.id.sv_initial_state;
      NestedScrollView svInitialState = ViewBindings.findChildViewById(rootView, id);
      if (svInitialState == null) {
        break missingId;
      }

      id = R.id.tv_cancel;
      TextView tvCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvCancel == null) {
        break missingId;
      }

      // Only reached after all ten lookups succeed; the root's type is first checked by this cast,
      // which throws ClassCastException if it is not a ConstraintLayout.
      return new FragmentSearchBinding((ConstraintLayout) rootView, contentContainer, etSearch,
          ivClear, llHistory, llNoResults, llSuggestions, rvSearchResults, searchBar,
          svInitialState, tvCancel);
    }
    // getResourceName gives the package:type/entry form, so the message names the element instead
    // of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
