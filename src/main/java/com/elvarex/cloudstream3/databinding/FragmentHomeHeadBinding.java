/*
 * Gathers typed references to the views of the fragment_home_head layout, whose root is a
 * LinearLayout, into one object with final fields. Both inflate overloads inflate that layout
 * without attaching it, add the result to a parent if asked, and hand the root to bind. bind looks
 * up each required view below the root in a fixed order and takes the root itself as homeHeader.
 * It then either returns a fully populated binding through the private constructor or throws a
 * NullPointerException naming the first id it could not find. Instances share no state, and
 * nothing is reassigned after construction.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.elvarex.cloudstream3.R;

public final class FragmentHomeHeadBinding implements ViewBinding {
  /**
   * Outer LinearLayout of the inflated layout, returned by getRoot; homeHeader refers to the same
   * object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView alternateHomeHeadProfileCard;

  @NonNull
  public final LinearLayout alternateHomeHeadProfilePadding;

  @NonNull
  public final ImageView alternateHomeHeadProfilePic;

  @NonNull
  public final LinearLayout alternativeAccountPadding;

  @NonNull
  public final FrameLayout homeBookmarkParentItemTitle;

  @NonNull
  public final RecyclerView homeBookmarkedChildRecyclerview;

  @NonNull
  public final LinearLayout homeBookmarkedHolder;

  @NonNull
  public final CardView homeHeadProfileCard;

  @NonNull
  public final LinearLayout homeHeadProfilePadding;

  @NonNull
  public final ImageView homeHeadProfilePic;

  /**
   * Filled from the root by a cast, never by an id search, so it is identical to rootView.
   */
  @NonNull
  public final LinearLayout homeHeader;

  /**
   * Held as a plain View, so a view of any class under this id satisfies bind, and callers get
   * only View methods unless they cast it themselves.
   */
  @NonNull
  public final View homeNonePadding;

  @NonNull
  public final LinearLayout homePadding;

  @NonNull
  public final Chip homePlanToWatchBtt;

  @NonNull
  public final TextView homePreviewBookmark;

  @NonNull
  public final TextView homePreviewInfo;

  @NonNull
  public final MaterialButton homePreviewPlay;

  @NonNull
  public final LinearLayout homePreviewTitleHolder;

  @NonNull
  public final ViewPager2 homePreviewViewpager;

  @NonNull
  public final FrameLayout homePreviewViewpagerText;

  @NonNull
  public final LinearLayout homeProviderRow;

  @NonNull
  public final LinearLayout homeProviderRowHolder;

  @NonNull
  public final HorizontalScrollView homeProviderRowScroll;

  @NonNull
  public final EditText homeProviderSearch;

  /**
   * This is the androidx.appcompat SearchView, not android.widget.SearchView; the layout must
   * declare a class assignable to it, or bind fails with ClassCastException at this view's lookup.
   */
  @NonNull
  public final SearchView homeSearch;

  @NonNull
  public final Chip homeTypeCompletedBtt;

  @NonNull
  public final Chip homeTypeDroppedBtt;

  @NonNull
  public final Chip homeTypeOnHoldBtt;

  @NonNull
  public final Chip homeTypeWatchingBtt;

  @NonNull
  public final RecyclerView homeWatchChildRecyclerview;

  @NonNull
  public final LinearLayout homeWatchHolder;

  @NonNull
  public final TextView homeWatchParentItemTitle;

  /**
   * Only bind calls this, after every lookup has succeeded. The argument order must match the
   * order of the call in bind: many arguments share a type, such as LinearLayout, Chip, CardView
   * or TextView, so swapping two of them would still compile while binding the wrong views.
   */
  private FragmentHomeHeadBinding(@NonNull LinearLayout rootView,
      @NonNull CardView alternateHomeHeadProfileCard,
      @NonNull LinearLayout alternateHomeHeadProfilePadding,
      @NonNull ImageView alternateHomeHeadProfilePic,
      @NonNull LinearLayout alternativeAccountPadding,
      @NonNull FrameLayout homeBookmarkParentItemTitle,
      @NonNull RecyclerView homeBookmarkedChildRecyclerview,
      @NonNull LinearLayout homeBookmarkedHolder, @NonNull CardView homeHeadProfileCard,
      @NonNull LinearLayout homeHeadProfilePadding, @NonNull ImageView homeHeadProfilePic,
      @NonNull LinearLayout homeHeader, @NonNull View homeNonePadding,
      @NonNull LinearLayout homePadding, @NonNull Chip homePlanToWatchBtt,
      @NonNull TextView homePreviewBookmark, @NonNull TextView homePreviewInfo,
      @NonNull MaterialButton homePreviewPlay, @NonNull LinearLayout homePreviewTitleHolder,
      @NonNull ViewPager2 homePreviewViewpager, @NonNull FrameLayout homePreviewViewpagerText,
      @NonNull LinearLayout homeProviderRow, @NonNull LinearLayout homeProviderRowHolder,
      @NonNull HorizontalScrollView homeProviderRowScroll, @NonNull EditText homeProviderSearch,
      @NonNull SearchView homeSearch, @NonNull Chip homeTypeCompletedBtt,
      @NonNull Chip homeTypeDroppedBtt, @NonNull Chip homeTypeOnHoldBtt,
      @NonNull Chip homeTypeWatchingBtt, @NonNull RecyclerView homeWatchChildRecyclerview,
      @NonNull LinearLayout homeWatchHolder, @NonNull TextView homeWatchParentItemTitle) {
    this.rootView = rootView;
    this.alternateHomeHeadProfileCard = alternateHomeHeadProfileCard;
    this.alternateHomeHeadProfilePadding = alternateHomeHeadProfilePadding;
    this.alternateHomeHeadProfilePic = alternateHomeHeadProfilePic;
    this.alternativeAccountPadding = alternativeAccountPadding;
    this.homeBookmarkParentItemTitle = homeBookmarkParentItemTitle;
    this.homeBookmarkedChildRecyclerview = homeBookmarkedChildRecyclerview;
    this.homeBookmarkedHolder = homeBookmarkedHolder;
    this.homeHeadProfileCard = homeHeadProfileCard;
    this.homeHeadProfilePadding = homeHeadProfilePadding;
    this.homeHeadProfilePic = homeHeadProfilePic;
    this.homeHeader = homeHeader;
    this.homeNonePadding = homeNonePadding;
    this.homePadding = homePadding;
    this.homePlanToWatchBtt = homePlanToWatchBtt;
    this.homePreviewBookmark = homePreviewBookmark;
    this.homePreviewInfo = homePreviewInfo;
    this.homePreviewPlay = homePreviewPlay;
    this.homePreviewTitleHolder = homePreviewTitleHolder;
    this.homePreviewViewpager = homePreviewViewpager;
    this.homePreviewViewpagerText = homePreviewViewpagerText;
    this.homeProviderRow = homeProviderRow;
    this.homeProviderRowHolder = homeProviderRowHolder;
    this.homeProviderRowScroll = homeProviderRowScroll;
    this.homeProviderSearch = homeProviderSearch;
    this.homeSearch = homeSearch;
    this.homeTypeCompletedBtt = homeTypeCompletedBtt;
    this.homeTypeDroppedBtt = homeTypeDroppedBtt;
    this.homeTypeOnHoldBtt = homeTypeOnHoldBtt;
    this.homeTypeWatchingBtt = homeTypeWatchingBtt;
    this.homeWatchChildRecyclerview = homeWatchChildRecyclerview;
    this.homeWatchHolder = homeWatchHolder;
    this.homeWatchParentItemTitle = homeWatchParentItemTitle;
  }

  /**
   * Returns the concrete LinearLayout type instead of View, so callers can use it without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for the three-argument overload with no parent: the root is left detached and gets
   * no layout params from a container.
   */
  @NonNull
  public static FragmentHomeHeadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true needs a non-null parent, because parent.addView is then called on it; a
   * non-null parent with false still shapes the root's layout params without adding the root.
   */
  @NonNull
  public static FragmentHomeHeadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so that inflate returns this layout's own LinearLayout; with true it would
    // return parent, and the cast in bind would then test the wrong view.
    View root = inflater.inflate(R.layout.fragment_home_head, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so when a required view is missing the exception is thrown with
    // root already inside parent.
    return bind(root);
  }

  /**
   * Works on any view whose subtree holds every required id, for example a root that some caller
   * inflated itself. The root must be a LinearLayout, or the cast that yields homeHeader throws
   * ClassCastException, and that cast is only reached once the first ten lookups have passed.
   */
  @NonNull
  public static FragmentHomeHeadBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each id is assigned before its lookup, so that when a null result breaks out of this block,
    // id still names the view that was missing. Order matters for the report: with both
    // alternate_home_head_profile_card and home_search absent, only the profile card is named.
    missingId: {
      id = R.id.alternate_home_head_profile_card;
      // findChildViewById searches the children of rootView and their descendants, but never
      // rootView itself; a match of the wrong class fails the implicit cast to CardView here with
      // ClassCastException, not with the missing-view message.
      CardView alternateHomeHeadProfileCard = ViewBindings.findChildViewById(rootView, id);
      if (alternateHomeHeadProfileCard == null) {
        break missingId;
      }

      id = R.id.alternate_home_head_profile_padding;
      LinearLayout alternateHomeHeadProfilePadding = ViewBindings.findChildViewById(rootView, id);
      if (alternateHomeHeadProfilePadding == null) {
        break missingId;
      }

      id = R.id.alternate_home_head_profile_pic;
      ImageView alternateHomeHeadProfilePic = ViewBindings.findChildViewById(rootView, id);
      if (alternateHomeHeadProfilePic == null) {
        break missingId;
      }

      id = R.id.alternative_account_padding;
      LinearLayout alternativeAccountPadding = ViewBindings.findChildViewById(rootView, id);
      if (alternativeAccountPadding == null) {
        break missingId;
      }

      id = R.id.home_bookmark_parent_item_title;
      FrameLayout homeBookmarkParentItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (homeBookmarkParentItemTitle == null) {
        break missingId;
      }

      id = R.id.home_bookmarked_child_recyclerview;
      RecyclerView homeBookmarkedChildRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (homeBookmarkedChildRecyclerview == null) {
        break missingId;
      }

      id = R.id.home_bookmarked_holder;
      LinearLayout homeBookmarkedHolder = ViewBindings.findChildViewById(rootView, id);
      if (homeBookmarkedHolder == null) {
        break missingId;
      }

      id = R.id.home_head_profile_card;
      CardView homeHeadProfileCard = ViewBindings.findChildViewById(rootView, id);
      if (homeHeadProfileCard == null) {
        break missingId;
      }

      id = R.id.home_head_profile_padding;
      LinearLayout homeHeadProfilePadding = ViewBindings.findChildViewById(rootView, id);
      if (homeHeadProfilePadding == null) {
        break missingId;
      }

      id = R.id.home_head_profile_pic;
      ImageView homeHeadProfilePic = ViewBindings.findChildViewById(rootView, id);
      if (homeHeadProfilePic == null) {
        break missingId;
      }

      // The root is not among its own children, so it is taken directly with a cast instead of a
      // lookup.
      LinearLayout homeHeader = (LinearLayout) rootView;

      id = R.id.home_none_padding;
      // Typed as View, so any class under home_none_padding passes; only its absence stops bind.
      View homeNonePadding = ViewBindings.findChildViewById(rootView, id);
      if (homeNonePadding == null) {
        break missingId;
      }

      id = R.id.home_padding;
      LinearLayout homePadding = ViewBindings.findChildViewById(rootView, id);
      if (homePadding == null) {
        break missingId;
      }

      id = R.id.home_plan_to_watch_btt;
      Chip homePlanToWatchBtt = ViewBindings.findChildViewById(rootView, id);
      if (homePlanToWatchBtt == null) {
        break missingId;
      }

      id = R.id.home_preview_bookmark;
      TextView homePreviewBookmark = ViewBindings.findChildViewById(rootView, id);
      if (homePreviewBookmark == null) {
        break missingId;
      }

      id = R.id.home_preview_info;
      TextView homePreviewInfo = ViewBindings.findChildViewById(rootView, id);
      if (homePreviewInfo == null) {
        break missingId;
      }

      id = R.id.home_preview_play;
      MaterialButton homePreviewPlay = ViewBindings.findChildViewById(rootView, id);
      if (homePreviewPlay == null) {
        break missingId;
      }

      id = R.id.home_preview_title_holder;
      LinearLayout homePreviewTitleHolder = ViewBindings.findChildViewById(rootView, id);
      if (homePreviewTitleHolder == null) {
        break missingId;
      }

      id = R.id.home_preview_viewpager;
      // ViewPager2 must be the view class declared in the layout for this id, or the assignment
      // throws ClassCastException before the remaining lookups run.
      ViewPager2 homePreviewViewpager = ViewBindings.findChildViewById(rootView, id);
      if (homePreviewViewpager == null) {
        break missingId;
      }

      id = R.id.home_preview_viewpager_text;
      FrameLayout homePreviewViewpagerText = ViewBindings.findChildViewById(rootView, id);
      if (homePreviewViewpagerText == null) {
        break missingId;
      }

      id = R.id.home_provider_row;
      LinearLayout homeProviderRow = ViewBindings.findChildViewById(rootView, id);
      if (homeProviderRow == null) {
        break missingId;
      }

      id = R.id.home_provider_row_holder;
      LinearLayout homeProviderRowHolder = ViewBindings.findChildViewById(rootView, id);
      if (homeProviderRowHolder == null) {
        break missingId;
      }

      id = R.id.home_provider_row_scroll;
      HorizontalScrollView homeProviderRowScroll = ViewBindings.findChildViewById(rootView, id);
      if (homeProviderRowScroll == null) {
        break missingId;
      }

      id = R.id.home_provider_search;
      EditText homeProviderSearch = ViewBindings.findChildViewById(rootView, id);
      if (homeProviderSearch == null) {
        break missingId;
      }

      id = R.id.home_search;
      // Requires the appcompat SearchView class; a framework SearchView under this id would fail
      // the implicit cast here.
      SearchView homeSearch = ViewBindings.findChildViewById(rootView, id);
      if (homeSearch == null) {
        break missingId;
      }

      id = R.id.home_type_completed_btt;
      Chip homeTypeCompletedBtt = ViewBindings.findChildViewById(rootView, id);
      if (homeTypeCompletedBtt == null) {
        break missingId;
      }

      id = R.id.home_type_dropped_btt;
      Chip homeTypeDroppedBtt = ViewBindings.findChildViewById(rootView, id);
      if (homeTypeDroppedBtt == null) {
        break missingId;
      }

      id = R.id.home_type_on_hold_btt;
      Chip homeTypeOnHoldBtt = ViewBindings.findChildViewById(rootView, id);
      if (homeTypeOnHoldBtt == null) {
        break missingId;
      }

      id = R.id.home_type_watching_btt;
      Chip homeTypeWatchingBtt = ViewBindings.findChildViewById(rootView, id);
      if (homeTypeWatchingBtt == null) {
        break missingId;
      }

      id = R.id.home_watch_child_recyclerview;
      // The watch list and the bookmark list are two separate RecyclerView fields, each found
      // under its own id, so configuring one leaves the other untouched.
      RecyclerView homeWatchChildRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (homeWatchChildRecyclerview == null) {
        break missingId;
      }

      id = R.id.home_watch_holder;
      LinearLayout homeWatchHolder = ViewBindings.findChildViewById(rootView, id);
      if (homeWatchHolder == null) {
        break missingId;
      }

      id = R.id.home_watch_parent_item_title;
      TextView homeWatchParentItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (homeWatchParentItemTitle == null) {
        break missingId;
      }

      // Reached only when every lookup has returned a view, so every constructor argument is
      // non-null; rootView is cast again here and also appears as homeHeader, making the two
      // fields the same object.
      return new FragmentHomeHeadBinding((LinearLayout) rootView, alternateHomeHeadProfileCard,
          alternateHomeHeadProfilePadding, alternateHomeHeadProfilePic, alternativeAccountPadding,
          homeBookmarkParentItemTitle, homeBookmarkedChildRecyclerview, homeBookmarkedHolder,
          homeHeadProfileCard, homeHeadProfilePadding, homeHeadProfilePic, homeHeader,
          homeNonePadding, homePadding, homePlanToWatchBtt, homePreviewBookmark, homePreviewInfo,
          homePreviewPlay, homePreviewTitleHolder, homePreviewViewpager, homePreviewViewpagerText,
          homeProviderRow, homeProviderRowHolder, homeProviderRowScroll, homeProviderSearch,
          homeSearch, homeTypeCompletedBtt, homeTypeDroppedBtt, homeTypeOnHoldBtt,
          homeTypeWatchingBtt, homeWatchChildRecyclerview, homeWatchHolder, homeWatchParentItemTitle);
    }
    // Turns the numeric id into its resource name so the message names the view, for example
    // "Missing required view with ID: com.elvarex.cloudstream3:id/home_search".
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is what callers of both inflate overloads and of bind see for a missing
    // view; the message carries the full resource name built just above, not the numeric id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
