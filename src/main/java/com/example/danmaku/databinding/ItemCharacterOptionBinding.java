/*
 * Binds item_character_option, a FrameLayout root holding a background ImageView and an info
 * TextView, to final typed fields. inflate creates the tree and routes it through bind, which
 * checks each child in turn and throws straight away on the first missing one, so callers can read
 * both fields without null checks.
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

/**
 * Binding for {@code item_character_option.xml}.
 */
public final class ItemCharacterOptionBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ImageView ivCharacterBackground;

    @NonNull
    public final TextView tvCharacterInfo;

    private ItemCharacterOptionBinding(@NonNull FrameLayout rootView,
                                       @NonNull ImageView ivCharacterBackground,
                                       @NonNull TextView tvCharacterInfo) {
        this.rootView = rootView;
        this.ivCharacterBackground = ivCharacterBackground;
        this.tvCharacterInfo = tvCharacterInfo;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemCharacterOptionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemCharacterOptionBinding inflate(@NonNull LayoutInflater inflater,
                                                     @Nullable ViewGroup parent,
                                                     boolean attachToParent) {
        // attachToRoot is false so the inflater returns the option's own root; the parent only
        // supplies layout params, and addView below attaches it on request.
        View root = inflater.inflate(R.layout.item_character_option, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemCharacterOptionBinding bind(@NonNull View rootView) {
        // The background is checked first; if it is missing, tv_character_info is never looked up
        // and the message names iv_character_background.
        int id = R.id.iv_character_background;
        ImageView ivCharacterBackground = ViewBindings.findChildViewById(rootView, id);
        if (ivCharacterBackground == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.tv_character_info;
        TextView tvCharacterInfo = ViewBindings.findChildViewById(rootView, id);
        if (tvCharacterInfo == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        // Throws ClassCastException if rootView is not a FrameLayout.
        return new ItemCharacterOptionBinding((FrameLayout) rootView,
                ivCharacterBackground,
                tvCharacterInfo);
    }
}
