/*
 * Wraps the skin_selection_dialog layout so callers get typed references to its back and close
 * buttons, its character name text and its skin RecyclerView instead of looking each one up by ID.
 * Both inflate overloads load the layout detached, add it to the parent afterwards if asked, then
 * pass the root to bind. bind resolves the four children in a fixed order and builds the holder
 * only when all four were found.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class SkinSelectionDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button backToCharacterButton;

  @NonNull
  public final TextView characterName;

  @NonNull
  public final Button closeButton;

  @NonNull
  public final RecyclerView skinRecyclerView;

  private SkinSelectionDialogBinding(@NonNull LinearLayout rootView,
      @NonNull Button backToCharacterButton, @NonNull TextView characterName,
      @NonNull Button closeButton, @NonNull RecyclerView skinRecyclerView) {
    this.rootView = rootView;
    this.backToCharacterButton = backToCharacterButton;
    this.characterName = characterName;
    this.closeButton = closeButton;
    this.skinRecyclerView = skinRecyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SkinSelectionDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SkinSelectionDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so the inflater uses parent only for layout
    // params and returns the layout root itself rather than the parent.
    View root = inflater.inflate(R.layout.skin_selection_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SkinSelectionDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup writes its ID into id before searching, so a break leaves id holding exactly the
    // missing view's ID. If several are absent, the first in order is the one reported: back
    // button, name, close button, then list.
    missingId: {
      id = R.id.back_to_character_button;
      Button backToCharacterButton = ViewBindings.findChildViewById(rootView, id);
      if (backToCharacterButton == null) {
        break missingId;
      }

      id = R.id.characterName;
      TextView characterName = ViewBindings.findChildViewById(rootView, id);
      if (characterName == null) {
        break missingId;
      }

      id = R.id.close_button;
      Button closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.skinRecyclerView;
      RecyclerView skinRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (skinRecyclerView == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; any other root type fails here with
      // ClassCastException.
      return new SkinSelectionDialogBinding((LinearLayout) rootView, backToCharacterButton,
          characterName, closeButton, skinRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
