package com.raldalix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldalix.app.R;

/**
 * Binding for activity_main, whose root is a ScrollView; every view that the main screen uses is a
 * required child.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnAcceptConsent;

  @NonNull
  public final Button btnCheckUpdate;

  @NonNull
  public final Button btnDeleteAccount;

  @NonNull
  public final Button btnDownloadUpdate;

  @NonNull
  public final Button btnEditAdminCreds;

  @NonNull
  public final Button btnGrantOverlay;

  @NonNull
  public final Button btnOpenA11y;

  @NonNull
  public final Button btnRegister;

  @NonNull
  public final Button btnShareApp;

  @NonNull
  public final Button btnSignIn;

  @NonNull
  public final Button btnSignOut;

  @NonNull
  public final Button btnToggleOverlay;

  @NonNull
  public final Button btnToggleServerBox;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final EditText etServerUrl;

  @NonNull
  public final EditText etUsername;

  @NonNull
  public final LinearLayout llAccountActions;

  @NonNull
  public final LinearLayout llAuthForm;

  @NonNull
  public final LinearLayout llServerUrlBox;

  @NonNull
  public final LinearLayout llUpdateCard;

  @NonNull
  public final Switch switchAlwaysShow;

  @NonNull
  public final TextView tvA11yStatus;

  @NonNull
  public final TextView tvAccountStatus;

  @NonNull
  public final TextView tvOverlayPermStatus;

  @NonNull
  public final TextView tvServerSyncStatus;

  @NonNull
  public final TextView tvUpdateDetails;

  @NonNull
  public final TextView tvUpdateTitle;

  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull Button btnAcceptConsent,
      @NonNull Button btnCheckUpdate, @NonNull Button btnDeleteAccount,
      @NonNull Button btnDownloadUpdate, @NonNull Button btnEditAdminCreds,
      @NonNull Button btnGrantOverlay, @NonNull Button btnOpenA11y, @NonNull Button btnRegister,
      @NonNull Button btnShareApp, @NonNull Button btnSignIn, @NonNull Button btnSignOut,
      @NonNull Button btnToggleOverlay, @NonNull Button btnToggleServerBox,
      @NonNull EditText etPassword, @NonNull EditText etServerUrl, @NonNull EditText etUsername,
      @NonNull LinearLayout llAccountActions, @NonNull LinearLayout llAuthForm,
      @NonNull LinearLayout llServerUrlBox, @NonNull LinearLayout llUpdateCard,
      @NonNull Switch switchAlwaysShow, @NonNull TextView tvA11yStatus,
      @NonNull TextView tvAccountStatus, @NonNull TextView tvOverlayPermStatus,
      @NonNull TextView tvServerSyncStatus, @NonNull TextView tvUpdateDetails,
      @NonNull TextView tvUpdateTitle) {
    this.rootView = rootView;
    this.btnAcceptConsent = btnAcceptConsent;
    this.btnCheckUpdate = btnCheckUpdate;
    this.btnDeleteAccount = btnDeleteAccount;
    this.btnDownloadUpdate = btnDownloadUpdate;
    this.btnEditAdminCreds = btnEditAdminCreds;
    this.btnGrantOverlay = btnGrantOverlay;
    this.btnOpenA11y = btnOpenA11y;
    this.btnRegister = btnRegister;
    this.btnShareApp = btnShareApp;
    this.btnSignIn = btnSignIn;
    this.btnSignOut = btnSignOut;
    this.btnToggleOverlay = btnToggleOverlay;
    this.btnToggleServerBox = btnToggleServerBox;
    this.etPassword = etPassword;
    this.etServerUrl = etServerUrl;
    this.etUsername = etUsername;
    this.llAccountActions = llAccountActions;
    this.llAuthForm = llAuthForm;
    this.llServerUrlBox = llServerUrlBox;
    this.llUpdateCard = llUpdateCard;
    this.switchAlwaysShow = switchAlwaysShow;
    this.tvA11yStatus = tvA11yStatus;
    this.tvAccountStatus = tvAccountStatus;
    this.tvOverlayPermStatus = tvOverlayPermStatus;
    this.tvServerSyncStatus = tvServerSyncStatus;
    this.tvUpdateDetails = tvUpdateDetails;
    this.tvUpdateTitle = tvUpdateTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.btnAcceptConsent;
      Button btnAcceptConsent = ViewBindings.findChildViewById(rootView, id);
      if (btnAcceptConsent == null) {
        break missingId;
      }

      id = R.id.btnCheckUpdate;
      Button btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdate == null) {
        break missingId;
      }

      id = R.id.btnDeleteAccount;
      Button btnDeleteAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteAccount == null) {
        break missingId;
      }

      id = R.id.btnDownloadUpdate;
      Button btnDownloadUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnDownloadUpdate == null) {
        break missingId;
      }

      id = R.id.btnEditAdminCreds;
      Button btnEditAdminCreds = ViewBindings.findChildViewById(rootView, id);
      if (btnEditAdminCreds == null) {
        break missingId;
      }

      id = R.id.btnGrantOverlay;
      Button btnGrantOverlay = ViewBindings.findChildViewById(rootView, id);
      if (btnGrantOverlay == null) {
        break missingId;
      }

      id = R.id.btnOpenA11y;
      Button btnOpenA11y = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenA11y == null) {
        break missingId;
      }

      id = R.id.btnRegister;
      Button btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      id = R.id.btnShareApp;
      Button btnShareApp = ViewBindings.findChildViewById(rootView, id);
      if (btnShareApp == null) {
        break missingId;
      }

      id = R.id.btnSignIn;
      Button btnSignIn = ViewBindings.findChildViewById(rootView, id);
      if (btnSignIn == null) {
        break missingId;
      }

      id = R.id.btnSignOut;
      Button btnSignOut = ViewBindings.findChildViewById(rootView, id);
      if (btnSignOut == null) {
        break missingId;
      }

      id = R.id.btnToggleOverlay;
      Button btnToggleOverlay = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleOverlay == null) {
        break missingId;
      }

      id = R.id.btnToggleServerBox;
      Button btnToggleServerBox = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleServerBox == null) {
        break missingId;
      }

      id = R.id.etPassword;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.etServerUrl;
      EditText etServerUrl = ViewBindings.findChildViewById(rootView, id);
      if (etServerUrl == null) {
        break missingId;
      }

      id = R.id.etUsername;
      EditText etUsername = ViewBindings.findChildViewById(rootView, id);
      if (etUsername == null) {
        break missingId;
      }

      id = R.id.llAccountActions;
      LinearLayout llAccountActions = ViewBindings.findChildViewById(rootView, id);
      if (llAccountActions == null) {
        break missingId;
      }

      id = R.id.llAuthForm;
      LinearLayout llAuthForm = ViewBindings.findChildViewById(rootView, id);
      if (llAuthForm == null) {
        break missingId;
      }

      id = R.id.llServerUrlBox;
      LinearLayout llServerUrlBox = ViewBindings.findChildViewById(rootView, id);
      if (llServerUrlBox == null) {
        break missingId;
      }

      id = R.id.llUpdateCard;
      LinearLayout llUpdateCard = ViewBindings.findChildViewById(rootView, id);
      if (llUpdateCard == null) {
        break missingId;
      }

      id = R.id.switchAlwaysShow;
      Switch switchAlwaysShow = ViewBindings.findChildViewById(rootView, id);
      if (switchAlwaysShow == null) {
        break missingId;
      }

      id = R.id.tvA11yStatus;
      TextView tvA11yStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvA11yStatus == null) {
        break missingId;
      }

      id = R.id.tvAccountStatus;
      TextView tvAccountStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountStatus == null) {
        break missingId;
      }

      id = R.id.tvOverlayPermStatus;
      TextView tvOverlayPermStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvOverlayPermStatus == null) {
        break missingId;
      }

      id = R.id.tvServerSyncStatus;
      TextView tvServerSyncStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvServerSyncStatus == null) {
        break missingId;
      }

      id = R.id.tvUpdateDetails;
      TextView tvUpdateDetails = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateDetails == null) {
        break missingId;
      }

      id = R.id.tvUpdateTitle;
      TextView tvUpdateTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateTitle == null) {
        break missingId;
      }

      return new ActivityMainBinding((ScrollView) rootView, btnAcceptConsent, btnCheckUpdate,
          btnDeleteAccount, btnDownloadUpdate, btnEditAdminCreds, btnGrantOverlay, btnOpenA11y,
          btnRegister, btnShareApp, btnSignIn, btnSignOut, btnToggleOverlay, btnToggleServerBox,
          etPassword, etServerUrl, etUsername, llAccountActions, llAuthForm, llServerUrlBox,
          llUpdateCard, switchAlwaysShow, tvA11yStatus, tvAccountStatus, tvOverlayPermStatus,
          tvServerSyncStatus, tvUpdateDetails, tvUpdateTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
