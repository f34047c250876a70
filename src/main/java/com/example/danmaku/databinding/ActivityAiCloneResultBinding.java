/*
 * Wraps one inflated activity_ai_clone_result layout so callers reach its thirteen named child
 * views as typed, non-null fields instead of doing their own lookups. Both inflate overloads load
 * the layout and pass the root to bind. bind resolves every child by id in a fixed order and calls
 * the private constructor only after all of them are found. A caller that already holds an
 * inflated view can call bind directly, and getRoot returns the FrameLayout root that bind
 * received.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class ActivityAiCloneResultBinding implements ViewBinding {
  /**
   * This field stays private and is reached only through getRoot. It is typed as FrameLayout
   * because bind casts the incoming view to that type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout btnChatWithClone;

  @NonNull
  public final LinearLayout btnGenerateShareCode;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivResultAvatar;

  @NonNull
  public final ImageView ivResultGender;

  @NonNull
  public final LinearLayout layoutNav;

  @NonNull
  public final ScrollView scrollContent;

  @NonNull
  public final View statusBarPlaceholder;

  @NonNull
  public final TextView tvIntroExpand;

  @NonNull
  public final TextView tvNavTitle;

  @NonNull
  public final TextView tvResultIntro;

  @NonNull
  public final TextView tvResultName;

  @NonNull
  public final TextView tvResultUsername;

  private ActivityAiCloneResultBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout btnChatWithClone, @NonNull LinearLayout btnGenerateShareCode,
      @NonNull ImageView ivBack, @NonNull ImageView ivResultAvatar,
      @NonNull ImageView ivResultGender, @NonNull LinearLayout layoutNav,
      @NonNull ScrollView scrollContent, @NonNull View statusBarPlaceholder,
      @NonNull TextView tvIntroExpand, @NonNull TextView tvNavTitle,
      @NonNull TextView tvResultIntro, @NonNull TextView tvResultName,
      @NonNull TextView tvResultUsername) {
    this.rootView = rootView;
    this.btnChatWithClone = btnChatWithClone;
    this.btnGenerateShareCode = btnGenerateShareCode;
    this.ivBack = ivBack;
    this.ivResultAvatar = ivResultAvatar;
    this.ivResultGender = ivResultGender;
    this.layoutNav = layoutNav;
    this.scrollContent = scrollContent;
    this.statusBarPlaceholder = statusBarPlaceholder;
    this.tvIntroExpand = tvIntroExpand;
    this.tvNavTitle = tvNavTitle;
    this.tvResultIntro = tvResultIntro;
    this.tvResultName = tvResultName;
    this.tvResultUsername = tvResultUsername;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAiCloneResultBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes are not turned into layout parameters. Use
    // the three-argument overload when a container's parameters are needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAiCloneResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent goes to the inflater only so it can build layout parameters for the root.
    // Attachment is always false here and is done separately below.
    View root = inflater.inflate(R.layout.activity_ai_clone_result, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the attach step, so if a lookup fails, the root has already been added to
    // parent when the exception leaves this method.
    return bind(root);
  }

  @NonNull
  public static ActivityAiCloneResultBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id always holds the id looked up most recently, so leaving the block early names the first
    // view, in this order, that was not found. For example, if btn_chat_with_clone resolves but
    // btn_generate_share_code does not, the error reports btn_generate_share_code and the later
    // ids are never checked.
    missingId: {
      id = R.id.btn_chat_with_clone;
      LinearLayout btnChatWithClone = ViewBindings.findChildViewById(rootView, id);
      if (btnChatWithClone == null) {
        break missingId;
      }

      id = R.id.btn_generate_share_code;
      LinearLayout btnGenerateShareCode = ViewBindings.findChildViewById(rootView, id);
      if (btnGenerateShareCode == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_result_avatar;
      ImageView ivResultAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivResultAvatar == null) {
        break missingId;
      }

      id = R.id.iv_result_gender;
      ImageView ivResultGender = ViewBindings.findChildViewById(rootView, id);
      if (ivResultGender == null) {
        break missingId;
      }

      id = R.id.layout_nav;
      LinearLayout layoutNav = ViewBindings.findChildViewById(rootView, id);
      if (layoutNav == null) {
        break missingId;
      }

      id = R.id.scroll_content;
      ScrollView scrollContent = ViewBindings.findChildViewById(rootView, id);
      if (scrollContent == null) {
        break missingId;
      }

      id = R.id.status_bar_placeholder;
      View statusBarPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (statusBarPlaceholder == null) {
        break missingId;
      }

      id = R.id.tv_intro_expand;
      TextView tvIntroExpand = ViewBindings.findChildViewById(rootView, id);
      if (tvIntroExpand == null) {
        break missingId;
      }

      id = R.id.tv_nav_title;
      TextView tvNavTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvNavTitle == null) {
        break missingId;
      }

      id = R.id.tv_result_intro;
      TextView tvResultIntro = ViewBindings.findChildViewById(rootView, id);
      if (tvResultIntro == null) {
        break missingId;
      }

      id = R.id.tv_result_name;
      TextView tvResultName = ViewBindings.findChildViewById(rootView, id);
      if (tvResultName == null) {
        break missingId;
      }

      id = R.id.tv_result_username;
      TextView tvResultUsername = ViewBindings.findChildViewById(rootView, id);
      if (tvResultUsername == null) {
        break missingId;
      }

      // This line is reached only when all thirteen lookups succeeded. The cast assumes the root
      // is a FrameLayout and throws ClassCastException otherwise.
      return new ActivityAiCloneResultBinding((FrameLayout) rootView, btnChatWithClone,
          btnGenerateShareCode, ivBack, ivResultAvatar, ivResultGender, layoutNav, scrollContent,
          statusBarPlaceholder, tvIntroExpand, tvNavTitle, tvResultIntro, tvResultName,
          tvResultUsername);
    }
    // getResourceName turns the numeric id back into its package:type/entry form, such as
    // com.example.danmaku:id/tv_result_name, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // An absent view surfaces here as an exception rather than as a null field. A layout edit that
    // drops or renames one of these ids therefore fails as soon as bind runs, not later at first
    // use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
