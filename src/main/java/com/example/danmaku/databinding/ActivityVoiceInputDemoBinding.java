/*
 * Wraps the voice-input demo layout, a LinearLayout root with one button. inflate inflates the
 * layout resource and calls bind, which builds the object only if the button is found under the
 * root.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class ActivityVoiceInputDemoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnShowVoiceInput;

  private ActivityVoiceInputDemoBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnShowVoiceInput) {
    this.rootView = rootView;
    this.btnShowVoiceInput = btnShowVoiceInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVoiceInputDemoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVoiceInputDemoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflated root is returned rather than the parent, because attachToRoot is false. It is
    // attached by hand only when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_voice_input_demo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * With one required view, the only failure message names btn_show_voice_input. A root that is
   * not a LinearLayout fails at the cast instead.
   */
  @NonNull
  public static ActivityVoiceInputDemoBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in 'id'.
    int id;
    missingId: {
      id = R.id.btn_show_voice_input;
      Button btnShowVoiceInput = ViewBindings.findChildViewById(rootView, id);
      if (btnShowVoiceInput == null) {
        break missingId;
      }

      // Reached only when the button lookup is non-null; the root cast to LinearLayout happens
      // here.
      return new ActivityVoiceInputDemoBinding((LinearLayout) rootView, btnShowVoiceInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
