/*
 * Maps the activity_create_ai_character layout onto eleven typed view fields under a FrameLayout
 * root, including an input field, a list and several LinearLayout groups. Either inflate overload
 * builds the tree from that layout and hands it to bind, which resolves each child by id in a
 * fixed order. If every lookup succeeds, bind calls the private constructor, so all fields are set
 * together. If one fails, it stops at once and throws a NullPointerException carrying that id's
 * resource name.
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

public final class ActivityCreateAiCharacterBinding implements ViewBinding {
  /**
   * Root view handed to bind, cast to FrameLayout; getRoot returns this same instance.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout btnGenerating;

  @NonNull
  public final LinearLayout btnQuickGenerate;

  @NonNull
  public final EditText etCharacterInput;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivGeneratingAnimation;

  @NonNull
  public final LinearLayout llDefaultButtons;

  @NonNull
  public final LinearLayout llGroupSelector;

  @NonNull
  public final LinearLayout llGroupSelectorContainer;

  /**
   * Declared as FrameLayout, so the view with id ll_top_nav must be a FrameLayout, or bind fails
   * with a ClassCastException when the lookup result is assigned.
   */
  @NonNull
  public final FrameLayout llTopNav;

  @NonNull
  public final RecyclerView rvCharacterList;

  @NonNull
  public final TextView tvGroupName;

  private ActivityCreateAiCharacterBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout btnGenerating, @NonNull LinearLayout btnQuickGenerate,
      @NonNull EditText etCharacterInput, @NonNull ImageView ivBack,
      @NonNull ImageView ivGeneratingAnimation, @NonNull LinearLayout llDefaultButtons,
      @NonNull LinearLayout llGroupSelector, @NonNull LinearLayout llGroupSelectorContainer,
      @NonNull FrameLayout llTopNav, @NonNull RecyclerView rvCharacterList,
      @NonNull TextView tvGroupName) {
    this.rootView = rootView;
    this.btnGenerating = btnGenerating;
    this.btnQuickGenerate = btnQuickGenerate;
    this.etCharacterInput = etCharacterInput;
    this.ivBack = ivBack;
    this.ivGeneratingAnimation = ivGeneratingAnimation;
    this.llDefaultButtons = llDefaultButtons;
    this.llGroupSelector = llGroupSelector;
    this.llGroupSelectorContainer = llGroupSelectorContainer;
    this.llTopNav = llTopNav;
    this.rvCharacterList = rvCharacterList;
    this.tvGroupName = tvGroupName;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCreateAiCharacterBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes have no container to be resolved against, and
    // the tree is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCreateAiCharacterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. When attachToParent is true, the root is added with
    // addView, so parent must not be null in that case.
    View root = inflater.inflate(R.layout.activity_create_ai_character, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCreateAiCharacterBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this block skips the constructor and falls through to the throw, with id
    // left at the failed lookup. Order matters for the report: if both et_character_input and
    // tv_group_name are missing, the third lookup breaks first and only et_character_input is
    // named.
    missingId: {
      id = R.id.btn_generating;
      LinearLayout btnGenerating = ViewBindings.findChildViewById(rootView, id);
      if (btnGenerating == null) {
        break missingId;
      }

      id = R.id.btn_quick_generate;
      LinearLayout btnQuickGenerate = ViewBindings.findChildViewById(rootView, id);
      if (btnQuickGenerate == null) {
        break missingId;
      }

      id = R.id.et_character_input;
      EditText etCharacterInput = ViewBindings.findChildViewById(rootView, id);
      if (etCharacterInput == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_generating_animation;
      ImageView ivGeneratingAnimation = ViewBindings.findChildViewById(rootView, id);
      if (ivGeneratingAnimation == null) {
        break missingId;
      }

      id = R.id.ll_default_buttons;
      LinearLayout llDefaultButtons = ViewBindings.findChildViewById(rootView, id);
      if (llDefaultButtons == null) {
        break missingId;
      }

      id = R.id.ll_group_selector;
      LinearLayout llGroupSelector = ViewBindings.findChildViewById(rootView, id);
      if (llGroupSelector == null) {
        break missingId;
      }

      // This id is separate from ll_group_selector above; both must exist for bind to succeed.
      id = R.id.ll_group_selector_container;
      LinearLayout llGroupSelectorContainer = ViewBindings.findChildViewById(rootView, id);
      if (llGroupSelectorContainer == null) {
        break missingId;
      }

      id = R.id.ll_top_nav;
      FrameLayout llTopNav = ViewBindings.findChildViewById(rootView, id);
      if (llTopNav == null) {
        break missingId;
      }

      id = R.id.rv_character_list;
      RecyclerView rvCharacterList = ViewBindings.findChildViewById(rootView, id);
      if (rvCharacterList == null) {
        break missingId;
      }

      id = R.id.tv_group_name;
      TextView tvGroupName = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupName == null) {
        break missingId;
      }

      // All eleven lookups succeeded, so every argument is non-null.
      return new ActivityCreateAiCharacterBinding((FrameLayout) rootView, btnGenerating,
          btnQuickGenerate, etCharacterInput, ivBack, ivGeneratingAnimation, llDefaultButtons,
          llGroupSelector, llGroupSelectorContainer, llTopNav, rvCharacterList, tvGroupName);
    }
    // Runs only after a break; getResourceName gives a readable name instead of the raw integer
    // id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
