/*
 * Holds typed references to the views of the activity_adlock layout: a FrameLayout root, three
 * LinearLayout panels, an error code text, a PIN EditText with its error text, and three TextViews
 * used as buttons. Both inflate overloads lead to bind. bind looks up every child id in a fixed
 * order and builds an instance only once all nine are found. The constructor is private, so bind
 * is the only way to get an instance, and every public field is then final and non-null.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvarex.cloudstream3.R;

public final class ActivityAdlockBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot, typed as the layout's FrameLayout root.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final TextView btnTryAgain;

    @NonNull
    public final TextView btnTvConfirm;

    @NonNull
    public final TextView btnVerifyNow;

    @NonNull
    public final TextView errorCode;

    @NonNull
    public final LinearLayout panelError;

    @NonNull
    public final LinearLayout panelNormal;

    @NonNull
    public final LinearLayout panelTv;

    @NonNull
    public final TextView tvPinError;

    @NonNull
    public final EditText tvPinInput;

    private ActivityAdlockBinding(@NonNull final FrameLayout rootView, @NonNull final TextView btnTryAgain, @NonNull final TextView btnTvConfirm, @NonNull final TextView btnVerifyNow, @NonNull final TextView errorCode, @NonNull final LinearLayout panelError, @NonNull final LinearLayout panelNormal, @NonNull final LinearLayout panelTv, @NonNull final TextView tvPinError, @NonNull final EditText tvPinInput) {
        this.rootView = rootView;
        this.btnTryAgain = btnTryAgain;
        this.btnTvConfirm = btnTvConfirm;
        this.btnVerifyNow = btnVerifyNow;
        this.errorCode = errorCode;
        this.panelError = panelError;
        this.panelNormal = panelNormal;
        this.panelTv = panelTv;
        this.tvPinError = tvPinError;
        this.tvPinInput = tvPinInput;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityAdlockBinding inflate(@NonNull final LayoutInflater inflater) {
        // Inflates with no parent, so the root's XML layout params get no parent to resolve
        // against and the view is left detached; the caller attaches getRoot() itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAdlockBinding inflate(@NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent, final boolean attachToParent) {
        // Passing false keeps the inflater from attaching the view while still letting parent
        // supply LayoutParams for the root. Attaching happens explicitly below, which needs a
        // non-null parent whenever attachToParent is true.
        final View root = inflater.inflate(R.layout.activity_adlock, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityAdlockBinding bind(@NonNull final View rootView) {
        // Always holds the id of the lookup in progress, so after a break the failure path still
        // knows which view was missing.
        int id;
        // Each failed lookup breaks out of this labelled block instead of returning, and falling
        // past it is the only route to the exception. Lookups run in declaration order, so if both
        // btn_try_again and tv_pin_input are absent, only btn_try_again is reported.
        noId: {
            id = R.id.btn_try_again;
            final TextView btnTryAgain = ViewBindings.findChildViewById(rootView, id);
            if (btnTryAgain == null) {
                break noId;
            }
            id = R.id.btn_tv_confirm;
            final TextView btnTvConfirm = ViewBindings.findChildViewById(rootView, id);
            if (btnTvConfirm == null) {
                break noId;
            }
            id = R.id.btn_verify_now;
            final TextView btnVerifyNow = ViewBindings.findChildViewById(rootView, id);
            if (btnVerifyNow == null) {
                break noId;
            }
            id = R.id.error_code;
            final TextView errorCode = ViewBindings.findChildViewById(rootView, id);
            if (errorCode == null) {
                break noId;
            }
            id = R.id.panel_error;
            final LinearLayout panelError = ViewBindings.findChildViewById(rootView, id);
            if (panelError == null) {
                break noId;
            }
            id = R.id.panel_normal;
            final LinearLayout panelNormal = ViewBindings.findChildViewById(rootView, id);
            if (panelNormal == null) {
                break noId;
            }
            id = R.id.panel_tv;
            final LinearLayout panelTv = ViewBindings.findChildViewById(rootView, id);
            if (panelTv == null) {
                break noId;
            }
            id = R.id.tv_pin_error;
            final TextView tvPinError = ViewBindings.findChildViewById(rootView, id);
            if (tvPinError == null) {
                break noId;
            }
            id = R.id.tv_pin_input;
            final EditText tvPinInput = ViewBindings.findChildViewById(rootView, id);
            if (tvPinInput == null) {
                break noId;
            }
            // The root is cast, not looked up, because findChildViewById searches only below
            // rootView. A root that is not a FrameLayout fails here with ClassCastException, not
            // with the NullPointerException below.
            return new ActivityAdlockBinding((FrameLayout) rootView, btnTryAgain, btnTvConfirm,
                    btnVerifyNow, errorCode, panelError, panelNormal, panelTv, tvPinError, tvPinInput);
        }
        // getResourceName turns the numeric id into its full resource name ending in
        // id/tv_pin_input or similar, so the message names the layout entry to fix rather than a
        // number.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
