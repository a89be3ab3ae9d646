package com.miui.player.phone.ui;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Audio.Media;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.miui.player.R;
import com.miui.player.util.UIHelper;

/**
 * Rows of AudioPicker: title, then artist and album, over a cursor with AudioPicker.COLS_PROJECT.
 * The row of the selected track is checked and shows whether its preview plays or is paused.
 */
public class PickerAdapter extends ResourceCursorAdapter {

    private long mSelectedId = -1;
    private boolean mIsPlaying;

    public PickerAdapter(Context context, int layout, Cursor c) {
        super(context, layout, c, 0);
    }

    /**
     * Records the selected track and its play state, and redraws the rows.
     */
    public void setPlayStatus(long selectedId, boolean isPlaying) {
        mSelectedId = selectedId;
        mIsPlaying = isPlaying;
        notifyDataSetChanged();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        title.setText(cursor.getString(cursor.getColumnIndexOrThrow(Media.TITLE)));
        String artist = UIHelper.getLocaleArtistName(context, cursor.getString(cursor.getColumnIndexOrThrow(Media.ARTIST)));
        String album = UIHelper.getLocaleAlbumName(context, cursor.getString(cursor.getColumnIndexOrThrow(Media.ALBUM)));
        subtitle.setText(artist + " | " + album);

        // A recycled row may have been the selected one, so both views are set on every bind.
        boolean selected = cursor.getLong(cursor.getColumnIndexOrThrow(Media._ID)) == mSelectedId;
        ((Checkable) view.findViewById(R.id.checkbox)).setChecked(selected);
        ImageView playState = (ImageView) view.findViewById(R.id.play_state);
        if (selected) {
            playState.setImageResource(mIsPlaying ? R.drawable.song_pause : R.drawable.song_play);
            playState.setVisibility(View.VISIBLE);
        } else {
            playState.setVisibility(View.INVISIBLE);
        }
    }
}
