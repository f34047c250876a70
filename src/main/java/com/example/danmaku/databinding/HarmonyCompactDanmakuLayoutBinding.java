/*
 * Wraps the inflated harmony_compact_danmaku_layout tree so callers get typed references to its
 * FrameLayout root and the danmaku_container child instead of repeated findViewById calls. Both
 * inflate overloads build the tree and hand its root to bind, which looks up the one required
 * child and fails at once if it is absent. All fields are final, so the binding keeps pointing at
 * the views it found when bind ran.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

/**
 * Layout binding for the compact danmaku window.
 */
public final class HarmonyCompactDanmakuLayoutBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final FrameLayout danmakuContainer;

    /**
     * Holds the same FrameLayout instance as rootView, because bind passes root for both, so no
     * separate lookup is made for it.
     */
    @NonNull
    public final FrameLayout harmonyCompactRoot;

    private HarmonyCompactDanmakuLayoutBinding(@NonNull FrameLayout rootView,
                                               @NonNull FrameLayout danmakuContainer,
                                               @NonNull FrameLayout harmonyCompactRoot) {
        this.rootView = rootView;
        this.danmakuContainer = danmakuContainer;
        this.harmonyCompactRoot = harmonyCompactRoot;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static HarmonyCompactDanmakuLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static HarmonyCompactDanmakuLayoutBinding inflate(@NonNull LayoutInflater inflater,
                                                             @Nullable ViewGroup parent,
                                                             boolean attachToParent) {
        // Passing parent while attachToRoot is false lets the inflater take layout params from the
        // parent without adding the view, so the returned view is the layout's own root; attaching
        // is done explicitly below and only on request.
        View root = inflater.inflate(R.layout.harmony_compact_danmaku_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static HarmonyCompactDanmakuLayoutBinding bind(@NonNull View rootView) {
        int id = R.id.danmaku_container;
        FrameLayout danmakuContainer = ViewBindings.findChildViewById(rootView, id);
        // The message carries the full resource name of danmaku_container, so a layout that lacks
        // the child fails here rather than later on first use.
        if (danmakuContainer == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        // Throws ClassCastException if rootView is not a FrameLayout, for example a root inflated
        // from another layout.
        FrameLayout root = (FrameLayout) rootView;
        return new HarmonyCompactDanmakuLayoutBinding(root, danmakuContainer, root);
    }
}
