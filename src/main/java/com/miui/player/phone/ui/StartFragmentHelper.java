/*
 * Opens the artist, album and search screens from miui-music URIs. The artist and album helpers
 * build a display URI, turn it into a FragmentInfo through HybridUriParser, give it the SLIDE
 * animation arguments and start it in the given activity; they do nothing for a null activity.
 * Search instead starts the activity's URI handler and records a click_search count event.
 */
package com.miui.player.phone.ui;

import android.net.Uri;
import android.text.TextUtils;

import com.miui.player.component.AnimationDef;
import com.miui.player.component.FragmentInfo;
import com.miui.player.component.HybridUriParser;
import com.miui.player.component.MusicBaseActivity;
import com.miui.player.component.MusicBaseFragment;
import com.xiaomi.music.util.MusicTrackEvent;

public class StartFragmentHelper {

    public static void startArtistDetailFragment(MusicBaseActivity activity, String artistId) {
        if (activity == null) {
            return;
        }

        // appendEncodedPath inserts artistId as given, while the album helper escapes its id
        // through appendPath.
        Uri uri = new Uri.Builder().scheme("miui-music").authority("display").
                appendPath("artist").appendEncodedPath(artistId).appendQueryParameter("anim","overlap").build();

        FragmentInfo info = HybridUriParser.parseFragment(uri);
        // Replaces whatever arguments the parser set with the SLIDE animation bundle.
        info.mArgs = AnimationDef.SLIDE.toBundle(null);

        activity.startFragment(info);
    }

    public static void startAlbumDetailFragment(MusicBaseActivity activity, String albumId) {

        if (activity == null) {
            return;
        }

        Uri uri = new Uri.Builder().scheme("miui-music").authority("display").
                appendPath("album").appendPath(albumId).appendQueryParameter("anim","overlap").appendQueryParameter("check_online_service", String.valueOf(true)).build();

        FragmentInfo info = HybridUriParser.parseFragment(uri);
        info.mArgs = AnimationDef.SLIDE.toBundle(null);

        activity.startFragment(info);
    }

    public static void startSearchFragment(MusicBaseFragment fragment, boolean isLocal) {
        startSearchFragment(fragment, isLocal, null);
    }

    public static void startSearchFragment(MusicBaseFragment fragment, boolean isLocal, String searchHint) {

        Uri uri = HybridUriParser.URI_SEARCH;
        // A null or empty hint adds no search_hint parameter.
        if (!TextUtils.isEmpty(searchHint)) {
            uri = uri.buildUpon().appendQueryParameter("search_hint", searchHint).build();
        }

        final Uri animUri = AnimationDef.ALPHA.toUri(uri);

        final Uri reqUri;
        if (isLocal) {
            // Local search adds local=1 to the URI that already carries the ALPHA animation.
            reqUri = animUri.buildUpon().appendQueryParameter("local", String.valueOf(1)).build();
        } else {
            reqUri = animUri;
        }

        // The cast requires the fragment to be attached to a MusicBaseActivity.
        MusicBaseActivity activity = (MusicBaseActivity) fragment.getActivity();
        activity.startActivity(reqUri);

        MusicTrackEvent.buildCount("click_search", MusicTrackEvent.TO_FIREBASE).apply();
    }

}
