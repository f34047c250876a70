/*
 * Wraps the dialog_ai_clone_welcome layout, exposing its start-chat container, close icon, card,
 * avatar image and four text views as final fields. inflate builds the tree and passes it to bind,
 * which looks up all eight children in a fixed order and constructs the binding only after every
 * one is found. An instance therefore holds non-null references that never change for its
 * lifetime.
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

public final class DialogAiCloneWelcomeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout btnStartChat;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final LinearLayout layoutCard;

  @NonNull
  public final ImageView tvAvatarIcon;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvHasCode;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  private DialogAiCloneWelcomeBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout btnStartChat, @NonNull ImageView ivClose,
      @NonNull LinearLayout layoutCard, @NonNull ImageView tvAvatarIcon,
      @NonNull TextView tvDescription, @NonNull TextView tvHasCode, @NonNull TextView tvSubtitle,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnStartChat = btnStartChat;
    this.ivClose = ivClose;
    this.layoutCard = layoutCard;
    this.tvAvatarIcon = tvAvatarIcon;
    this.tvDescription = tvDescription;
    this.tvHasCode = tvHasCode;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAiCloneWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAiCloneWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag stops the inflater from attaching the view; the root is added by hand only
    // when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_ai_clone_welcome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAiCloneWelcomeBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block turns each failed lookup into a jump past the return. Because id is set
    // before each search, it names the failed child at the jump: if tv_subtitle is absent, the
    // four lookups before it succeed, id is R.id.tv_subtitle, and that is the name reported even
    // when tv_title is missing too.
    missingId: {
      id = R.id.btn_start_chat;
      // findChildViewById searches the root's descendants and returns its result under the
      // declared type, so a view of another type under this id fails with a ClassCastException
      // here, not with the missing-view error.
      LinearLayout btnStartChat = ViewBindings.findChildViewById(rootView, id);
      if (btnStartChat == null) {
        break missingId;
      }

      id = R.id.iv_close;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.layout_card;
      LinearLayout layoutCard = ViewBindings.findChildViewById(rootView, id);
      if (layoutCard == null) {
        break missingId;
      }

      id = R.id.tv_avatar_icon;
      ImageView tvAvatarIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatarIcon == null) {
        break missingId;
      }

      id = R.id.tv_description;
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      id = R.id.tv_has_code;
      TextView tvHasCode = ViewBindings.findChildViewById(rootView, id);
      if (tvHasCode == null) {
        break missingId;
      }

      id = R.id.tv_subtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // This cast requires the layout's root to be a FrameLayout, matching the field and the
      // return type of getRoot.
      return new DialogAiCloneWelcomeBinding((FrameLayout) rootView, btnStartChat, ivClose,
          layoutCard, tvAvatarIcon, tvDescription, tvHasCode, tvSubtitle, tvTitle);
    }
    // getResourceName yields the package-qualified name, such as one ending in id/tv_title, which
    // makes the message readable in a crash log.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
