/*
 * Binds the views of the about-us layout to typed, final fields so callers skip repeated id
 * lookups. Both inflate overloads build the tree from R.layout.activity_about_us and pass its root
 * to bind. bind looks up each of the eight required children by id in a fixed order. It either
 * returns a binding with every reference filled or throws, naming the first id it could not find.
 * The constructor is private and reached only from bind, so a binding exists only once all its
 * views were found under one root.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class ActivityAboutUsBinding implements ViewBinding {
  /**
   * Top of the tree, returned by getRoot; bind casts the given view to FrameLayout, so a layout
   * with any other root class fails with ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CardView cardContacts;

  @NonNull
  public final ImageView ivAppIcon;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final TextView tvContactBili;

  @NonNull
  public final TextView tvContactQq;

  @NonNull
  public final TextView tvContactXhs;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvVersion;

  private ActivityAboutUsBinding(@NonNull FrameLayout rootView, @NonNull CardView cardContacts,
      @NonNull ImageView ivAppIcon, @NonNull ImageView ivBack, @NonNull TextView tvContactBili,
      @NonNull TextView tvContactQq, @NonNull TextView tvContactXhs, @NonNull TextView tvTitle,
      @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.cardContacts = cardContacts;
    this.ivAppIcon = ivAppIcon;
    this.ivBack = ivBack;
    this.tvContactBili = tvContactBili;
    this.tvContactQq = tvContactQq;
    this.tvContactXhs = tvContactXhs;
    this.tvTitle = tvTitle;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAboutUsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no layout params from a container and is left unattached;
    // the caller must add it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAboutUsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here: the parent, if any, only supplies layout params, and attaching
    // happens below. A null parent with attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.activity_about_us, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAboutUsBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in `id`.
    int id;
    missingId: {
      // Lookups follow the order of the fields, so when several views are missing only the
      // earliest is reported; with iv_back and tv_title both absent, the message names iv_back.
      id = R.id.card_contacts;
      CardView cardContacts = ViewBindings.findChildViewById(rootView, id);
      if (cardContacts == null) {
        break missingId;
      }

      id = R.id.iv_app_icon;
      ImageView ivAppIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivAppIcon == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.tv_contact_bili;
      TextView tvContactBili = ViewBindings.findChildViewById(rootView, id);
      if (tvContactBili == null) {
        break missingId;
      }

      id = R.id.tv_contact_qq;
      TextView tvContactQq = ViewBindings.findChildViewById(rootView, id);
      if (tvContactQq == null) {
        break missingId;
      }

      id = R.id.tv_contact_xhs;
      TextView tvContactXhs = ViewBindings.findChildViewById(rootView, id);
      if (tvContactXhs == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_version;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // The cast runs only after every child was found, so a missing view is reported before a
      // wrong root type.
      return new ActivityAboutUsBinding((FrameLayout) rootView, cardContacts, ivAppIcon, ivBack,
          tvContactBili, tvContactQq, tvContactXhs, tvTitle, tvVersion);
    }
    // Turns the int id into its full resource name in package:type/entry form, so the exception
    // names the view instead of a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
