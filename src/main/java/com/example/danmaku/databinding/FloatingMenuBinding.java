/*
 * Binds the floating_menu layout to typed fields: a ConstraintLayout root and fourteen required
 * children, namely one FlatFab, five ImageButtons, one CardView, two LinearLayouts, two TextViews
 * and three plain Views. Either inflate overload inflates the layout and passes its root to bind.
 * bind looks up every child by id and builds the binding only when all of them are found;
 * otherwise it throws, naming the first id that was missing. All fields are final and set once in
 * the private constructor, so a binding keeps the exact views found at bind time.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;
import com.example.danmaku.app.ui.widgets.FlatFab;

public final class FloatingMenuBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton characterSwitchButton;

  @NonNull
  public final CardView expandedMenuCard;

  @NonNull
  public final FlatFab mainButton;

  @NonNull
  public final LinearLayout menuItemsLayout;

  @NonNull
  public final ImageButton sendDanmakuButton;

  @NonNull
  public final ImageButton toggleClickableButton;

  @NonNull
  public final ImageButton videoButton;

  @NonNull
  public final ImageButton voiceDanmakuButton;

  @NonNull
  public final LinearLayout voiceResultContainer;

  @NonNull
  public final TextView voiceResultText;

  @NonNull
  public final TextView voiceStatusText;

  /**
   * The three wave views are typed as plain View, so callers get only View methods (visibility,
   * scale, animation) unless they cast.
   */
  @NonNull
  public final View voiceWave1;

  @NonNull
  public final View voiceWave2;

  @NonNull
  public final View voiceWave3;

  /**
   * Private, so the only way to get an instance is through bind, and bind passes non-null
   * arguments only.
   */
  private FloatingMenuBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton characterSwitchButton, @NonNull CardView expandedMenuCard,
      @NonNull FlatFab mainButton, @NonNull LinearLayout menuItemsLayout,
      @NonNull ImageButton sendDanmakuButton, @NonNull ImageButton toggleClickableButton,
      @NonNull ImageButton videoButton, @NonNull ImageButton voiceDanmakuButton,
      @NonNull LinearLayout voiceResultContainer, @NonNull TextView voiceResultText,
      @NonNull TextView voiceStatusText, @NonNull View voiceWave1, @NonNull View voiceWave2,
      @NonNull View voiceWave3) {
    this.rootView = rootView;
    this.characterSwitchButton = characterSwitchButton;
    this.expandedMenuCard = expandedMenuCard;
    this.mainButton = mainButton;
    this.menuItemsLayout = menuItemsLayout;
    this.sendDanmakuButton = sendDanmakuButton;
    this.toggleClickableButton = toggleClickableButton;
    this.videoButton = videoButton;
    this.voiceDanmakuButton = voiceDanmakuButton;
    this.voiceResultContainer = voiceResultContainer;
    this.voiceResultText = voiceResultText;
    this.voiceStatusText = voiceStatusText;
    this.voiceWave1 = voiceWave1;
    this.voiceWave2 = voiceWave2;
    this.voiceWave3 = voiceWave3;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FloatingMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a parent and stays detached
    // until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FloatingMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the menu's own root, not the parent; when
    // attachToParent is true, parent must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.floating_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FloatingMenuBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // Lookups run in alphabetical order of id and stop at the first miss. For example, if
    // voiceResultText and voiceWave2 are both absent, id still holds R.id.voiceResultText when the
    // break happens, and only that name appears in the message.
    missingId: {
      id = R.id.characterSwitchButton;
      // findChildViewById searches beneath rootView, not rootView itself, and returns null when
      // the id is absent. Its generic result is cast at this assignment, so a view of the wrong
      // class throws ClassCastException here instead of producing null.
      ImageButton characterSwitchButton = ViewBindings.findChildViewById(rootView, id);
      if (characterSwitchButton == null) {
        break missingId;
      }

      id = R.id.expandedMenuCard;
      CardView expandedMenuCard = ViewBindings.findChildViewById(rootView, id);
      if (expandedMenuCard == null) {
        break missingId;
      }

      id = R.id.mainButton;
      FlatFab mainButton = ViewBindings.findChildViewById(rootView, id);
      if (mainButton == null) {
        break missingId;
      }

      id = R.id.menuItemsLayout;
      LinearLayout menuItemsLayout = ViewBindings.findChildViewById(rootView, id);
      if (menuItemsLayout == null) {
        break missingId;
      }

      id = R.id.sendDanmakuButton;
      ImageButton sendDanmakuButton = ViewBindings.findChildViewById(rootView, id);
      if (sendDanmakuButton == null) {
        break missingId;
      }

      id = R.id.toggleClickableButton;
      ImageButton toggleClickableButton = ViewBindings.findChildViewById(rootView, id);
      if (toggleClickableButton == null) {
        break missingId;
      }

      id = R.id.videoButton;
      ImageButton videoButton = ViewBindings.findChildViewById(rootView, id);
      if (videoButton == null) {
        break missingId;
      }

      id = R.id.voiceDanmakuButton;
      ImageButton voiceDanmakuButton = ViewBindings.findChildViewById(rootView, id);
      if (voiceDanmakuButton == null) {
        break missingId;
      }

      id = R.id.voiceResultContainer;
      LinearLayout voiceResultContainer = ViewBindings.findChildViewById(rootView, id);
      if (voiceResultContainer == null) {
        break missingId;
      }

      id = R.id.voiceResultText;
      TextView voiceResultText = ViewBindings.findChildViewById(rootView, id);
      if (voiceResultText == null) {
        break missingId;
      }

      id = R.id.voiceStatusText;
      TextView voiceStatusText = ViewBindings.findChildViewById(rootView, id);
      if (voiceStatusText == null) {
        break missingId;
      }

      id = R.id.voiceWave1;
      View voiceWave1 = ViewBindings.findChildViewById(rootView, id);
      if (voiceWave1 == null) {
        break missingId;
      }

      id = R.id.voiceWave2;
      View voiceWave2 = ViewBindings.findChildViewById(rootView, id);
      if (voiceWave2 == null) {
        break missingId;
      }

      id = R.id.voiceWave3;
      View voiceWave3 = ViewBindings.findChildViewById(rootView, id);
      if (voiceWave3 == null) {
        break missingId;
      }

      // The root is cast only after every child has been found, so a root that is not a
      // ConstraintLayout fails here with ClassCastException.
      return new FloatingMenuBinding((ConstraintLayout) rootView, characterSwitchButton,
          expandedMenuCard, mainButton, menuItemsLayout, sendDanmakuButton, toggleClickableButton,
          videoButton, voiceDanmakuButton, voiceResultContainer, voiceResultText, voiceStatusText,
          voiceWave1, voiceWave2, voiceWave3);
    }
    // This line is reached only through a break, so id holds the failing id. getResourceName turns
    // it into a package:type/entry string. The local String can share the block label's name
    // because Java keeps labels in a separate namespace.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing with an exception means bind never returns a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
