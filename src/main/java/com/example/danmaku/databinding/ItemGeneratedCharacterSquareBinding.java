/*
 * Binds the item_generated_character_square layout: an add control typed as TextView, avatar and
 * gender images, and name, tag and description texts. inflate creates the tree from the layout
 * resource and always ends in bind. bind resolves the six children in a fixed order and builds the
 * instance only if all are present; otherwise it throws. Each binding keeps its views in final
 * fields, so it stays tied to the view tree it was built from.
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

public final class ItemGeneratedCharacterSquareBinding implements ViewBinding {
	/**
	 * bind casts the root to LinearLayout, so the layout's root element has to be a LinearLayout
	 * or subclass.
	 */
	@NonNull
	private final LinearLayout rootView;

	@NonNull
	public final TextView btnAdd;

	@NonNull
	public final ImageView ivAvatar;

	@NonNull
	public final ImageView ivGender;

	@NonNull
	public final TextView tvDescription;

	@NonNull
	public final TextView tvName;

	@NonNull
	public final TextView tvTag;

	private ItemGeneratedCharacterSquareBinding(@NonNull LinearLayout rootView,
			@NonNull TextView btnAdd, @NonNull ImageView ivAvatar, @NonNull ImageView ivGender,
			@NonNull TextView tvDescription, @NonNull TextView tvName, @NonNull TextView tvTag) {
		this.rootView = rootView;
		this.btnAdd = btnAdd;
		this.ivAvatar = ivAvatar;
		this.ivGender = ivGender;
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
	public static ItemGeneratedCharacterSquareBinding inflate(@NonNull LayoutInflater inflater) {
		// With a null parent the root's layout attributes from XML have no container to produce
		// layout params, and the view stays detached.
		return inflate(inflater, null, false);
	}

	@NonNull
	public static ItemGeneratedCharacterSquareBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		// The inflater never attaches the view itself, so inflate hands bind the item root rather
		// than the parent. Attaching is done by hand on the next lines, and only when
		// attachToParent is true.
		View root = inflater.inflate(R.layout.item_generated_character_square, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static ItemGeneratedCharacterSquareBinding bind(@NonNull View rootView) {
		// Look up each required child; the first missing one is reported by its ID.
		int id;
		// Lookups run in this order and stop at the first missing view, so only one ID is ever
		// reported, even if several views are missing.
		missingId: {
			id = R.id.btn_add;
			TextView btnAdd = ViewBindings.findChildViewById(rootView, id);
			if (btnAdd == null) {
				break missingId;
			}

			id = R.id.iv_avatar;
			ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
			if (ivAvatar == null) {
				break missingId;
			}

			id = R.id.iv_gender;
			ImageView ivGender = ViewBindings.findChildViewById(rootView, id);
			if (ivGender == null) {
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

			return new ItemGeneratedCharacterSquareBinding((LinearLayout) rootView, btnAdd, ivAvatar,
					ivGender, tvDescription, tvName, tvTag);
		}
		// The name is resolved from the resources of the root's context. If btn_add and iv_gender
		// are both missing, only btn_add is named.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
