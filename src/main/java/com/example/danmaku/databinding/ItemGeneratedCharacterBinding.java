/*
 * Gives typed access to the views of the item_generated_character layout: an avatar image, a
 * switch and three text views. Both inflate overloads build the view tree and pass its root to
 * bind. bind looks up every child by ID before it calls the private constructor, so any binding it
 * returns holds all five views. bind also works on a root that was inflated elsewhere.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class ItemGeneratedCharacterBinding implements ViewBinding {
	/**
	 * Returned by getRoot. bind casts the passed view to LinearLayout, so a layout whose root is
	 * another type fails there with ClassCastException.
	 */
	@NonNull
	private final LinearLayout rootView;

	@NonNull
	public final ImageView ivAvatar;

	@NonNull
	public final Switch switchEnable;

	@NonNull
	public final TextView tvDescription;

	@NonNull
	public final TextView tvName;

	@NonNull
	public final TextView tvTag;

	private ItemGeneratedCharacterBinding(@NonNull LinearLayout rootView,
			@NonNull ImageView ivAvatar, @NonNull Switch switchEnable,
			@NonNull TextView tvDescription, @NonNull TextView tvName, @NonNull TextView tvTag) {
		this.rootView = rootView;
		this.ivAvatar = ivAvatar;
		this.switchEnable = switchEnable;
		this.tvDescription = tvDescription;
		this.tvName = tvName;
		this.tvTag = tvTag;
	}

	@Override
	@NonNull
	public LinearLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static ItemGeneratedCharacterBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static ItemGeneratedCharacterBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		// attachToRoot is always false here so the inflater returns the item root rather than
		// parent. parent only supplies layout params, and the view is attached by hand below,
		// which needs a non-null parent whenever attachToParent is true.
		View root = inflater.inflate(R.layout.item_generated_character, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static ItemGeneratedCharacterBinding bind(@NonNull View rootView) {
		// Look up each required child; the first missing one is reported by its ID.
		int id;
		// Any break leaves this labeled block, skipping the return and reaching the throw, with id
		// still set to the ID that failed.
		missingId: {
			id = R.id.iv_avatar;
			ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
			if (ivAvatar == null) {
				break missingId;
			}

			id = R.id.switch_enable;
			Switch switchEnable = ViewBindings.findChildViewById(rootView, id);
			if (switchEnable == null) {
				break missingId;
			}

			id = R.id.tv_description;
			TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
			if (tvDescription == null) {
				break missingId;
			}

			id = R.id.tv_name;
			TextView tvName = ViewBindings.findChildViewById(rootView, id);
			if (tvName == null) {
				break missingId;
			}

			id = R.id.tv_tag;
			TextView tvTag = ViewBindings.findChildViewById(rootView, id);
			if (tvTag == null) {
				break missingId;
			}

			return new ItemGeneratedCharacterBinding((LinearLayout) rootView, ivAvatar,
					switchEnable, tvDescription, tvName, tvTag);
		}
		// For example, if only tv_tag is missing, the first four checks pass, id is R.id.tv_tag,
		// and the message carries that resource's full name.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
