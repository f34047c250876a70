/*
 * Binds the views of the local model test screen to typed fields, including a custom danmaku
 * overlay and a message list. The inflate overloads build the activity_local_model_test layout and
 * pass its root to bind, which also accepts a root the caller already has. bind checks nine child
 * views in a fixed order and throws on the first missing one, so every field of a built instance
 * is non-null. The root itself is exposed twice, through getRoot and as localModelTestRoot.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;
import com.example.danmaku.app.ui.localtest.DanmakuOverlayView;

public final class ActivityLocalModelTestBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnAuto;

  @NonNull
  public final Button btnPrompt;

  @NonNull
  public final Button btnSelectModel;

  @NonNull
  public final Button btnSend;

  @NonNull
  public final Button btnUseDownloaded;

  /**
   * Typed as the app's own overlay class. The lookup returns whatever type the variable asks for,
   * so a view with this id but of another class fails with ClassCastException at the assignment in
   * bind.
   */
  @NonNull
  public final DanmakuOverlayView danmakuOverlay;

  @NonNull
  public final EditText etUserInput;

  /**
   * Refers to the same object as rootView rather than to a separate child view.
   */
  @NonNull
  public final ConstraintLayout localModelTestRoot;

  @NonNull
  public final RecyclerView rvMessages;

  @NonNull
  public final TextView tvModelInfo;

  /**
   * Many parameters share a type, five of them Button. Swapping two in a call still compiles but
   * binds the wrong view to a field, so the argument order in bind must follow this list.
   */
  private ActivityLocalModelTestBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnAuto, @NonNull Button btnPrompt, @NonNull Button btnSelectModel,
      @NonNull Button btnSend, @NonNull Button btnUseDownloaded,
      @NonNull DanmakuOverlayView danmakuOverlay, @NonNull EditText etUserInput,
      @NonNull ConstraintLayout localModelTestRoot, @NonNull RecyclerView rvMessages,
      @NonNull TextView tvModelInfo) {
    this.rootView = rootView;
    this.btnAuto = btnAuto;
    this.btnPrompt = btnPrompt;
    this.btnSelectModel = btnSelectModel;
    this.btnSend = btnSend;
    this.btnUseDownloaded = btnUseDownloaded;
    this.danmakuOverlay = danmakuOverlay;
    this.etUserInput = etUserInput;
    this.localModelTestRoot = localModelTestRoot;
    this.rvMessages = rvMessages;
    this.tvModelInfo = tvModelInfo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLocalModelTestBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the caller must add getRoot() to a hierarchy before the screen shows
    // anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLocalModelTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never left to the inflater. It is done explicitly below, so the view passed to
    // bind is always the layout root and never the parent.
    View root = inflater.inflate(R.layout.activity_local_model_test, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLocalModelTestBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // Storing the id before each lookup keeps id pointing at the view being checked, so the code
      // after the block can report it.
      id = R.id.btn_auto;
      Button btnAuto = ViewBindings.findChildViewById(rootView, id);
      if (btnAuto == null) {
        break missingId;
      }

      id = R.id.btn_prompt;
      Button btnPrompt = ViewBindings.findChildViewById(rootView, id);
      if (btnPrompt == null) {
        break missingId;
      }

      id = R.id.btn_select_model;
      Button btnSelectModel = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectModel == null) {
        break missingId;
      }

      id = R.id.btn_send;
      Button btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.btn_use_downloaded;
      Button btnUseDownloaded = ViewBindings.findChildViewById(rootView, id);
      if (btnUseDownloaded == null) {
        break missingId;
      }

      id = R.id.danmaku_overlay;
      DanmakuOverlayView danmakuOverlay = ViewBindings.findChildViewById(rootView, id);
      if (danmakuOverlay == null) {
        break missingId;
      }

      id = R.id.et_user_input;
      EditText etUserInput = ViewBindings.findChildViewById(rootView, id);
      if (etUserInput == null) {
        break missingId;
      }

      // No lookup or null check here, and id is left unchanged, because this field is the root
      // itself. A root of the wrong type fails here with ClassCastException rather than with the
      // missing-view exception.
      ConstraintLayout localModelTestRoot = (ConstraintLayout) rootView;

      id = R.id.rv_messages;
      RecyclerView rvMessages = ViewBindings.findChildViewById(rootView, id);
      if (rvMessages == null) {
        break missingId;
      }

      id = R.id.tv_model_info;
      TextView tvModelInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvModelInfo == null) {
        break missingId;
      }

      // The first argument and localModelTestRoot are the same root view.
      return new ActivityLocalModelTestBinding((ConstraintLayout) rootView, btnAuto, btnPrompt,
          btnSelectModel, btnSend, btnUseDownloaded, danmakuOverlay, etUserInput, localModelTestRoot,
          rvMessages, tvModelInfo);
    }
    // id holds the identifier of the first view, in check order, that was not found. For example,
    // if every other view is present but tv_model_info is absent, the message names tv_model_info.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
