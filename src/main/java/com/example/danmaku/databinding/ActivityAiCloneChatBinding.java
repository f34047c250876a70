/*
 * Wraps the views of the clone-chat screen layout in typed fields, found once and kept for the
 * binding's lifetime. inflate loads R.layout.activity_ai_clone_chat and passes its root to bind.
 * bind resolves eleven children by id in a fixed sequence and stops at the first one it cannot
 * find, turning that id into a readable name for the exception. Several field names do not match
 * their types: btnSend and tvNavAvatar hold ImageViews, and btnGenerateClone holds a TextView.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

public final class ActivityAiCloneChatBinding implements ViewBinding {
  /**
   * Must be a FrameLayout; bind casts its argument after all child lookups, and any other class
   * throws ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnGenerateClone;

  /**
   * Holds an ImageView, not a Button; it exposes only ImageView and View methods.
   */
  @NonNull
  public final ImageView btnSend;

  /**
   * The only editable field here; it is typed EditText, so the view at et_input must be an
   * EditText or bind throws ClassCastException.
   */
  @NonNull
  public final EditText etInput;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivMore;

  @NonNull
  public final LinearLayout layoutInput;

  @NonNull
  public final LinearLayout layoutLoadingBubble;

  @NonNull
  public final LinearLayout layoutNav;

  /**
   * Typed as RecyclerView; nothing in this class sets its adapter or layout manager.
   */
  @NonNull
  public final RecyclerView rvMessages;

  /**
   * Holds an ImageView despite the tv prefix, so TextView calls such as setText are not available
   * on it.
   */
  @NonNull
  public final ImageView tvNavAvatar;

  @NonNull
  public final TextView tvNavName;

  /**
   * Private; instances come only from bind, with every argument already checked for null.
   */
  private ActivityAiCloneChatBinding(@NonNull FrameLayout rootView,
      @NonNull TextView btnGenerateClone, @NonNull ImageView btnSend, @NonNull EditText etInput,
      @NonNull ImageView ivBack, @NonNull ImageView ivMore, @NonNull LinearLayout layoutInput,
      @NonNull LinearLayout layoutLoadingBubble, @NonNull LinearLayout layoutNav,
      @NonNull RecyclerView rvMessages, @NonNull ImageView tvNavAvatar,
      @NonNull TextView tvNavName) {
    this.rootView = rootView;
    this.btnGenerateClone = btnGenerateClone;
    this.btnSend = btnSend;
    this.etInput = etInput;
    this.ivBack = ivBack;
    this.ivMore = ivMore;
    this.layoutInput = layoutInput;
    this.layoutLoadingBubble = layoutLoadingBubble;
    this.layoutNav = layoutNav;
    this.rvMessages = rvMessages;
    this.tvNavAvatar = tvNavAvatar;
    this.tvNavName = tvNavName;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAiCloneChatBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the tree with no parent and no attach; the caller must still place the root in a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAiCloneChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached. The parent, if given, supplies only layout params, and the add
    // below happens only on request.
    View root = inflater.inflate(R.layout.activity_ai_clone_chat, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true; otherwise this line throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAiCloneChatBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in `id`.
    int id;
    missingId: {
      // Ids are checked in field order, so the earliest missing one wins; with et_input and
      // rv_messages both absent, et_input is reported.
      id = R.id.btn_generate_clone;
      TextView btnGenerateClone = ViewBindings.findChildViewById(rootView, id);
      if (btnGenerateClone == null) {
        break missingId;
      }

      id = R.id.btn_send;
      ImageView btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.et_input;
      EditText etInput = ViewBindings.findChildViewById(rootView, id);
      if (etInput == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_more;
      ImageView ivMore = ViewBindings.findChildViewById(rootView, id);
      if (ivMore == null) {
        break missingId;
      }

      id = R.id.layout_input;
      LinearLayout layoutInput = ViewBindings.findChildViewById(rootView, id);
      if (layoutInput == null) {
        break missingId;
      }

      id = R.id.layout_loading_bubble;
      LinearLayout layoutLoadingBubble = ViewBindings.findChildViewById(rootView, id);
      if (layoutLoadingBubble == null) {
        break missingId;
      }

      id = R.id.layout_nav;
      LinearLayout layoutNav = ViewBindings.findChildViewById(rootView, id);
      if (layoutNav == null) {
        break missingId;
      }

      id = R.id.rv_messages;
      RecyclerView rvMessages = ViewBindings.findChildViewById(rootView, id);
      if (rvMessages == null) {
        break missingId;
      }

      id = R.id.tv_nav_avatar;
      // The view found under tv_nav_avatar is assigned to an ImageView; a TextView at that id
      // would throw ClassCastException here.
      ImageView tvNavAvatar = ViewBindings.findChildViewById(rootView, id);
      if (tvNavAvatar == null) {
        break missingId;
      }

      id = R.id.tv_nav_name;
      TextView tvNavName = ViewBindings.findChildViewById(rootView, id);
      if (tvNavName == null) {
        break missingId;
      }

      // Built only after all eleven lookups succeeded; the root cast is the final check.
      return new ActivityAiCloneChatBinding((FrameLayout) rootView, btnGenerateClone, btnSend,
          etInput, ivBack, ivMore, layoutInput, layoutLoadingBubble, layoutNav, rvMessages,
          tvNavAvatar, tvNavName);
    }
    // getResourceName gives the package:type/entry form of the first missing id, which becomes the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
