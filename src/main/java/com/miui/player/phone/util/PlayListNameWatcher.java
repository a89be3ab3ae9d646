/*
 * Cleans a playlist name as the user types: after each edit it strips every newline from the text,
 * then cuts the text to the configured maximum length, showing a separate toast for each kind of
 * change. Newlines are removed first, so the length check counts only the characters that remain.
 */
package com.miui.player.phone.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;

import com.miui.player.R;
import com.miui.player.util.UIHelper;

public class PlayListNameWatcher implements TextWatcher {
    
    private final Context mContext;
    private final int mMax;

    public PlayListNameWatcher(Context context, int max) {
        this.mContext = context;
        this.mMax = max;
    }
    
    @Override
    public void beforeTextChanged(CharSequence source, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence source, int start, int before,
            int count) {
    }
    
    @Override
    public void afterTextChanged(Editable source) {
        if (deleteEnter(source)) {
            UIHelper.toastSafe(mContext.getString(R.string.toast_new_playlist_name_no_enter));
        }
        if (source.length() > mMax) {
            source.delete(mMax, source.length());
            UIHelper.toastSafe(mContext.getString(R.string.toast_new_playlist_name_too_long));
        }
    }
    
    private boolean deleteEnter(Editable source) {
        boolean hasEnter = false;
        // The index advances only when nothing was deleted, because delete shifts the next
        // character into position i; for "a\n\nb", i stays at 1 while both newlines are removed,
        // leaving "ab".
        for(int i=0; i<source.length(); ) {
            if (source.charAt(i) == '\n') {
                source.delete(i, i+1);
                hasEnter = true;
            } else {
                i++;
            }
        }
        return hasEnter;
    }
}
