/*
 * Resolves the views of the character-management layout into twelve typed child references plus
 * the root, and throws if any is missing. inflate reads R.layout.activity_ai_character_manage and
 * forwards the root to bind. bind checks each id in turn and constructs the binding only when all
 * are present. Several fields named with an ll prefix are FrameLayout or ConstraintLayout, not
 * LinearLayout. The declared types are enforced on assignment, so bind also fails if any id
 * resolves to an unexpected view class.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class ActivityAiCharacterManageBinding implements ViewBinding {
  /**
   * Cast from the view passed to bind; a root that is not a FrameLayout throws ClassCastException
   * after all the child lookups.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnEnable;

  @NonNull
  public final TextView btnNewGroup;

  /**
   * A plain FrameLayout, reached only through this reference; nothing in this class places content
   * into it.
   */
  @NonNull
  public final FrameLayout fragmentContainerSearch;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivSelectAllTick;

  /**
   * Declared as FrameLayout despite the ll prefix, so code that treats it as a LinearLayout would
   * not compile.
   */
  @NonNull
  public final FrameLayout llActionButtons;

  @NonNull
  public final LinearLayout llGroupsContainer;

  @NonNull
  public final LinearLayout llMainContent;

  /**
   * A ConstraintLayout, not a LinearLayout; the assignment in bind throws ClassCastException if
   * ll_main_layout is any other class.
   */
  @NonNull
  public final ConstraintLayout llMainLayout;

  /**
   * Another FrameLayout behind an ll prefix, like llTopNav below.
   */
  @NonNull
  public final FrameLayout llSelectAll;

  @NonNull
  public final FrameLayout llTopNav;

  /**
   * The only scrolling container among these fields, typed as NestedScrollView.
   */
  @NonNull
  public final NestedScrollView nsvGroups;

  /**
   * Private; bind is the sole caller and passes only views it has already checked for null.
   */
  private ActivityAiCharacterManageBinding(@NonNull FrameLayout rootView,
      @NonNull TextView btnEnable, @NonNull TextView btnNewGroup,
      @NonNull FrameLayout fragmentContainerSearch, @NonNull ImageView ivBack,
      @NonNull ImageView ivSelectAllTick, @NonNull FrameLayout llActionButtons,
      @NonNull LinearLayout llGroupsContainer, @NonNull LinearLayout llMainContent,
      @NonNull ConstraintLayout llMainLayout, @NonNull FrameLayout llSelectAll,
      @NonNull FrameLayout llTopNav, @NonNull NestedScrollView nsvGroups) {
    this.rootView = rootView;
    this.btnEnable = btnEnable;
    this.btnNewGroup = btnNewGroup;
    this.fragmentContainerSearch = fragmentContainerSearch;
    this.ivBack = ivBack;
    this.ivSelectAllTick = ivSelectAllTick;
    this.llActionButtons = llActionButtons;
    this.llGroupsContainer = llGroupsContainer;
    this.llMainContent = llMainContent;
    this.llMainLayout = llMainLayout;
    this.llSelectAll = llSelectAll;
    this.llTopNav = llTopNav;
    this.nsvGroups = nsvGroups;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAiCharacterManageBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent; the returned root has no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAiCharacterManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false so that adding to the parent is done once, by the check below, and
    // only when asked.
    View root = inflater.inflate(R.layout.activity_ai_character_manage, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true; otherwise this line throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAiCharacterManageBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in `id`.
    int id;
    missingId: {
      // Twelve lookups in field order. The first null breaks out, so with both btn_enable and
      // nsv_groups missing, only btn_enable is named.
      id = R.id.btn_enable;
      TextView btnEnable = ViewBindings.findChildViewById(rootView, id);
      if (btnEnable == null) {
        break missingId;
      }

      id = R.id.btn_new_group;
      TextView btnNewGroup = ViewBindings.findChildViewById(rootView, id);
      if (btnNewGroup == null) {
        break missingId;
      }

      id = R.id.fragment_container_search;
      FrameLayout fragmentContainerSearch = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainerSearch == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_select_all_tick;
      ImageView ivSelectAllTick = ViewBindings.findChildViewById(rootView, id);
      if (ivSelectAllTick == null) {
        break missingId;
      }

      id = R.id.ll_action_buttons;
      FrameLayout llActionButtons = ViewBindings.findChildViewById(rootView, id);
      if (llActionButtons == null) {
        break missingId;
      }

      id = R.id.ll_groups_container;
      LinearLayout llGroupsContainer = ViewBindings.findChildViewById(rootView, id);
      if (llGroupsContainer == null) {
        break missingId;
      }

      id = R.id.ll_main_content;
      LinearLayout llMainContent = ViewBindings.findChildViewById(rootView, id);
      if (llMainContent == null) {
        break missingId;
      }

      // The found view is assigned to a ConstraintLayout local here, so a view of another class
      // under this id throws ClassCastException at this point, before later ids are checked.
      id = R.id.ll_main_layout;
      ConstraintLayout llMainLayout = ViewBindings.findChildViewById(rootView, id);
      if (llMainLayout == null) {
        break missingId;
      }

      id = R.id.ll_select_all;
      FrameLayout llSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (llSelectAll == null) {
        break missingId;
      }

      id = R.id.ll_top_nav;
      FrameLayout llTopNav = ViewBindings.findChildViewById(rootView, id);
      if (llTopNav == null) {
        break missingId;
      }

      id = R.id.nsv_groups;
      NestedScrollView nsvGroups = ViewBindings.findChildViewById(rootView, id);
      if (nsvGroups == null) {
        break missingId;
      }

      // Reached only when every lookup returned a view; the root cast is the last check made.
      return new ActivityAiCharacterManageBinding((FrameLayout) rootView, btnEnable, btnNewGroup,
          fragmentContainerSearch, ivBack, ivSelectAllTick, llActionButtons, llGroupsContainer,
          llMainContent, llMainLayout, llSelectAll, llTopNav, nsvGroups);
    }
    // Converts the failing int id into its package:type/entry resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
