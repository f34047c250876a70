/*
 * Binds the item_llm_message_user layout, whose LinearLayout root holds an avatar image and a
 * message text under the same IDs the assistant-message binding uses. inflate produces the tree
 * from item_llm_message_user and hands it to bind. bind returns a binding only if both children
 * are present and otherwise throws naming the missing one.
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

public final class ItemLlmMessageUserBinding implements ViewBinding {
	/**
	 * Typed LinearLayout because bind casts its argument to it; another root type fails with
	 * ClassCastException.
	 */
	@NonNull
	private final LinearLayout rootView;

	@NonNull
	public final ImageView msgAvatar;

	@NonNull
	public final TextView msgContent;

	private ItemLlmMessageUserBinding(@NonNull LinearLayout rootView,
			@NonNull ImageView msgAvatar, @NonNull TextView msgContent) {
		this.rootView = rootView;
		this.msgAvatar = msgAvatar;
		this.msgContent = msgContent;
	}

	@Override
	@NonNull
	public LinearLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static ItemLlmMessageUserBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static ItemLlmMessageUserBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		// Only the layout resource separates this from the assistant binding. The root is returned
		// unattached unless attachToParent is true, which needs a non-null parent.
		View root = inflater.inflate(R.layout.item_llm_message_user, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static ItemLlmMessageUserBinding bind(@NonNull View rootView) {
		// Look up each required child; the first missing one is reported by its ID.
		int id;
		// A failed lookup breaks out with id left at the view that was not found, skipping
		// construction.
		missingId: {
			id = R.id.msg_avatar;
			ImageView msgAvatar = ViewBindings.findChildViewById(rootView, id);
			if (msgAvatar == null) {
				break missingId;
			}

			id = R.id.msg_content;
			TextView msgContent = ViewBindings.findChildViewById(rootView, id);
			if (msgContent == null) {
				break missingId;
			}

			return new ItemLlmMessageUserBinding((LinearLayout) rootView, msgAvatar, msgContent);
		}
		// If msg_avatar is missing, msg_content is never looked up and the message names
		// msg_avatar.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
