/*
 * Binds the side_drawer layout, a RelativeLayout root with avatar and setting images, three
 * LinearLayout sections and username, member expiry and setting texts. inflate builds the tree and
 * passes its root to bind. bind looks up all eight children and throws on the first missing one,
 * so a returned binding always holds every view. The sections are exposed as plain LinearLayouts,
 * so code outside this class handles what they contain and how they respond.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class SideDrawerBinding implements ViewBinding {
	/**
	 * Unlike the item bindings, the root here is a RelativeLayout. bind casts the passed view to
	 * that type, so a different root element fails with ClassCastException.
	 */
	@NonNull
	private final RelativeLayout rootView;

	@NonNull
	public final ImageView ivAvatar;

	@NonNull
	public final ImageView ivSetting;

	/**
	 * llContentItems, llSettings and llUserInfo are LinearLayouts found by ID below the root. Each
	 * lookup only succeeds if the layout gives its ID to a view of that type.
	 */
	@NonNull
	public final LinearLayout llContentItems;

	@NonNull
	public final LinearLayout llSettings;

	@NonNull
	public final LinearLayout llUserInfo;

	@NonNull
	public final TextView tvMemberExpiry;

	@NonNull
	public final TextView tvSetting;

	@NonNull
	public final TextView tvUsername;

	private SideDrawerBinding(@NonNull RelativeLayout rootView, @NonNull ImageView ivAvatar,
			@NonNull ImageView ivSetting, @NonNull LinearLayout llContentItems,
			@NonNull LinearLayout llSettings, @NonNull LinearLayout llUserInfo,
			@NonNull TextView tvMemberExpiry, @NonNull TextView tvSetting,
			@NonNull TextView tvUsername) {
		this.rootView = rootView;
		this.ivAvatar = ivAvatar;
		this.ivSetting = ivSetting;
		this.llContentItems = llContentItems;
		this.llSettings = llSettings;
		this.llUserInfo = llUserInfo;
		this.tvMemberExpiry = tvMemberExpiry;
		this.tvSetting = tvSetting;
		this.tvUsername = tvUsername;
	}

	@Override
	@NonNull
	public RelativeLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static SideDrawerBinding inflate(@NonNull LayoutInflater inflater) {
		// Without a parent, the drawer's root layout attributes from XML get no layout params from
		// a container, and the view is returned detached.
		return inflate(inflater, null, false);
	}

	@NonNull
	public static SideDrawerBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		// attachToRoot is false so the RelativeLayout root is returned instead of parent. When
		// attachToParent is true, parent must be non-null for addView.
		View root = inflater.inflate(R.layout.side_drawer, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static SideDrawerBinding bind(@NonNull View rootView) {
		// Look up each required child; the first missing one is reported by its ID.
		int id;
		// Eight lookups in a fixed order. id is updated before each one, so after a break it
		// always names the view that was not found.
		missingId: {
			id = R.id.iv_avatar;
			ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
			if (ivAvatar == null) {
				break missingId;
			}

			id = R.id.iv_setting;
			ImageView ivSetting = ViewBindings.findChildViewById(rootView, id);
			if (ivSetting == null) {
				break missingId;
			}

			id = R.id.ll_content_items;
			LinearLayout llContentItems = ViewBindings.findChildViewById(rootView, id);
			if (llContentItems == null) {
				break missingId;
			}

			id = R.id.ll_settings;
			LinearLayout llSettings = ViewBindings.findChildViewById(rootView, id);
			if (llSettings == null) {
				break missingId;
			}

			id = R.id.ll_user_info;
			LinearLayout llUserInfo = ViewBindings.findChildViewById(rootView, id);
			if (llUserInfo == null) {
				break missingId;
			}

			id = R.id.tv_member_expiry;
			TextView tvMemberExpiry = ViewBindings.findChildViewById(rootView, id);
			if (tvMemberExpiry == null) {
				break missingId;
			}

			id = R.id.tv_setting;
			TextView tvSetting = ViewBindings.findChildViewById(rootView, id);
			if (tvSetting == null) {
				break missingId;
			}

			id = R.id.tv_username;
			TextView tvUsername = ViewBindings.findChildViewById(rootView, id);
			if (tvUsername == null) {
				break missingId;
			}

			return new SideDrawerBinding((RelativeLayout) rootView, ivAvatar, ivSetting,
					llContentItems, llSettings, llUserInfo, tvMemberExpiry, tvSetting, tvUsername);
		}
		// For example, if only tv_username is missing, the first seven checks pass, id is
		// R.id.tv_username, and the exception names that resource.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
