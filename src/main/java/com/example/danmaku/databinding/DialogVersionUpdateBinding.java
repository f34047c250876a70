/*
 * Binds the dialog_version_update layout to ten views: the LinearLayout root, an ImageView, a
 * nested LinearLayout and seven TextViews, two of them under button-style ids. inflate builds the
 * tree and calls bind, which resolves the nine children by id in turn. The first child bind cannot
 * find ends the lookups, and its resource name goes into a NullPointerException, so a partial
 * binding never escapes. The public final fields let callers set text, images or visibility on
 * each view directly.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class DialogVersionUpdateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as TextView although the id reads like a button, so the layout must declare a TextView
   * or a subclass there; a Button also fits, since it extends TextView.
   */
  @NonNull
  public final TextView btnLater;

  @NonNull
  public final TextView btnUpdate;

  @NonNull
  public final ImageView ivUpdateIcon;

  /**
   * A second LinearLayout, found among the root's descendants by the layoutButtons id.
   */
  @NonNull
  public final LinearLayout layoutButtons;

  @NonNull
  public final TextView tvCurrentVersion;

  @NonNull
  public final TextView tvForceUpdateBadge;

  @NonNull
  public final TextView tvNewVersion;

  @NonNull
  public final TextView tvUpdateLog;

  @NonNull
  public final TextView tvUpdateTitle;

  private DialogVersionUpdateBinding(@NonNull LinearLayout rootView, @NonNull TextView btnLater,
      @NonNull TextView btnUpdate, @NonNull ImageView ivUpdateIcon,
      @NonNull LinearLayout layoutButtons, @NonNull TextView tvCurrentVersion,
      @NonNull TextView tvForceUpdateBadge, @NonNull TextView tvNewVersion,
      @NonNull TextView tvUpdateLog, @NonNull TextView tvUpdateTitle) {
    this.rootView = rootView;
    this.btnLater = btnLater;
    this.btnUpdate = btnUpdate;
    this.ivUpdateIcon = ivUpdateIcon;
    this.layoutButtons = layoutButtons;
    this.tvCurrentVersion = tvCurrentVersion;
    this.tvForceUpdateBadge = tvForceUpdateBadge;
    this.tvNewVersion = tvNewVersion;
    this.tvUpdateLog = tvUpdateLog;
    this.tvUpdateTitle = tvUpdateTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogVersionUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogVersionUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the returned view is the layout's own root, which bind can cast to
    // LinearLayout; getting parent back instead would break that cast.
    View root = inflater.inflate(R.layout.dialog_version_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogVersionUpdateBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id and report it below.
    int id;
    missingId: {
      // The nine lookups run in this order; if the first seven succeed and tvUpdateLog is absent,
      // id is R.id.tvUpdateLog at the break and the earlier locals are discarded.
      id = R.id.btnLater;
      TextView btnLater = ViewBindings.findChildViewById(rootView, id);
      if (btnLater == null) {
        break missingId;
      }

      id = R.id.btnUpdate;
      TextView btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.ivUpdateIcon;
      ImageView ivUpdateIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivUpdateIcon == null) {
        break missingId;
      }

      id = R.id.layoutButtons;
      LinearLayout layoutButtons = ViewBindings.findChildViewById(rootView, id);
      if (layoutButtons == null) {
        break missingId;
      }

      id = R.id.tvCurrentVersion;
      TextView tvCurrentVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentVersion == null) {
        break missingId;
      }

      id = R.id.tvForceUpdateBadge;
      TextView tvForceUpdateBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvForceUpdateBadge == null) {
        break missingId;
      }

      id = R.id.tvNewVersion;
      TextView tvNewVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvNewVersion == null) {
        break missingId;
      }

      id = R.id.tvUpdateLog;
      TextView tvUpdateLog = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateLog == null) {
        break missingId;
      }

      id = R.id.tvUpdateTitle;
      TextView tvUpdateTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateTitle == null) {
        break missingId;
      }

      // Reached only after all nine children were found; the root cast still needs a LinearLayout
      // root.
      return new DialogVersionUpdateBinding((LinearLayout) rootView, btnLater, btnUpdate,
          ivUpdateIcon, layoutButtons, tvCurrentVersion, tvForceUpdateBadge, tvNewVersion,
          tvUpdateLog, tvUpdateTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
