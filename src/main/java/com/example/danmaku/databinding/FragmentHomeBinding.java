/*
 * Holds typed references to the views of the fragment_home layout, whose root is a FrameLayout.
 * The inflate overloads inflate that layout and pass its root to bind. bind looks up each of eight
 * required children in turn and throws a NullPointerException naming the first missing id;
 * otherwise it builds the binding through the private constructor. getRoot returns that same root.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout countdownContainer;

  @NonNull
  public final ImageView ivBg;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final ImageView ivName;

  @NonNull
  public final ImageView ivSearch;

  @NonNull
  public final ImageView ivStopIcon;

  @NonNull
  public final ImageView launchBarrageButtonFragment;

  @NonNull
  public final TextView tvCountdownTime;

  /**
   * Arguments are positional and six of them are ImageView, so the call in bind must keep this
   * exact order or fields would silently receive the wrong views.
   */
  private FragmentHomeBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout countdownContainer, @NonNull ImageView ivBg, @NonNull ImageView ivLogo,
      @NonNull ImageView ivName, @NonNull ImageView ivSearch, @NonNull ImageView ivStopIcon,
      @NonNull ImageView launchBarrageButtonFragment, @NonNull TextView tvCountdownTime) {
    this.rootView = rootView;
    this.countdownContainer = countdownContainer;
    this.ivBg = ivBg;
    this.ivLogo = ivLogo;
    this.ivName = ivName;
    this.ivSearch = ivSearch;
    this.ivStopIcon = ivStopIcon;
    this.launchBarrageButtonFragment = launchBarrageButtonFragment;
    this.tvCountdownTime = tvCountdownTime;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach false and adds the root to parent by hand, so bind gets the
    // layout root; a null parent combined with attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its id first, and the first null result breaks out of the block with id
    // still naming that view.
    missingId: {
      id = R.id.countdown_container;
      FrameLayout countdownContainer = ViewBindings.findChildViewById(rootView, id);
      if (countdownContainer == null) {
        break missingId;
      }

      id = R.id.iv_bg;
      ImageView ivBg = ViewBindings.findChildViewById(rootView, id);
      if (ivBg == null) {
        break missingId;
      }

      id = R.id.iv_logo;
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.iv_name;
      ImageView ivName = ViewBindings.findChildViewById(rootView, id);
      if (ivName == null) {
        break missingId;
      }

      id = R.id.iv_search;
      ImageView ivSearch = ViewBindings.findChildViewById(rootView, id);
      if (ivSearch == null) {
        break missingId;
      }

      id = R.id.iv_stop_icon;
      ImageView ivStopIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivStopIcon == null) {
        break missingId;
      }

      id = R.id.launch_barrage_button_fragment;
      ImageView launchBarrageButtonFragment = ViewBindings.findChildViewById(rootView, id);
      if (launchBarrageButtonFragment == null) {
        break missingId;
      }

      id = R.id.tv_countdown_time;
      TextView tvCountdownTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCountdownTime == null) {
        break missingId;
      }

      // Only reached when all eight lookups succeeded; rootView must be a FrameLayout, or this
      // cast throws ClassCastException.
      return new FragmentHomeBinding((FrameLayout) rootView, countdownContainer, ivBg, ivLogo,
          ivName, ivSearch, ivStopIcon, launchBarrageButtonFragment, tvCountdownTime);
    }
    // getResourceName turns the leftover id into a readable name, such as
    // com.example.danmaku:id/iv_logo, for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
