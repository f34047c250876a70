/*
 * Wraps the dialog_custom_input layout, whose LinearLayout root holds a back button, an edit text,
 * a send button and a text view for sensitive-word output. inflate builds the tree and passes it
 * to bind, which finds the four children in order and throws an exception naming the first one
 * that is missing.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class DialogCustomInputBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final EditText editText;

  @NonNull
  public final Button sendButton;

  @NonNull
  public final TextView sensitiveWordPreview;

  private DialogCustomInputBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton backButton, @NonNull EditText editText, @NonNull Button sendButton,
      @NonNull TextView sensitiveWordPreview) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.editText = editText;
    this.sendButton = sendButton;
    this.sensitiveWordPreview = sensitiveWordPreview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCustomInputBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCustomInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Created unattached to take layout parameters from parent; adding it is done only when
    // attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_custom_input, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCustomInputBinding bind(@NonNull View rootView) {
    int id;
    // Each id is stored before its lookup, so a break leaves id naming the view that was not
    // found: with send_button missing, back_button and edit_text succeed and send_button is
    // reported.
    missingId: {
      id = R.id.back_button;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.edit_text;
      EditText editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      id = R.id.send_button;
      Button sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.sensitive_word_preview;
      TextView sensitiveWordPreview = ViewBindings.findChildViewById(rootView, id);
      if (sensitiveWordPreview == null) {
        break missingId;
      }

      // Unlike the other dialogs, this root must be a LinearLayout; any other root type fails this
      // cast.
      return new DialogCustomInputBinding((LinearLayout) rootView, backButton, editText, sendButton,
          sensitiveWordPreview);
    }
    // Reached only by a break, so id always names a lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
