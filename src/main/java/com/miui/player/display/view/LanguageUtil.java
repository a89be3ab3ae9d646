package com.miui.player.display.view;

import android.content.Context;
import android.net.Uri;

import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.preference.PreferenceCache;
import com.miui.player.util.LanguageChangeHelper;
import com.miui.player.util.volley.VolleyHelper;
import com.xiaomi.music.network.AddressConstants;
import com.xiaomi.music.util.Strings;
import com.xiaomi.music.volleywrapper.toolbox.StringRequest;

/**
 * The song languages the user picked: comma separated language codes such as "hindi,english",
 * kept in the preferences and sent along with the online pages that depend on them.
 */
public final class LanguageUtil {

    private LanguageUtil() {
    }

    /**
     * The saved codes, or "" before the user has picked any.
     */
    public static String getCurrentLanguage() {
        return Strings.nullToEmpty(PreferenceCache.getString(ApplicationHelper.instance().getContext(),
                PreferenceCache.PREF_SONG_LANGUAGE));
    }

    public static void setHasShownLanguageTipOrPage(Context context, boolean shown) {
        PreferenceCache.setBoolean(context, PreferenceCache.PREF_HAS_SHOWN_LANGUAGE_TIP, shown);
    }

    /**
     * Saves the picked codes, tells the pages that show language dependent content, and sends the
     * choice to the server's user-language api (the request rewriter adds the user id).
     */
    public static void reportSongLanguage(Context context, String languages) {
        PreferenceCache.setString(context, PreferenceCache.PREF_SONG_LANGUAGE, languages);
        LanguageChangeHelper.notifyChange();

        String url = Uri.parse(AddressConstants.MUSIC_SET_USER_LANGUAGE).buildUpon()
                .appendQueryParameter("language", languages)
                .build().toString();
        VolleyHelper.get().add(new StringRequest(url, null, null));
    }
}
