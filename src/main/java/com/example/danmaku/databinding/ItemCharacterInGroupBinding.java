/*
 * Holds typed references to the views of item_character_in_group: a LinearLayout root, a nested
 * LinearLayout for the content area, four ImageViews and three TextViews. Both inflate overloads
 * build the tree and pass it to bind, which checks the eight required child ids in a fixed order
 * and stops at the first gap. The binding does not change once built; the root is reached only
 * through getRoot, the children through public final fields.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class ItemCharacterInGroupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivCharacterAvatar;

  @NonNull
  public final ImageView ivCharacterDelete;

  @NonNull
  public final ImageView ivCharacterEnable;

  @NonNull
  public final ImageView ivCharacterGender;

  /**
   * A LinearLayout found below the root by its own id, distinct from rootView even though both
   * share the type.
   */
  @NonNull
  public final LinearLayout llCharacterContent;

  @NonNull
  public final TextView tvCharacterDescription;

  @NonNull
  public final TextView tvCharacterName;

  @NonNull
  public final TextView tvCharacterTag;

  private ItemCharacterInGroupBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivCharacterAvatar, @NonNull ImageView ivCharacterDelete,
      @NonNull ImageView ivCharacterEnable, @NonNull ImageView ivCharacterGender,
      @NonNull LinearLayout llCharacterContent, @NonNull TextView tvCharacterDescription,
      @NonNull TextView tvCharacterName, @NonNull TextView tvCharacterTag) {
    this.rootView = rootView;
    this.ivCharacterAvatar = ivCharacterAvatar;
    this.ivCharacterDelete = ivCharacterDelete;
    this.ivCharacterEnable = ivCharacterEnable;
    this.ivCharacterGender = ivCharacterGender;
    this.llCharacterContent = llCharacterContent;
    this.tvCharacterDescription = tvCharacterDescription;
    this.tvCharacterName = tvCharacterName;
    this.tvCharacterTag = tvCharacterTag;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCharacterInGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCharacterInGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflated item root is what bind receives; the parent is
    // added to only when attachToParent is true.
    View root = inflater.inflate(R.layout.item_character_in_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCharacterInGroupBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // If ll_character_content is missing, the four ImageView lookups have already succeeded, id is
    // R.id.ll_character_content when the break runs, and the three text lookups are skipped.
    missingId: {
      id = R.id.iv_character_avatar;
      ImageView ivCharacterAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivCharacterAvatar == null) {
        break missingId;
      }

      id = R.id.iv_character_delete;
      ImageView ivCharacterDelete = ViewBindings.findChildViewById(rootView, id);
      if (ivCharacterDelete == null) {
        break missingId;
      }

      id = R.id.iv_character_enable;
      ImageView ivCharacterEnable = ViewBindings.findChildViewById(rootView, id);
      if (ivCharacterEnable == null) {
        break missingId;
      }

      id = R.id.iv_character_gender;
      ImageView ivCharacterGender = ViewBindings.findChildViewById(rootView, id);
      if (ivCharacterGender == null) {
        break missingId;
      }

      id = R.id.ll_character_content;
      // The lookup is generic, so the declared type sets the expected class; a view with this id
      // that is not a LinearLayout raises ClassCastException at this assignment rather than the
      // NullPointerException below.
      LinearLayout llCharacterContent = ViewBindings.findChildViewById(rootView, id);
      if (llCharacterContent == null) {
        break missingId;
      }

      id = R.id.tv_character_description;
      TextView tvCharacterDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvCharacterDescription == null) {
        break missingId;
      }

      id = R.id.tv_character_name;
      TextView tvCharacterName = ViewBindings.findChildViewById(rootView, id);
      if (tvCharacterName == null) {
        break missingId;
      }

      id = R.id.tv_character_tag;
      TextView tvCharacterTag = ViewBindings.findChildViewById(rootView, id);
      if (tvCharacterTag == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new ItemCharacterInGroupBinding((LinearLayout) rootView, ivCharacterAvatar,
          ivCharacterDelete, ivCharacterEnable, ivCharacterGender, llCharacterContent,
          tvCharacterDescription, tvCharacterName, tvCharacterTag);
    }
    // getResourceName gives the full resource name of whichever id broke out of the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
