/*
 * Builds deep-link URIs for playlists and songs and broadcasts them, with a title and an image, as
 * a favorite request to a fixed external package. Playlist links use the display authority and a
 * path segment chosen by playlist type. Song links use the service authority, with query
 * parameters that depend on the song's source. Every link carries the migf referrer, and the
 * broadcast is limited both to the target package and to receivers holding its permission.
 */
package com.miui.player.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.miui.player.R;
import com.miui.player.content.GlobalIds;
import com.miui.player.content.PlaylistType;
import com.miui.player.content.Sources;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.parser.JSON;

import java.util.List;

public class GlobalFavoriteHelper {
    private static final String TAG = "GlobalFavoriteHelper";
    private static final String REF_MI_GF = "migf";
    private static final String TITLE_SPLIT = " | ";
    private static final boolean ENABLE_SWITCH = false;

    private interface BundleConfig {
        String MATCH_COMPONENT = "matchComponent";
        String TARGET_DATA = "targetData";
        String TARGET_TITLE = "targetTitle";
        String TARGET_IMAGE = "targetImage";
    }
    private interface IntentConfig {
        String PACKAGE = "com.miui.personalassistant";
        String ACTION = "com.miui.personalassistant.action.FAVORITE";
        String PERMISSION = "com.miui.personalassistant.permission.FAVORITE";
    }

    private static String getListUrl(int playlistType, String playlistId) {
        String pathType = getPathType(playlistType);
        if (TextUtils.isEmpty(pathType) || TextUtils.isEmpty(playlistId)) {
            return null;
        }

        playlistId = GlobalIds.getId(playlistId);
        return new Uri.Builder()
                .scheme("miui-music")
                .encodedAuthority("display")
                .appendPath(pathType)
                .appendPath(playlistId)
                .appendQueryParameter("miref", REF_MI_GF)
                .build().toString();
    }

    /**
     * Only the four listed playlist types map to a segment. Any other type yields the empty
     * string, which getListUrl treats as unsupported.
     */
    private static String getPathType(int playlistType) {
        String pathType = "";
        switch (playlistType) {
            case PlaylistType.TYPE_BILLBOARD:
                pathType = "billboard";
                break;
            case PlaylistType.TYPE_RECOMMEND:
                pathType = "recommend";
                break;
            case PlaylistType.TYPE_ARTIST:
                pathType = "artist";
                break;
            case PlaylistType.TYPE_ARTIST_ALBUM:
                pathType = "album";
                break;
        }
        return pathType;
    }

    private static String getSongUrl(Song song) {
        // Because && binds tighter than ||, this rejects an empty ID, or source 1 with an empty
        // path; other sources need no path.
        if (TextUtils.isEmpty(song.mId) || song.mSource == 1 && TextUtils.isEmpty(song.mPath)) {
            return null;
        }

        List<String> songIds = Lists.newArrayList();
        // The list holds a single global ID, which is serialised as a JSON array for the globalIds
        // parameter.
        songIds.add(GlobalIds.toGlobalId(song.mId, song.mSource));

        Uri.Builder uriBuilder = new Uri.Builder().scheme("miui-music").encodedAuthority("service")
                .appendQueryParameter("miref", REF_MI_GF);
        // Online songs ask the receiver to open now playing and show a toast. Source 1 passes the
        // file path instead, and any other source gets only the referrer parameter.
        if (Sources.isOnline(song.mSource)) {
            uriBuilder.appendQueryParameter("globalIds", JSON.stringify(songIds))
                    .appendQueryParameter("enter_nowplaying", String.valueOf(true))
                    .appendQueryParameter("play_toast", String.valueOf(true));
        } else if (song.mSource == 1) {
            uriBuilder.appendQueryParameter("local_song_path", song.mPath);
        }

        return uriBuilder.build().toString();
    }

    private static void sendAction(Context context, String targetPath, String targetTitle, String targetImage) {
        Intent intent = new Intent(IntentConfig.ACTION);
        Bundle extras = new Bundle();
        extras.putString(BundleConfig.MATCH_COMPONENT, "com.miui.player/com.miui.player.ui.MusicBrowserActivity");
        extras.putString(BundleConfig.TARGET_DATA, targetPath);
        extras.putString(BundleConfig.TARGET_TITLE, targetTitle);
        extras.putString(BundleConfig.TARGET_IMAGE, targetImage);
        intent.putExtras(extras);
        // Setting the package keeps the broadcast to that one app, and the permission argument
        // further limits it to receivers that hold IntentConfig.PERMISSION.
        intent.setPackage(IntentConfig.PACKAGE);

        context.sendBroadcast(intent, IntentConfig.PERMISSION);
    }

    public static void favoritePlayList(Context context, String playlistId, int playlistType, String playlistName, String coverUrl) {
    }

    /**
     * Returns the localised type label followed by " | ", for example the billboard label and then
     * " | ". Any other type gives an empty string, so a title can be prefixed without a check.
     */
    private static String getTitleMark(int type, Context context) {
        String mark = "";
        switch (type) {
            case PlaylistType.TYPE_BILLBOARD:
                mark = context.getResources().getString(R.string.playlist_type_billboard) + TITLE_SPLIT;
                break;
            case PlaylistType.TYPE_RECOMMEND:
                mark = context.getResources().getString(R.string.playlist_type_recommend) + TITLE_SPLIT;
                break;
            case PlaylistType.TYPE_ARTIST:
                mark = context.getResources().getString(R.string.playlist_type_artist) + TITLE_SPLIT;
                break;
            case PlaylistType.TYPE_ARTIST_ALBUM:
                mark = context.getResources().getString(R.string.playlist_type_album) + TITLE_SPLIT;
                break;
        }
        return mark;
    }

}
