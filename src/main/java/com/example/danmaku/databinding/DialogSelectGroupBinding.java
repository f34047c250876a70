/*
 * Binds the dialog_select_group layout, a FrameLayout root holding a LinearLayout and three
 * TextViews, to final fields. The LinearLayout is found by the ll_groups_list id and the TextViews
 * by the tv_dialog_title, tv_new_group and tv_save ids. Creation runs through inflate, which
 * delegates to bind, and bind returns only when every child is found.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class DialogSelectGroupBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout llGroupsList;

  @NonNull
  public final TextView tvDialogTitle;

  @NonNull
  public final TextView tvNewGroup;

  @NonNull
  public final TextView tvSave;

  private DialogSelectGroupBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout llGroupsList, @NonNull TextView tvDialogTitle,
      @NonNull TextView tvNewGroup, @NonNull TextView tvSave) {
    this.rootView = rootView;
    this.llGroupsList = llGroupsList;
    this.tvDialogTitle = tvDialogTitle;
    this.tvNewGroup = tvNewGroup;
    this.tvSave = tvSave;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSelectGroupBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without any parent; the caller then places getRoot() in a window or container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSelectGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_select_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSelectGroupBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id and report it below.
    int id;
    missingId: {
      id = R.id.ll_groups_list;
      // The container is resolved as a LinearLayout; if the view with this id has another class,
      // the assignment throws a ClassCastException before the null check runs.
      LinearLayout llGroupsList = ViewBindings.findChildViewById(rootView, id);
      if (llGroupsList == null) {
        break missingId;
      }

      id = R.id.tv_dialog_title;
      TextView tvDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogTitle == null) {
        break missingId;
      }

      id = R.id.tv_new_group;
      TextView tvNewGroup = ViewBindings.findChildViewById(rootView, id);
      if (tvNewGroup == null) {
        break missingId;
      }

      id = R.id.tv_save;
      TextView tvSave = ViewBindings.findChildViewById(rootView, id);
      if (tvSave == null) {
        break missingId;
      }

      // Reaching here means all four lookups returned non-null, so the constructor receives no
      // null reference.
      return new DialogSelectGroupBinding((FrameLayout) rootView, llGroupsList, tvDialogTitle,
          tvNewGroup, tvSave);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
