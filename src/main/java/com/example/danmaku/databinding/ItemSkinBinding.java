/*
 * Binds the item_skin layout, a LinearLayout root holding a text view for the skin code and an
 * image view for the skin picture. Both inflate overloads inflate item_skin and return bind's
 * result. bind finds the two children by their camel-case IDs and throws if either is absent.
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

public final class ItemSkinBinding implements ViewBinding {
	/**
	 * bind casts the root to LinearLayout, so the layout must keep a LinearLayout root.
	 */
	@NonNull
	private final LinearLayout rootView;

	@NonNull
	public final TextView skinCode;

	@NonNull
	public final ImageView skinImage;

	private ItemSkinBinding(@NonNull LinearLayout rootView, @NonNull TextView skinCode,
			@NonNull ImageView skinImage) {
		this.rootView = rootView;
		this.skinCode = skinCode;
		this.skinImage = skinImage;
	}

	@Override
	@NonNull
	public LinearLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static ItemSkinBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static ItemSkinBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		// The inflater does not attach the view, so the item root comes back; attaching happens by
		// hand only when attachToParent is true, and then parent must be non-null.
		View root = inflater.inflate(R.layout.item_skin, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static ItemSkinBinding bind(@NonNull View rootView) {
		// Look up each required child; the first missing one is reported by its ID.
		int id;
		// The two lookups run skinCode then skinImage. The first null ends the block with id
		// holding that view's ID.
		missingId: {
			id = R.id.skinCode;
			TextView skinCode = ViewBindings.findChildViewById(rootView, id);
			if (skinCode == null) {
				break missingId;
			}

			id = R.id.skinImage;
			ImageView skinImage = ViewBindings.findChildViewById(rootView, id);
			if (skinImage == null) {
				break missingId;
			}

			return new ItemSkinBinding((LinearLayout) rootView, skinCode, skinImage);
		}
		// For example, if skinImage is missing the skinCode check passes and the message names
		// skinImage.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
