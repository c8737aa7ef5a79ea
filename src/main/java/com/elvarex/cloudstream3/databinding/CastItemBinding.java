/*
 * Binds the cast_item layout: a CardView root holding an actor name, image and extra text, plus a
 * voice actor name and image, the image inside a nested CardView. Both inflate overloads lead to
 * bind. bind resolves six children by id in order and throws, naming the first one it can't find.
 * episodeHolder is the same object as the root, reachable through both getRoot and that field.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvarex.cloudstream3.R;

public final class CastItemBinding implements ViewBinding {
    @NonNull
    private final CardView rootView;

    @NonNull
    public final TextView actorExtra;

    @NonNull
    public final ImageView actorImage;

    @NonNull
    public final TextView actorName;

    /**
     * Same object as rootView; bind assigns the cast root rather than searching for it.
     */
    @NonNull
    public final CardView episodeHolder;

    @NonNull
    public final ImageView voiceActorImage;

    @NonNull
    public final CardView voiceActorImageHolder;

    @NonNull
    public final TextView voiceActorName;

    private CastItemBinding(@NonNull final CardView rootView, @NonNull final TextView actorExtra, @NonNull final ImageView actorImage, @NonNull final TextView actorName, @NonNull final CardView episodeHolder, @NonNull final ImageView voiceActorImage, @NonNull final CardView voiceActorImageHolder, @NonNull final TextView voiceActorName) {
        this.rootView = rootView;
        this.actorExtra = actorExtra;
        this.actorImage = actorImage;
        this.actorName = actorName;
        this.episodeHolder = episodeHolder;
        this.voiceActorImage = voiceActorImage;
        this.voiceActorImageHolder = voiceActorImageHolder;
        this.voiceActorName = voiceActorName;
    }

    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    @NonNull
    public static CastItemBinding inflate(@NonNull final LayoutInflater inflater) {
        // Inflates detached with no parent; the caller attaches getRoot() itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CastItemBinding inflate(@NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent, final boolean attachToParent) {
        // The inflater is told not to attach so the view can be added explicitly below. parent
        // must be non-null when attachToParent is true.
        final View root = inflater.inflate(R.layout.cast_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CastItemBinding bind(@NonNull final View rootView) {
        // Keeps the id of the current lookup so the exception after the block can report the
        // missing view.
        int id;
        noId: {
            id = R.id.actor_extra;
            final TextView actorExtra = ViewBindings.findChildViewById(rootView, id);
            if (actorExtra == null) {
                break noId;
            }
            id = R.id.actor_image;
            final ImageView actorImage = ViewBindings.findChildViewById(rootView, id);
            if (actorImage == null) {
                break noId;
            }
            id = R.id.actor_name;
            final TextView actorName = ViewBindings.findChildViewById(rootView, id);
            if (actorName == null) {
                break noId;
            }
            // episodeHolder needs no lookup: findChildViewById inspects only rootView's
            // descendants, so the root's own id could never be found that way. The cast throws
            // ClassCastException if the root is not a CardView, but only after the first three
            // lookups succeed.
            final CardView episodeHolder = (CardView) rootView;
            id = R.id.voice_actor_image;
            final ImageView voiceActorImage = ViewBindings.findChildViewById(rootView, id);
            if (voiceActorImage == null) {
                break noId;
            }
            // Unlike episodeHolder, this CardView sits below the root, so it must be found by id
            // and can be missing.
            id = R.id.voice_actor_image_holder;
            final CardView voiceActorImageHolder = ViewBindings.findChildViewById(rootView, id);
            if (voiceActorImageHolder == null) {
                break noId;
            }
            id = R.id.voice_actor_name;
            final TextView voiceActorName = ViewBindings.findChildViewById(rootView, id);
            if (voiceActorName == null) {
                break noId;
            }
            // The root is cast once more and passed as both rootView and episodeHolder.
            return new CastItemBinding((CardView) rootView, actorExtra, actorImage, actorName,
                    episodeHolder, voiceActorImage, voiceActorImageHolder, voiceActorName);
        }
        // Only reachable through a break. If voice_actor_name alone is absent, every earlier
        // lookup has succeeded, id equals R.id.voice_actor_name, and the message names that entry.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
