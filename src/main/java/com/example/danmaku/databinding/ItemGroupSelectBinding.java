/*
 * Binds the item_group_select layout, a FrameLayout root with a check image and a group name text.
 * The inflate overloads create the root from the layout and pass it to bind, which requires both
 * children and throws when one is missing. Callers use the two public final fields to show a group
 * and its selection mark.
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

public final class ItemGroupSelectBinding implements ViewBinding {
	/**
	 * bind casts the root to FrameLayout, so changing the layout's root element type breaks bind.
	 */
	@NonNull
	private final FrameLayout rootView;

	@NonNull
	public final ImageView ivGroupCheck;

	@NonNull
	public final TextView tvGroupName;

	private ItemGroupSelectBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivGroupCheck,
			@NonNull TextView tvGroupName) {
		this.rootView = rootView;
		this.ivGroupCheck = ivGroupCheck;
		this.tvGroupName = tvGroupName;
	}

	@Override
	@NonNull
	public FrameLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static ItemGroupSelectBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static ItemGroupSelectBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		// The view is inflated unattached so the root is returned; attaching happens only when
		// attachToParent is true, and then parent must be non-null.
		View root = inflater.inflate(R.layout.item_group_select, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static ItemGroupSelectBinding bind(@NonNull View rootView) {
		// Look up each required child; the first missing one is reported by its ID.
		int id;
		// Only two lookups: iv_group_check first, then tv_group_name. The first missing one is the
		// one reported.
		missingId: {
			id = R.id.iv_group_check;
			ImageView ivGroupCheck = ViewBindings.findChildViewById(rootView, id);
			if (ivGroupCheck == null) {
				break missingId;
			}

			id = R.id.tv_group_name;
			TextView tvGroupName = ViewBindings.findChildViewById(rootView, id);
			if (tvGroupName == null) {
				break missingId;
			}

			return new ItemGroupSelectBinding((FrameLayout) rootView, ivGroupCheck, tvGroupName);
		}
		// If both views are missing, id is still R.id.iv_group_check, since the block exits at the
		// first failed lookup.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
