/*
 * Gives typed, non-null access to the thirteen named views of the activity_ai_clone_share layout.
 * Both inflate overloads inflate that layout and pass its root to bind. bind looks each child up
 * by id in a fixed order and builds the binding only when every lookup succeeds; otherwise it
 * throws with the name of the first id it could not find. getRoot hands back the FrameLayout root
 * that bind was given.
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

public final class ActivityAiCloneShareBinding implements ViewBinding {
  /**
   * This is the same object bind received, cast to FrameLayout. It is exposed only through
   * getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout btnCopyCode;

  @NonNull
  public final LinearLayout btnSendToFriend;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivShareAvatar;

  @NonNull
  public final LinearLayout layoutNav;

  @NonNull
  public final LinearLayout layoutShareCard;

  @NonNull
  public final View statusBarPlaceholder;

  @NonNull
  public final TextView tvCodeExpire;

  @NonNull
  public final TextView tvCopyBtnText;

  @NonNull
  public final TextView tvNavTitle;

  @NonNull
  public final TextView tvShareCode;

  @NonNull
  public final TextView tvShareHint;

  @NonNull
  public final TextView tvShareName;

  private ActivityAiCloneShareBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout btnCopyCode, @NonNull LinearLayout btnSendToFriend,
      @NonNull ImageView ivBack, @NonNull ImageView ivShareAvatar,
      @NonNull LinearLayout layoutNav, @NonNull LinearLayout layoutShareCard,
      @NonNull View statusBarPlaceholder, @NonNull TextView tvCodeExpire,
      @NonNull TextView tvCopyBtnText, @NonNull TextView tvNavTitle, @NonNull TextView tvShareCode,
      @NonNull TextView tvShareHint, @NonNull TextView tvShareName) {
    this.rootView = rootView;
    this.btnCopyCode = btnCopyCode;
    this.btnSendToFriend = btnSendToFriend;
    this.ivBack = ivBack;
    this.ivShareAvatar = ivShareAvatar;
    this.layoutNav = layoutNav;
    this.layoutShareCard = layoutShareCard;
    this.statusBarPlaceholder = statusBarPlaceholder;
    this.tvCodeExpire = tvCodeExpire;
    this.tvCopyBtnText = tvCopyBtnText;
    this.tvNavTitle = tvNavTitle;
    this.tvShareCode = tvShareCode;
    this.tvShareHint = tvShareHint;
    this.tvShareName = tvShareName;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAiCloneShareBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root inflates without container layout parameters and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAiCloneShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater. The parent only supplies layout parameters,
    // and attaching happens in the next step.
    View root = inflater.inflate(R.layout.activity_ai_clone_share, parent, false);
    // If attachToParent is true, parent must not be null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // Attaching comes first, so a failing lookup in bind leaves the root already inside parent.
    return bind(root);
  }

  @NonNull
  public static ActivityAiCloneShareBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its id before searching, so on a break, id still names the view that was
    // not found. For example, if btn_copy_code and btn_send_to_friend resolve but iv_back does
    // not, the loop stops there and the error names iv_back.
    missingId: {
      id = R.id.btn_copy_code;
      LinearLayout btnCopyCode = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyCode == null) {
        break missingId;
      }

      id = R.id.btn_send_to_friend;
      LinearLayout btnSendToFriend = ViewBindings.findChildViewById(rootView, id);
      if (btnSendToFriend == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_share_avatar;
      ImageView ivShareAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivShareAvatar == null) {
        break missingId;
      }

      id = R.id.layout_nav;
      LinearLayout layoutNav = ViewBindings.findChildViewById(rootView, id);
      if (layoutNav == null) {
        break missingId;
      }

      id = R.id.layout_share_card;
      LinearLayout layoutShareCard = ViewBindings.findChildViewById(rootView, id);
      if (layoutShareCard == null) {
        break missingId;
      }

      id = R.id.status_bar_placeholder;
      View statusBarPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (statusBarPlaceholder == null) {
        break missingId;
      }

      id = R.id.tv_code_expire;
      TextView tvCodeExpire = ViewBindings.findChildViewById(rootView, id);
      if (tvCodeExpire == null) {
        break missingId;
      }

      id = R.id.tv_copy_btn_text;
      TextView tvCopyBtnText = ViewBindings.findChildViewById(rootView, id);
      if (tvCopyBtnText == null) {
        break missingId;
      }

      id = R.id.tv_nav_title;
      TextView tvNavTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvNavTitle == null) {
        break missingId;
      }

      id = R.id.tv_share_code;
      TextView tvShareCode = ViewBindings.findChildViewById(rootView, id);
      if (tvShareCode == null) {
        break missingId;
      }

      id = R.id.tv_share_hint;
      TextView tvShareHint = ViewBindings.findChildViewById(rootView, id);
      if (tvShareHint == null) {
        break missingId;
      }

      id = R.id.tv_share_name;
      TextView tvShareName = ViewBindings.findChildViewById(rootView, id);
      if (tvShareName == null) {
        break missingId;
      }

      // This line runs only once every lookup has returned a view. The cast throws
      // ClassCastException if the root is not a FrameLayout.
      return new ActivityAiCloneShareBinding((FrameLayout) rootView, btnCopyCode, btnSendToFriend,
          ivBack, ivShareAvatar, layoutNav, layoutShareCard, statusBarPlaceholder, tvCodeExpire,
          tvCopyBtnText, tvNavTitle, tvShareCode, tvShareHint, tvShareName);
    }
    // The stored id is turned into a readable name in package:type/entry form, such as
    // com.example.danmaku:id/tv_share_code.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means no binding is ever built with a null field. A renamed or removed id in
    // the layout fails at bind time.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
