/*
 * Wraps the overlay_bubble layout, whose root LinearLayout is also the rootBubble view, so binding
 * needs no child lookups. Inflation runs detached, attaches to the parent only on request, and
 * then passes the root to bind.
 */
package com.raldalix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.raldalix.app.R;

public final class OverlayBubbleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout rootBubble;

  private OverlayBubbleBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout rootBubble) {
    this.rootView = rootView;
    this.rootBubble = rootBubble;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayBubbleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayBubbleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.overlay_bubble, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayBubbleBinding bind(@NonNull View rootView) {
    // Checked explicitly because the NonNull annotation is not enforced at runtime.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // rootBubble is the same object as rootView; a root of any other type throws
    // ClassCastException here.
    LinearLayout rootBubble = (LinearLayout) rootView;

    return new OverlayBubbleBinding((LinearLayout) rootView, rootBubble);
  }
}
