/*
 * Binds the item_group_expandable layout: a header frame, a name edit field and text, edit, expand
 * and check images, and a LinearLayout that holds the characters. inflate creates the tree and
 * bind resolves all seven children by ID, throwing on the first one absent. llCharactersContainer
 * is a plain container field, so code outside this class decides what goes into it. The binding
 * adds no state or behaviour beyond holding these references.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class ItemGroupExpandableBinding implements ViewBinding {
	/**
	 * Root of the layout, distinct from llCharactersContainer even though both are LinearLayouts;
	 * bind casts the view it is given to this type.
	 */
	@NonNull
	private final LinearLayout rootView;

	@NonNull
	public final FrameLayout cardGroupHeader;

	@NonNull
	public final EditText etGroupName;

	@NonNull
	public final ImageView ivEditGroup;

	@NonNull
	public final ImageView ivExpandArrow;

	@NonNull
	public final ImageView ivGroupCheck;

	/**
	 * A LinearLayout child of the root rather than the root itself; it is found by ID like the
	 * other views.
	 */
	@NonNull
	public final LinearLayout llCharactersContainer;

	@NonNull
	public final TextView tvGroupName;

	private ItemGroupExpandableBinding(@NonNull LinearLayout rootView,
			@NonNull FrameLayout cardGroupHeader, @NonNull EditText etGroupName,
			@NonNull ImageView ivEditGroup, @NonNull ImageView ivExpandArrow,
			@NonNull ImageView ivGroupCheck, @NonNull LinearLayout llCharactersContainer,
			@NonNull TextView tvGroupName) {
		this.rootView = rootView;
		this.cardGroupHeader = cardGroupHeader;
		this.etGroupName = etGroupName;
		this.ivEditGroup = ivEditGroup;
		this.ivExpandArrow = ivExpandArrow;
		this.ivGroupCheck = ivGroupCheck;
		this.llCharactersContainer = llCharactersContainer;
		this.tvGroupName = tvGroupName;
	}

	@Override
	@NonNull
	public LinearLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static ItemGroupExpandableBinding inflate(@NonNull LayoutInflater inflater) {
		// Uses no parent, so the root gets no parent-derived layout params and is not attached
		// anywhere.
		return inflate(inflater, null, false);
	}

	@NonNull
	public static ItemGroupExpandableBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		// attachToRoot stays false so the result is the item root, not parent. If attachToParent
		// is true, parent must not be null, because addView is called on it directly.
		View root = inflater.inflate(R.layout.item_group_expandable, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static ItemGroupExpandableBinding bind(@NonNull View rootView) {
		// Look up each required child; the first missing one is reported by its ID.
		int id;
		// Seven lookups in a fixed order; the first that returns null ends the block early with id
		// still set to that view's ID.
		missingId: {
			id = R.id.card_group_header;
			FrameLayout cardGroupHeader = ViewBindings.findChildViewById(rootView, id);
			if (cardGroupHeader == null) {
				break missingId;
			}

			id = R.id.et_group_name;
			EditText etGroupName = ViewBindings.findChildViewById(rootView, id);
			if (etGroupName == null) {
				break missingId;
			}

			id = R.id.iv_edit_group;
			ImageView ivEditGroup = ViewBindings.findChildViewById(rootView, id);
			if (ivEditGroup == null) {
				break missingId;
			}

			id = R.id.iv_expand_arrow;
			ImageView ivExpandArrow = ViewBindings.findChildViewById(rootView, id);
			if (ivExpandArrow == null) {
				break missingId;
			}

			id = R.id.iv_group_check;
			ImageView ivGroupCheck = ViewBindings.findChildViewById(rootView, id);
			if (ivGroupCheck == null) {
				break missingId;
			}

			// Its lookup can only succeed if the layout gives this ID to a view that is a
			// LinearLayout; otherwise the cast in the generic lookup fails.
			id = R.id.ll_characters_container;
			LinearLayout llCharactersContainer = ViewBindings.findChildViewById(rootView, id);
			if (llCharactersContainer == null) {
				break missingId;
			}

			id = R.id.tv_group_name;
			TextView tvGroupName = ViewBindings.findChildViewById(rootView, id);
			if (tvGroupName == null) {
				break missingId;
			}

			return new ItemGroupExpandableBinding((LinearLayout) rootView, cardGroupHeader, etGroupName,
					ivEditGroup, ivExpandArrow, ivGroupCheck, llCharactersContainer, tvGroupName);
		}
		// For example, when only ll_characters_container is absent, five lookups succeed before it
		// and the exception names that ID.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
