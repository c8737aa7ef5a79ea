/*
 * Binds the fragment_extensions layout, rooted in a CoordinatorLayout, to thirteen typed fields.
 * These are an ExtendedFloatingActionButton, an ImageView with its LinearLayout holder, a
 * blank-screen LinearLayout, a RecyclerView, an app bar LinearLayout and three View/TextView
 * pairs. Both inflate overloads reach bind, which looks up twelve children in a fixed order and
 * only then calls the private constructor, so every public field is non-null. extensionsRoot is
 * the root itself rather than a found child. Any missing child makes bind throw with that child's
 * resource name.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.elvarex.cloudstream3.R;

public final class FragmentExtensionsBinding implements ViewBinding {
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final ExtendedFloatingActionButton addRepoButton;

    @NonNull
    public final ImageView addRepoButtonImageview;

    @NonNull
    public final LinearLayout addRepoButtonImageviewHolder;

    @NonNull
    public final LinearLayout blankRepoScreen;

    /**
     * Refers to the same object as rootView; bind fills it by casting the root, not by lookup.
     */
    @NonNull
    public final CoordinatorLayout extensionsRoot;

    /**
     * Typed only as View, so callers get no subclass methods through this field; pluginDownload
     * and pluginNotDownloaded are typed the same way, each paired with a TextView.
     */
    @NonNull
    public final View pluginDisabled;

    @NonNull
    public final TextView pluginDisabledTxt;

    @NonNull
    public final View pluginDownload;

    @NonNull
    public final TextView pluginDownloadTxt;

    @NonNull
    public final View pluginNotDownloaded;

    @NonNull
    public final TextView pluginNotDownloadedTxt;

    @NonNull
    public final LinearLayout pluginStorageAppbar;

    @NonNull
    public final RecyclerView repoRecyclerView;

    private FragmentExtensionsBinding(@NonNull final CoordinatorLayout rootView, @NonNull final ExtendedFloatingActionButton addRepoButton, @NonNull final ImageView addRepoButtonImageview, @NonNull final LinearLayout addRepoButtonImageviewHolder, @NonNull final LinearLayout blankRepoScreen, @NonNull final CoordinatorLayout extensionsRoot, @NonNull final View pluginDisabled, @NonNull final TextView pluginDisabledTxt, @NonNull final View pluginDownload, @NonNull final TextView pluginDownloadTxt, @NonNull final View pluginNotDownloaded, @NonNull final TextView pluginNotDownloadedTxt, @NonNull final LinearLayout pluginStorageAppbar, @NonNull final RecyclerView repoRecyclerView) {
        this.rootView = rootView;
        this.addRepoButton = addRepoButton;
        this.addRepoButtonImageview = addRepoButtonImageview;
        this.addRepoButtonImageviewHolder = addRepoButtonImageviewHolder;
        this.blankRepoScreen = blankRepoScreen;
        this.extensionsRoot = extensionsRoot;
        this.pluginDisabled = pluginDisabled;
        this.pluginDisabledTxt = pluginDisabledTxt;
        this.pluginDownload = pluginDownload;
        this.pluginDownloadTxt = pluginDownloadTxt;
        this.pluginNotDownloaded = pluginNotDownloaded;
        this.pluginNotDownloadedTxt = pluginNotDownloadedTxt;
        this.pluginStorageAppbar = pluginStorageAppbar;
        this.repoRecyclerView = repoRecyclerView;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentExtensionsBinding inflate(@NonNull final LayoutInflater inflater) {
        // Inflates with no parent, so the view comes back detached and the caller must attach
        // getRoot().
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentExtensionsBinding inflate(@NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent, final boolean attachToParent) {
        // Attachment is never left to the inflater. parent only provides LayoutParams, and addView
        // below needs parent non-null whenever attachToParent is true.
        final View root = inflater.inflate(R.layout.fragment_extensions, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentExtensionsBinding bind(@NonNull final View rootView) {
        // Updated before each lookup so that, after a break, it names the view that was not found.
        int id;
        // Every null lookup leaves this block through the label, skipping the constructor, so no
        // partly filled instance is ever returned.
        noId: {
            id = R.id.add_repo_button;
            final ExtendedFloatingActionButton addRepoButton = ViewBindings.findChildViewById(rootView, id);
            if (addRepoButton == null) {
                break noId;
            }
            id = R.id.add_repo_button_imageview;
            final ImageView addRepoButtonImageview = ViewBindings.findChildViewById(rootView, id);
            if (addRepoButtonImageview == null) {
                break noId;
            }
            id = R.id.add_repo_button_imageview_holder;
            final LinearLayout addRepoButtonImageviewHolder = ViewBindings.findChildViewById(rootView, id);
            if (addRepoButtonImageviewHolder == null) {
                break noId;
            }
            id = R.id.blank_repo_screen;
            final LinearLayout blankRepoScreen = ViewBindings.findChildViewById(rootView, id);
            if (blankRepoScreen == null) {
                break noId;
            }
            // The cast sits after four lookups. If the root is not a CoordinatorLayout but, say,
            // blank_repo_screen is also missing, the missing-view exception wins. Only when those
            // four exist does the ClassCastException surface here.
            final CoordinatorLayout extensionsRoot = (CoordinatorLayout) rootView;
            id = R.id.plugin_disabled;
            // Found as a plain View, so any widget with this id satisfies the lookup.
            final View pluginDisabled = ViewBindings.findChildViewById(rootView, id);
            if (pluginDisabled == null) {
                break noId;
            }
            id = R.id.plugin_disabled_txt;
            final TextView pluginDisabledTxt = ViewBindings.findChildViewById(rootView, id);
            if (pluginDisabledTxt == null) {
                break noId;
            }
            id = R.id.plugin_download;
            final View pluginDownload = ViewBindings.findChildViewById(rootView, id);
            if (pluginDownload == null) {
                break noId;
            }
            id = R.id.plugin_download_txt;
            final TextView pluginDownloadTxt = ViewBindings.findChildViewById(rootView, id);
            if (pluginDownloadTxt == null) {
                break noId;
            }
            id = R.id.plugin_not_downloaded;
            final View pluginNotDownloaded = ViewBindings.findChildViewById(rootView, id);
            if (pluginNotDownloaded == null) {
                break noId;
            }
            id = R.id.plugin_not_downloaded_txt;
            final TextView pluginNotDownloadedTxt = ViewBindings.findChildViewById(rootView, id);
            if (pluginNotDownloadedTxt == null) {
                break noId;
            }
            id = R.id.plugin_storage_appbar;
            final LinearLayout pluginStorageAppbar = ViewBindings.findChildViewById(rootView, id);
            if (pluginStorageAppbar == null) {
                break noId;
            }
            id = R.id.repo_recycler_view;
            // Last lookup in the order, so a missing repo_recycler_view is reported only when
            // every earlier child exists.
            final RecyclerView repoRecyclerView = ViewBindings.findChildViewById(rootView, id);
            if (repoRecyclerView == null) {
                break noId;
            }
            // rootView is cast a second time here, and the constructor receives the same object as
            // both rootView and extensionsRoot.
            return new FragmentExtensionsBinding((CoordinatorLayout) rootView, addRepoButton,
                    addRepoButtonImageview, addRepoButtonImageviewHolder, blankRepoScreen,
                    extensionsRoot, pluginDisabled, pluginDisabledTxt, pluginDownload,
                    pluginDownloadTxt, pluginNotDownloaded, pluginNotDownloadedTxt,
                    pluginStorageAppbar, repoRecyclerView);
        }
        // For example, if plugin_download_txt is absent, id still holds R.id.plugin_download_txt
        // here and the message names it. plugin_not_downloaded and the views after it are never
        // checked.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
