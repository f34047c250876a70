/*
 * Binds the item_group_card layout, whose FrameLayout root holds a card, a prompt edit field, a
 * switch image and a group name text. The inflate overloads produce the root and delegate to bind,
 * which finds each child by ID and returns a binding only when all four exist. Callers read the
 * public final fields to fill in or listen to the views.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class ItemGroupCardBinding implements ViewBinding {
	/**
	 * Typed as FrameLayout because bind casts the root to that class. A different root type in the
	 * layout throws ClassCastException in bind.
	 */
	@NonNull
	private final FrameLayout rootView;

	@NonNull
	public final CardView cardGroup;

	@NonNull
	public final EditText etGroupPrompt;

	@NonNull
	public final ImageView ivGroupSwitch;

	@NonNull
	public final TextView tvGroupName;

	private ItemGroupCardBinding(@NonNull FrameLayout rootView, @NonNull CardView cardGroup,
			@NonNull EditText etGroupPrompt, @NonNull ImageView ivGroupSwitch,
			@NonNull TextView tvGroupName) {
		this.rootView = rootView;
		this.cardGroup = cardGroup;
		this.etGroupPrompt = etGroupPrompt;
		this.ivGroupSwitch = ivGroupSwitch;
		this.tvGroupName = tvGroupName;
	}

	@Override
	@NonNull
	public FrameLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static ItemGroupCardBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static ItemGroupCardBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		// Passing false keeps the returned view as the card's root; parent only supplies layout
		// params here. addView below requires a non-null parent when attachToParent is true.
		View root = inflater.inflate(R.layout.item_group_card, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static ItemGroupCardBinding bind(@NonNull View rootView) {
		// Look up each required child; the first missing one is reported by its ID.
		int id;
		// A missing child breaks out of the block with id naming it; reaching the return means all
		// four were found.
		missingId: {
			id = R.id.card_group;
			CardView cardGroup = ViewBindings.findChildViewById(rootView, id);
			if (cardGroup == null) {
				break missingId;
			}

			id = R.id.et_group_prompt;
			EditText etGroupPrompt = ViewBindings.findChildViewById(rootView, id);
			if (etGroupPrompt == null) {
				break missingId;
			}

			id = R.id.iv_group_switch;
			ImageView ivGroupSwitch = ViewBindings.findChildViewById(rootView, id);
			if (ivGroupSwitch == null) {
				break missingId;
			}

			id = R.id.tv_group_name;
			TextView tvGroupName = ViewBindings.findChildViewById(rootView, id);
			if (tvGroupName == null) {
				break missingId;
			}

			return new ItemGroupCardBinding((FrameLayout) rootView, cardGroup, etGroupPrompt,
					ivGroupSwitch, tvGroupName);
		}
		// For example, a layout without et_group_prompt passes the card_group check, fails the
		// next one, and the exception names et_group_prompt.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
