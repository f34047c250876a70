/*
 * Binds the views of the model-download screen layout to typed fields, so a caller can reach them
 * without repeated lookups. A caller gets an instance from either inflate overload, which builds
 * the layout and hands its root to bind, or calls bind directly on a root it already has. bind
 * looks up seven required child views in a fixed order and throws on the first one that is absent.
 * A constructed instance therefore always holds non-null references to all seven.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class ActivityLlmModelDownloadBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnDownload;

  @NonNull
  public final EditText etModelUrl;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ProgressBar progressDownload;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvDownloadStatus;

  @NonNull
  public final TextView tvTitle;

  private ActivityLlmModelDownloadBinding(@NonNull FrameLayout rootView,
      @NonNull Button btnDownload, @NonNull EditText etModelUrl, @NonNull ImageView ivBack,
      @NonNull ProgressBar progressDownload, @NonNull ConstraintLayout topBar,
      @NonNull TextView tvDownloadStatus, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnDownload = btnDownload;
    this.etModelUrl = etModelUrl;
    this.ivBack = ivBack;
    this.progressDownload = progressDownload;
    this.topBar = topBar;
    this.tvDownloadStatus = tvDownloadStatus;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLlmModelDownloadBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and false, the inflated root gets no layout parameters from a parent, and
    // the caller must attach getRoot() to a view hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLlmModelDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so attachment happens only in the step below. The
    // parent is still passed so that the root's layout attributes are resolved against it.
    View root = inflater.inflate(R.layout.activity_llm_model_download, parent, false);
    if (attachToParent) {
      // When attachToParent is true the parent must be non-null, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLlmModelDownloadBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // Each lookup first stores its id in id, so after a break leaves the block, id still names
      // the view that was missing. For example, if btn_download is found but et_model_url is not,
      // the exception names et_model_url.
      id = R.id.btn_download;
      Button btnDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnDownload == null) {
        break missingId;
      }

      id = R.id.et_model_url;
      EditText etModelUrl = ViewBindings.findChildViewById(rootView, id);
      if (etModelUrl == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.progress_download;
      ProgressBar progressDownload = ViewBindings.findChildViewById(rootView, id);
      if (progressDownload == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_download_status;
      TextView tvDownloadStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadStatus == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the root given to bind is not a FrameLayout.
      return new ActivityLlmModelDownloadBinding((FrameLayout) rootView, btnDownload, etModelUrl,
          ivBack, progressDownload, topBar, tvDownloadStatus, tvTitle);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full resource
    // name, so the message shows a readable name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
