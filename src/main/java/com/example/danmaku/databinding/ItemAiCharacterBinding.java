/*
 * Gives typed access to the four required views of item_ai_character: a FrameLayout root holding
 * two ImageViews and two TextViews. Callers either inflate the layout through one of the inflate
 * overloads, which both end in bind, or pass an already inflated root straight to bind. bind
 * resolves the four ids in a fixed order and builds the object only once every one is found; the
 * private constructor sets each final field once.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class ItemAiCharacterBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivBackground;

  @NonNull
  public final ImageView ivCharacterAvatar;

  @NonNull
  public final TextView tvCharacterName;

  @NonNull
  public final TextView tvCharacterPersonality;

  private ItemAiCharacterBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivBackground,
      @NonNull ImageView ivCharacterAvatar, @NonNull TextView tvCharacterName,
      @NonNull TextView tvCharacterPersonality) {
    this.rootView = rootView;
    this.ivBackground = ivBackground;
    this.ivCharacterAvatar = ivCharacterAvatar;
    this.tvCharacterName = tvCharacterName;
    this.tvCharacterPersonality = tvCharacterPersonality;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAiCharacterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAiCharacterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflater returns the item's own root even when a parent is
    // given; the parent still supplies layout params, and attaching happens only when asked.
    View root = inflater.inflate(R.layout.item_ai_character, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAiCharacterBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the id that was
    // not found, so one throw below serves all four checks. For example, if iv_background is found
    // but iv_character_avatar is not, id equals R.id.iv_character_avatar and the two text lookups
    // never run.
    missingId: {
      id = R.id.iv_background;
      ImageView ivBackground = ViewBindings.findChildViewById(rootView, id);
      if (ivBackground == null) {
        break missingId;
      }

      id = R.id.iv_character_avatar;
      ImageView ivCharacterAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivCharacterAvatar == null) {
        break missingId;
      }

      id = R.id.tv_character_name;
      TextView tvCharacterName = ViewBindings.findChildViewById(rootView, id);
      if (tvCharacterName == null) {
        break missingId;
      }

      id = R.id.tv_character_personality;
      TextView tvCharacterPersonality = ViewBindings.findChildViewById(rootView, id);
      if (tvCharacterPersonality == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a FrameLayout.
      return new ItemAiCharacterBinding((FrameLayout) rootView, ivBackground, ivCharacterAvatar,
          tvCharacterName, tvCharacterPersonality);
    }
    // Only the first missing id is reported; getResourceName turns the int id into its full
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
