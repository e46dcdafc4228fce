package com.raldalix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldalix.app.R;

/**
 * Binding for dialog_admin_credentials, whose root is a LinearLayout holding the required fields
 * and buttons.
 */
public final class DialogAdminCredentialsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCancelAdminCreds;

  @NonNull
  public final Button btnSaveAdminCreds;

  @NonNull
  public final EditText etCurrentAdminPassword;

  @NonNull
  public final EditText etNewAdminPassword;

  @NonNull
  public final EditText etNewAdminUsername;

  private DialogAdminCredentialsBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnCancelAdminCreds, @NonNull Button btnSaveAdminCreds,
      @NonNull EditText etCurrentAdminPassword, @NonNull EditText etNewAdminPassword,
      @NonNull EditText etNewAdminUsername) {
    this.rootView = rootView;
    this.btnCancelAdminCreds = btnCancelAdminCreds;
    this.btnSaveAdminCreds = btnSaveAdminCreds;
    this.etCurrentAdminPassword = etCurrentAdminPassword;
    this.etNewAdminPassword = etNewAdminPassword;
    this.etNewAdminUsername = etNewAdminUsername;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAdminCredentialsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAdminCredentialsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_admin_credentials, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAdminCredentialsBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.btnCancelAdminCreds;
      Button btnCancelAdminCreds = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelAdminCreds == null) {
        break missingId;
      }

      id = R.id.btnSaveAdminCreds;
      Button btnSaveAdminCreds = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveAdminCreds == null) {
        break missingId;
      }

      id = R.id.etCurrentAdminPassword;
      EditText etCurrentAdminPassword = ViewBindings.findChildViewById(rootView, id);
      if (etCurrentAdminPassword == null) {
        break missingId;
      }

      id = R.id.etNewAdminPassword;
      EditText etNewAdminPassword = ViewBindings.findChildViewById(rootView, id);
      if (etNewAdminPassword == null) {
        break missingId;
      }

      id = R.id.etNewAdminUsername;
      EditText etNewAdminUsername = ViewBindings.findChildViewById(rootView, id);
      if (etNewAdminUsername == null) {
        break missingId;
      }

      return new DialogAdminCredentialsBinding((LinearLayout) rootView, btnCancelAdminCreds,
          btnSaveAdminCreds, etCurrentAdminPassword, etNewAdminPassword, etNewAdminUsername);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
