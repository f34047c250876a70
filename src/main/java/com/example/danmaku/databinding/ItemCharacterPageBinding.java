/*
 * Gives typed access to item_character_page, a LinearLayout root holding three numbered slots,
 * each made of a CardView, an ImageView and a TextView. Fields are grouped by kind rather than by
 * slot, so slot 2 is characterCard2, characterImage2 and characterName2 together. inflate builds
 * the tree and passes it to bind, which resolves all nine ids and only then constructs the
 * binding; any gap aborts with an exception naming that id.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class ItemCharacterPageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView characterCard1;

  @NonNull
  public final CardView characterCard2;

  @NonNull
  public final CardView characterCard3;

  @NonNull
  public final ImageView characterImage1;

  @NonNull
  public final ImageView characterImage2;

  @NonNull
  public final ImageView characterImage3;

  @NonNull
  public final TextView characterName1;

  @NonNull
  public final TextView characterName2;

  @NonNull
  public final TextView characterName3;

  private ItemCharacterPageBinding(@NonNull LinearLayout rootView,
      @NonNull CardView characterCard1, @NonNull CardView characterCard2,
      @NonNull CardView characterCard3, @NonNull ImageView characterImage1,
      @NonNull ImageView characterImage2, @NonNull ImageView characterImage3,
      @NonNull TextView characterName1, @NonNull TextView characterName2,
      @NonNull TextView characterName3) {
    this.rootView = rootView;
    this.characterCard1 = characterCard1;
    this.characterCard2 = characterCard2;
    this.characterCard3 = characterCard3;
    this.characterImage1 = characterImage1;
    this.characterImage2 = characterImage2;
    this.characterImage3 = characterImage3;
    this.characterName1 = characterName1;
    this.characterName2 = characterName2;
    this.characterName3 = characterName3;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCharacterPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCharacterPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the page root comes back unattached with layout params from the
    // parent; attaching to the parent is done below only on request.
    View root = inflater.inflate(R.layout.item_character_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCharacterPageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run all three cards first, then all images, then all names. A missing
    // character_image_2 breaks out after the three cards and the first image were found, with id
    // left at R.id.character_image_2, and no name is checked.
    missingId: {
      id = R.id.character_card_1;
      CardView characterCard1 = ViewBindings.findChildViewById(rootView, id);
      if (characterCard1 == null) {
        break missingId;
      }

      id = R.id.character_card_2;
      CardView characterCard2 = ViewBindings.findChildViewById(rootView, id);
      if (characterCard2 == null) {
        break missingId;
      }

      id = R.id.character_card_3;
      CardView characterCard3 = ViewBindings.findChildViewById(rootView, id);
      if (characterCard3 == null) {
        break missingId;
      }

      id = R.id.character_image_1;
      ImageView characterImage1 = ViewBindings.findChildViewById(rootView, id);
      if (characterImage1 == null) {
        break missingId;
      }

      id = R.id.character_image_2;
      ImageView characterImage2 = ViewBindings.findChildViewById(rootView, id);
      if (characterImage2 == null) {
        break missingId;
      }

      id = R.id.character_image_3;
      ImageView characterImage3 = ViewBindings.findChildViewById(rootView, id);
      if (characterImage3 == null) {
        break missingId;
      }

      id = R.id.character_name_1;
      TextView characterName1 = ViewBindings.findChildViewById(rootView, id);
      if (characterName1 == null) {
        break missingId;
      }

      id = R.id.character_name_2;
      TextView characterName2 = ViewBindings.findChildViewById(rootView, id);
      if (characterName2 == null) {
        break missingId;
      }

      id = R.id.character_name_3;
      TextView characterName3 = ViewBindings.findChildViewById(rootView, id);
      if (characterName3 == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a LinearLayout.
      return new ItemCharacterPageBinding((LinearLayout) rootView, characterCard1, characterCard2,
          characterCard3, characterImage1, characterImage2, characterImage3, characterName1,
          characterName2, characterName3);
    }
    // The message holds the resource name of the first id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
