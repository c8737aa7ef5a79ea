/*
 * Holds typed, non-null references to the views of the fragment_home layout, so callers reach them
 * as fields instead of looking them up again and again. Both inflate overloads inflate that layout
 * and pass the resulting root to bind. bind resolves each required view under the root and either
 * builds the binding through the private constructor or throws, naming the first view it could not
 * find. Once built, a binding never changes: every reference is final, and getRoot returns the
 * outer FrameLayout, the same object stored in homeRoot.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.elvarex.cloudstream3.R;

public final class FragmentHomeBinding implements ViewBinding {
  /**
   * The inflated layout's outer view, kept private so callers reach it only through getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ExtendedFloatingActionButton homeApiFab;

  @NonNull
  public final LinearLayout homeApiHolder;

  @NonNull
  public final MaterialButton homeChangeApi;

  @NonNull
  public final FrameLayout homeLoading;

  @NonNull
  public final LinearLayout homeLoadingError;

  @NonNull
  public final ShimmerFrameLayout homeLoadingShimmer;

  @NonNull
  public final RecyclerView homeMasterRecycler;

  @NonNull
  public final ImageView homePreviewReloadProvider;

  @NonNull
  public final ImageView homePreviewSearchButton;

  @NonNull
  public final ExtendedFloatingActionButton homeRandom;

  @NonNull
  public final ImageView homeRandomButtonTv;

  @NonNull
  public final MaterialButton homeReloadConnectionGoToDownloads;

  @NonNull
  public final MaterialButton homeReloadConnectionOpenInBrowser;

  @NonNull
  public final MaterialButton homeReloadConnectionerror;

  /**
   * Not looked up by id: bind fills it with the root view itself, so it is always the same object
   * as rootView.
   */
  @NonNull
  public final FrameLayout homeRoot;

  @NonNull
  public final ImageView homeSwitchAccount;

  @NonNull
  public final TextView resultErrorText;

  /**
   * Private so that every instance comes from bind, which has already checked that each argument
   * is present; the constructor itself only stores the arguments, with no checks of its own.
   */
  private FragmentHomeBinding(@NonNull FrameLayout rootView,
      @NonNull ExtendedFloatingActionButton homeApiFab, @NonNull LinearLayout homeApiHolder,
      @NonNull MaterialButton homeChangeApi, @NonNull FrameLayout homeLoading,
      @NonNull LinearLayout homeLoadingError, @NonNull ShimmerFrameLayout homeLoadingShimmer,
      @NonNull RecyclerView homeMasterRecycler, @NonNull ImageView homePreviewReloadProvider,
      @NonNull ImageView homePreviewSearchButton, @NonNull ExtendedFloatingActionButton homeRandom,
      @NonNull ImageView homeRandomButtonTv,
      @NonNull MaterialButton homeReloadConnectionGoToDownloads,
      @NonNull MaterialButton homeReloadConnectionOpenInBrowser,
      @NonNull MaterialButton homeReloadConnectionerror, @NonNull FrameLayout homeRoot,
      @NonNull ImageView homeSwitchAccount, @NonNull TextView resultErrorText) {
    this.rootView = rootView;
    this.homeApiFab = homeApiFab;
    this.homeApiHolder = homeApiHolder;
    this.homeChangeApi = homeChangeApi;
    this.homeLoading = homeLoading;
    this.homeLoadingError = homeLoadingError;
    this.homeLoadingShimmer = homeLoadingShimmer;
    this.homeMasterRecycler = homeMasterRecycler;
    this.homePreviewReloadProvider = homePreviewReloadProvider;
    this.homePreviewSearchButton = homePreviewSearchButton;
    this.homeRandom = homeRandom;
    this.homeRandomButtonTv = homeRandomButtonTv;
    this.homeReloadConnectionGoToDownloads = homeReloadConnectionGoToDownloads;
    this.homeReloadConnectionOpenInBrowser = homeReloadConnectionOpenInBrowser;
    this.homeReloadConnectionerror = homeReloadConnectionerror;
    this.homeRoot = homeRoot;
    this.homeSwitchAccount = homeSwitchAccount;
    this.resultErrorText = resultErrorText;
  }

  /**
   * Narrows the ViewBinding return type to FrameLayout, so callers get the concrete root without a
   * cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the layout's own layout_ attributes on its root get no container
   * to turn them into layout params, and the root is attached nowhere; the caller must add it to a
   * hierarchy itself.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A non-null parent supplies layout params during inflation even when attachToParent is false;
   * passing attachToParent true requires a non-null parent, because parent.addView is then called
   * on it.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false here and attaches by hand afterwards, because inflating with
    // attachToRoot true would return the parent instead of the layout's own top view, and bind
    // needs that top view to cast it to FrameLayout.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so if a required view is missing, the exception is thrown with root
    // already added to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step sets id before its lookup, so when a lookup returns null the break leaves id
    // holding that view's id for the message below. Lookups run in a fixed order and stop at the
    // first miss: if both home_api_fab and home_random were absent, only home_api_fab is reported.
    missingId: {
      id = R.id.home_api_fab;
      // findChildViewById searches below the root, not the root itself; a view found under the
      // right id but of another class fails the implicit cast to the local's type with
      // ClassCastException instead of yielding null.
      ExtendedFloatingActionButton homeApiFab = ViewBindings.findChildViewById(rootView, id);
      if (homeApiFab == null) {
        break missingId;
      }

      id = R.id.home_api_holder;
      LinearLayout homeApiHolder = ViewBindings.findChildViewById(rootView, id);
      if (homeApiHolder == null) {
        break missingId;
      }

      id = R.id.home_change_api;
      MaterialButton homeChangeApi = ViewBindings.findChildViewById(rootView, id);
      if (homeChangeApi == null) {
        break missingId;
      }

      id = R.id.home_loading;
      FrameLayout homeLoading = ViewBindings.findChildViewById(rootView, id);
      if (homeLoading == null) {
        break missingId;
      }

      id = R.id.home_loading_error;
      LinearLayout homeLoadingError = ViewBindings.findChildViewById(rootView, id);
      if (homeLoadingError == null) {
        break missingId;
      }

      id = R.id.home_loading_shimmer;
      ShimmerFrameLayout homeLoadingShimmer = ViewBindings.findChildViewById(rootView, id);
      if (homeLoadingShimmer == null) {
        break missingId;
      }

      id = R.id.home_master_recycler;
      RecyclerView homeMasterRecycler = ViewBindings.findChildViewById(rootView, id);
      if (homeMasterRecycler == null) {
        break missingId;
      }

      id = R.id.home_preview_reload_provider;
      ImageView homePreviewReloadProvider = ViewBindings.findChildViewById(rootView, id);
      if (homePreviewReloadProvider == null) {
        break missingId;
      }

      id = R.id.home_preview_search_button;
      ImageView homePreviewSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (homePreviewSearchButton == null) {
        break missingId;
      }

      id = R.id.home_random;
      ExtendedFloatingActionButton homeRandom = ViewBindings.findChildViewById(rootView, id);
      if (homeRandom == null) {
        break missingId;
      }

      id = R.id.home_random_button_tv;
      ImageView homeRandomButtonTv = ViewBindings.findChildViewById(rootView, id);
      if (homeRandomButtonTv == null) {
        break missingId;
      }

      id = R.id.home_reload_connection_go_to_downloads;
      MaterialButton homeReloadConnectionGoToDownloads = ViewBindings.findChildViewById(rootView, id);
      if (homeReloadConnectionGoToDownloads == null) {
        break missingId;
      }

      id = R.id.home_reload_connection_open_in_browser;
      MaterialButton homeReloadConnectionOpenInBrowser = ViewBindings.findChildViewById(rootView, id);
      if (homeReloadConnectionOpenInBrowser == null) {
        break missingId;
      }

      id = R.id.home_reload_connectionerror;
      MaterialButton homeReloadConnectionerror = ViewBindings.findChildViewById(rootView, id);
      if (homeReloadConnectionerror == null) {
        break missingId;
      }

      // The root is this view itself, so it is cast rather than searched for; a root that is not a
      // FrameLayout throws ClassCastException here, but only once every earlier lookup has
      // succeeded.
      FrameLayout homeRoot = (FrameLayout) rootView;

      id = R.id.home_switch_account;
      ImageView homeSwitchAccount = ViewBindings.findChildViewById(rootView, id);
      if (homeSwitchAccount == null) {
        break missingId;
      }

      id = R.id.result_error_text;
      TextView resultErrorText = ViewBindings.findChildViewById(rootView, id);
      if (resultErrorText == null) {
        break missingId;
      }

      // Reached only when every lookup found its view, so every argument handed to the constructor
      // is non-null; rootView is cast again and serves both as the root and, through homeRoot, as
      // a named field.
      return new FragmentHomeBinding((FrameLayout) rootView, homeApiFab, homeApiHolder,
          homeChangeApi, homeLoading, homeLoadingError, homeLoadingShimmer, homeMasterRecycler,
          homePreviewReloadProvider, homePreviewSearchButton, homeRandom, homeRandomButtonTv,
          homeReloadConnectionGoToDownloads, homeReloadConnectionOpenInBrowser,
          homeReloadConnectionerror, homeRoot, homeSwitchAccount, resultErrorText);
    }
    // Turns the numeric id into its resource name so the message names the view, for example
    // "Missing required view with ID: com.elvarex.cloudstream3:id/home_random".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
