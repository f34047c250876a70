/*
 * Binds the item_llm_message_assistant layout, a LinearLayout root with an avatar image and a
 * message text. The structure and IDs match the user-message binding, and only the inflated layout
 * resource differs. inflate builds the view and bind pulls out both children. A binding is only
 * returned when both exist.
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

public final class ItemLlmMessageAssistantBinding implements ViewBinding {
	/**
	 * The root view returned by getRoot; bind casts its argument to LinearLayout.
	 */
	@NonNull
	private final LinearLayout rootView;

	@NonNull
	public final ImageView msgAvatar;

	@NonNull
	public final TextView msgContent;

	private ItemLlmMessageAssistantBinding(@NonNull LinearLayout rootView,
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
	public static ItemLlmMessageAssistantBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static ItemLlmMessageAssistantBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		// Unlike the user-message binding, this inflates item_llm_message_assistant. The view is
		// not attached by the inflater, so the root is returned, and parent must be non-null when
		// attachToParent is true.
		View root = inflater.inflate(R.layout.item_llm_message_assistant, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static ItemLlmMessageAssistantBinding bind(@NonNull View rootView) {
		// Look up each required child; the first missing one is reported by its ID.
		int id;
		// Checks msg_avatar and then msg_content; a null from either breaks out with id naming it.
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

			return new ItemLlmMessageAssistantBinding((LinearLayout) rootView, msgAvatar, msgContent);
		}
		// For example, if msg_content is absent the avatar check passes and the exception names
		// msg_content.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
