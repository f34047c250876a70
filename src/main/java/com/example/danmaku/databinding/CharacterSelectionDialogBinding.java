/*
 * Wraps the character-selection dialog layout, a LinearLayout root holding a RecyclerView, a close
 * button and a page-indicator row. inflate inflates the layout resource and calls bind. bind finds
 * the three children by id, in order, and throws on the first one it cannot find.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class CharacterSelectionDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView characterRecyclerView;

  @NonNull
  public final Button closeButton;

  @NonNull
  public final LinearLayout pageIndicatorLayout;

  private CharacterSelectionDialogBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView characterRecyclerView, @NonNull Button closeButton,
      @NonNull LinearLayout pageIndicatorLayout) {
    this.rootView = rootView;
    this.characterRecyclerView = characterRecyclerView;
    this.closeButton = closeButton;
    this.pageIndicatorLayout = pageIndicatorLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CharacterSelectionDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CharacterSelectionDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes inflate return the dialog's own root view. Attaching happens below only when
    // requested, and then parent must be non-null.
    View root = inflater.inflate(R.layout.character_selection_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires a LinearLayout root. The lookup order decides which id is reported when more than one
   * is missing.
   */
  @NonNull
  public static CharacterSelectionDialogBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in 'id'.
    int id;
    missingId: {
      // If both characterRecyclerView and pageIndicatorLayout are absent, the error names
      // characterRecyclerView, because it is checked first.
      id = R.id.characterRecyclerView;
      RecyclerView characterRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (characterRecyclerView == null) {
        break missingId;
      }

      id = R.id.close_button;
      Button closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.pageIndicatorLayout;
      LinearLayout pageIndicatorLayout = ViewBindings.findChildViewById(rootView, id);
      if (pageIndicatorLayout == null) {
        break missingId;
      }

      // Reached only when all three lookups are non-null; the root is cast to LinearLayout here.
      return new CharacterSelectionDialogBinding((LinearLayout) rootView, characterRecyclerView,
          closeButton, pageIndicatorLayout);
    }
    // Turns the stored id into its "package:id/entry" name for the exception text, e.g. one ending
    // in ":id/close_button".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
