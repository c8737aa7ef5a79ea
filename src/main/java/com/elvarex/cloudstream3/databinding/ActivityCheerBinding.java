/*
 * Binds the activity_cheer layout, whose root is a LinearLayout, to four typed fields: a heading
 * and a sub text, a FrameLayout wrapper and a TextView used as a button. Both inflate overloads
 * end in bind. bind resolves each child id in order and throws if any is absent, so an instance
 * never holds a null field.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvarex.cloudstream3.R;

public final class ActivityCheerBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView btnStartWatching;

    @NonNull
    public final TextView cheerHeading;

    @NonNull
    public final FrameLayout cheerIconWrap;

    @NonNull
    public final TextView cheerSub;

    private ActivityCheerBinding(@NonNull final LinearLayout rootView, @NonNull final TextView btnStartWatching, @NonNull final TextView cheerHeading, @NonNull final FrameLayout cheerIconWrap, @NonNull final TextView cheerSub) {
        this.rootView = rootView;
        this.btnStartWatching = btnStartWatching;
        this.cheerHeading = cheerHeading;
        this.cheerIconWrap = cheerIconWrap;
        this.cheerSub = cheerSub;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCheerBinding inflate(@NonNull final LayoutInflater inflater) {
        // Detached inflation with no parent; the caller must attach getRoot() where it is needed.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCheerBinding inflate(@NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent, final boolean attachToParent) {
        // The inflater never attaches here. parent only supplies LayoutParams, and addView runs
        // below only when requested, which requires a non-null parent.
        final View root = inflater.inflate(R.layout.activity_cheer, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityCheerBinding bind(@NonNull final View rootView) {
        // Tracks the id being looked up so the failure path can name the view that is missing.
        int id;
        // Any null lookup jumps past the return to the exception, and later ids in the order are
        // never checked.
        noId: {
            id = R.id.btn_start_watching;
            final TextView btnStartWatching = ViewBindings.findChildViewById(rootView, id);
            if (btnStartWatching == null) {
                break noId;
            }
            id = R.id.cheer_heading;
            final TextView cheerHeading = ViewBindings.findChildViewById(rootView, id);
            if (cheerHeading == null) {
                break noId;
            }
            id = R.id.cheer_icon_wrap;
            final FrameLayout cheerIconWrap = ViewBindings.findChildViewById(rootView, id);
            if (cheerIconWrap == null) {
                break noId;
            }
            id = R.id.cheer_sub;
            final TextView cheerSub = ViewBindings.findChildViewById(rootView, id);
            if (cheerSub == null) {
                break noId;
            }
            // A root that is not a LinearLayout fails this cast with ClassCastException rather
            // than reaching the missing-view exception.
            return new ActivityCheerBinding((LinearLayout) rootView, btnStartWatching, cheerHeading,
                    cheerIconWrap, cheerSub);
        }
        // Reached only via break noId. For example, if the first three lookups succeed and
        // cheer_sub is absent, id still equals R.id.cheer_sub and the message names it.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
