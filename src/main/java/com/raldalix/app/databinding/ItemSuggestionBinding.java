/*
 * Wraps the item_suggestion layout so its LinearLayout root and two TextViews can be reached as
 * fields after a single lookup pass. Both inflate overloads inflate the layout detached and add it
 * to the parent only when asked. They then hand the root to bind, which resolves the children and
 * builds the instance.
 */
package com.raldalix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldalix.app.R;

public final class ItemSuggestionBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final TextView tvSugText;

  public final TextView tvSugVibe;

  private ItemSuggestionBinding(LinearLayout rootView, TextView tvSugText, TextView tvSugVibe) {
    this.rootView = rootView;
    this.tvSugText = tvSugText;
    this.tvSugVibe = tvSugVibe;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ItemSuggestionBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemSuggestionBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Passing false keeps the returned view as the layout's own root rather than the parent, while
    // the parent can still supply layout params; attaching is done by hand below.
    View root = inflater.inflate(R.layout.item_suggestion, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemSuggestionBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.tvSugText;
      TextView tvSugText = ViewBindings.findChildViewById(rootView, id);
      if (tvSugText == null) {
        break missingId;
      }

      id = R.id.tvSugVibe;
      TextView tvSugVibe = ViewBindings.findChildViewById(rootView, id);
      if (tvSugVibe == null) {
        break missingId;
      }

      // The root is cast, so a layout whose root is not a LinearLayout fails here with
      // ClassCastException.
      return new ItemSuggestionBinding((LinearLayout) rootView, tvSugText, tvSugVibe);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
