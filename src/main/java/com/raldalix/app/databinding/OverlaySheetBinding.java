/*
 * Wraps the overlay_sheet layout: a LinearLayout root holding a close button, a tone-cycling
 * control, a suggestions container, and TextViews for the active contact, batch badge, cycle
 * label, error and intel text. Both inflate overloads inflate detached, attach to the parent only
 * on request, then call bind. bind resolves each child by ID in a fixed order. It either returns a
 * fully populated instance or throws, naming the first ID it could not find. fanRootContainer is
 * the root view itself rather than a looked-up child.
 */
package com.raldalix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldalix.app.R;

public final class OverlaySheetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCloseSheet;

  @NonNull
  public final LinearLayout btnCycleTones;

  /**
   * Same object as rootView, since the layout root carries this ID.
   */
  @NonNull
  public final LinearLayout fanRootContainer;

  @NonNull
  public final LinearLayout llSuggestions;

  @NonNull
  public final TextView tvActiveContact;

  @NonNull
  public final TextView tvBatchBadge;

  @NonNull
  public final TextView tvCycleLabel;

  @NonNull
  public final TextView tvOverlayError;

  @NonNull
  public final TextView tvOverlayIntel;

  private OverlaySheetBinding(@NonNull LinearLayout rootView, @NonNull TextView btnCloseSheet,
      @NonNull LinearLayout btnCycleTones, @NonNull LinearLayout fanRootContainer,
      @NonNull LinearLayout llSuggestions, @NonNull TextView tvActiveContact,
      @NonNull TextView tvBatchBadge, @NonNull TextView tvCycleLabel,
      @NonNull TextView tvOverlayError, @NonNull TextView tvOverlayIntel) {
    this.rootView = rootView;
    this.btnCloseSheet = btnCloseSheet;
    this.btnCycleTones = btnCycleTones;
    this.fanRootContainer = fanRootContainer;
    this.llSuggestions = llSuggestions;
    this.tvActiveContact = tvActiveContact;
    this.tvBatchBadge = tvBatchBadge;
    this.tvCycleLabel = tvCycleLabel;
    this.tvOverlayError = tvOverlayError;
    this.tvOverlayIntel = tvOverlayIntel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlaySheetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlaySheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.overlay_sheet, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlaySheetBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      // Lookup order decides the error: if both tvBatchBadge and tvOverlayIntel were absent, the
      // message would name tvBatchBadge because its check runs first.
      id = R.id.btnCloseSheet;
      TextView btnCloseSheet = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseSheet == null) {
        break missingId;
      }

      id = R.id.btnCycleTones;
      // findChildViewById is generic, so a view with this ID but a different type fails with
      // ClassCastException here instead of reaching the missing-ID path.
      LinearLayout btnCycleTones = ViewBindings.findChildViewById(rootView, id);
      if (btnCycleTones == null) {
        break missingId;
      }

      // Taken from the root by a cast rather than by a lookup, so it can never trigger the
      // missing-ID branch.
      LinearLayout fanRootContainer = (LinearLayout) rootView;

      id = R.id.llSuggestions;
      LinearLayout llSuggestions = ViewBindings.findChildViewById(rootView, id);
      if (llSuggestions == null) {
        break missingId;
      }

      id = R.id.tvActiveContact;
      TextView tvActiveContact = ViewBindings.findChildViewById(rootView, id);
      if (tvActiveContact == null) {
        break missingId;
      }

      id = R.id.tvBatchBadge;
      TextView tvBatchBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvBatchBadge == null) {
        break missingId;
      }

      id = R.id.tvCycleLabel;
      TextView tvCycleLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvCycleLabel == null) {
        break missingId;
      }

      id = R.id.tvOverlayError;
      TextView tvOverlayError = ViewBindings.findChildViewById(rootView, id);
      if (tvOverlayError == null) {
        break missingId;
      }

      id = R.id.tvOverlayIntel;
      TextView tvOverlayIntel = ViewBindings.findChildViewById(rootView, id);
      if (tvOverlayIntel == null) {
        break missingId;
      }

      // Several arguments share the TextView type, so this order must match the constructor's
      // parameter order exactly; a swap would still compile.
      return new OverlaySheetBinding((LinearLayout) rootView, btnCloseSheet, btnCycleTones,
          fanRootContainer, llSuggestions, tvActiveContact, tvBatchBadge, tvCycleLabel,
          tvOverlayError, tvOverlayIntel);
    }
    // Reached only through a break, so id still holds the ID whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
