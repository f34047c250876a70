/*
 * Wraps item_custom_group, a FrameLayout root with a title and a delete TextView, a select-all row
 * made of a LinearLayout and an ImageView, and a RecyclerView for the group's characters. inflate
 * builds the tree and hands it to bind, which must find all five children before it constructs the
 * binding, reporting the first missing one by resource name. The binding only hands out views; it
 * sets no adapter or layout manager on the RecyclerView.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class ItemCustomGroupBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivGroupSelectAll;

  @NonNull
  public final LinearLayout llGroupSelectAll;

  @NonNull
  public final RecyclerView rvGroupCharacters;

  @NonNull
  public final TextView tvGroupDelete;

  @NonNull
  public final TextView tvGroupTitle;

  private ItemCustomGroupBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivGroupSelectAll,
      @NonNull LinearLayout llGroupSelectAll, @NonNull RecyclerView rvGroupCharacters,
      @NonNull TextView tvGroupDelete, @NonNull TextView tvGroupTitle) {
    this.rootView = rootView;
    this.ivGroupSelectAll = ivGroupSelectAll;
    this.llGroupSelectAll = llGroupSelectAll;
    this.rvGroupCharacters = rvGroupCharacters;
    this.tvGroupDelete = tvGroupDelete;
    this.tvGroupTitle = tvGroupTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCustomGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCustomGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the group's own root is returned and passed to bind; the parent
    // gets it through addView only when attachToParent is true.
    View root = inflater.inflate(R.layout.item_custom_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCustomGroupBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Order is the select-all icon, the select-all row, the RecyclerView, then the delete and
    // title texts. If rv_group_characters is missing, id holds R.id.rv_group_characters at the
    // break and neither text lookup runs.
    missingId: {
      id = R.id.iv_group_select_all;
      ImageView ivGroupSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (ivGroupSelectAll == null) {
        break missingId;
      }

      id = R.id.ll_group_select_all;
      LinearLayout llGroupSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (llGroupSelectAll == null) {
        break missingId;
      }

      id = R.id.rv_group_characters;
      // A view with this id that is not a RecyclerView raises ClassCastException at this
      // assignment instead of reaching the missing-id throw.
      RecyclerView rvGroupCharacters = ViewBindings.findChildViewById(rootView, id);
      if (rvGroupCharacters == null) {
        break missingId;
      }

      id = R.id.tv_group_delete;
      TextView tvGroupDelete = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupDelete == null) {
        break missingId;
      }

      id = R.id.tv_group_title;
      TextView tvGroupTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a FrameLayout.
      return new ItemCustomGroupBinding((FrameLayout) rootView, ivGroupSelectAll, llGroupSelectAll,
          rvGroupCharacters, tvGroupDelete, tvGroupTitle);
    }
    // Names only the first missing id, resolved to its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
