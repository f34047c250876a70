/*
 * Wraps the guide bubble layout's FrameLayout root with typed references to two TextViews, an
 * ImageView and a LinearLayout. Both inflate overloads build the tree from R.layout.guide_bubble
 * and end in bind. Bind resolves the four ids in order, throws on the first one absent, and only
 * then calls the private constructor, so no field of a built binding is null.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class GuideBubbleBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Declared as TextView, so the element with id btn_guide_action must be a TextView or a
   * subclass, or bind fails with ClassCastException at its assignment.
   */
  @NonNull
  public final TextView btnGuideAction;

  @NonNull
  public final ImageView ivGuideCharacter;

  @NonNull
  public final LinearLayout llGuideBubble;

  @NonNull
  public final TextView tvGuideText;

  private GuideBubbleBinding(@NonNull FrameLayout rootView, @NonNull TextView btnGuideAction,
      @NonNull ImageView ivGuideCharacter, @NonNull LinearLayout llGuideBubble,
      @NonNull TextView tvGuideText) {
    this.rootView = rootView;
    this.btnGuideAction = btnGuideAction;
    this.ivGuideCharacter = ivGuideCharacter;
    this.llGuideBubble = llGuideBubble;
    this.tvGuideText = tvGuideText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GuideBubbleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GuideBubbleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params; attaching is done below, so the returned View
    // is the bubble's own root.
    View root = inflater.inflate(R.layout.guide_bubble, parent, false);
    // A null parent with attachToParent set to true makes addView throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GuideBubbleBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.btn_guide_action;
      // Order decides the reported id: with btn_guide_action and tv_guide_text both absent, the
      // message names btn_guide_action.
      TextView btnGuideAction = ViewBindings.findChildViewById(rootView, id);
      if (btnGuideAction == null) {
        break missingId;
      }

      id = R.id.iv_guide_character;
      ImageView ivGuideCharacter = ViewBindings.findChildViewById(rootView, id);
      if (ivGuideCharacter == null) {
        break missingId;
      }

      id = R.id.ll_guide_bubble;
      LinearLayout llGuideBubble = ViewBindings.findChildViewById(rootView, id);
      if (llGuideBubble == null) {
        break missingId;
      }

      id = R.id.tv_guide_text;
      TextView tvGuideText = ViewBindings.findChildViewById(rootView, id);
      if (tvGuideText == null) {
        break missingId;
      }

      // The FrameLayout cast runs only after all four lookups succeed, and it throws
      // ClassCastException for any other root type.
      return new GuideBubbleBinding((FrameLayout) rootView, btnGuideAction, ivGuideCharacter,
          llGuideBubble, tvGuideText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
