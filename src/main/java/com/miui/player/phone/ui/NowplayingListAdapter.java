/*
 * Adapts a song list that may include one non-song divider row at mDividerPosition, splitting
 * earlier history songs from the current play queue. Adapter positions are mapped to list indices
 * by skipping that row, so getCount, getItem and the view types all agree on one extra row
 * whenever the divider is set.
 */
package com.miui.player.phone.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.player.R;
import com.xiaomi.music.online.model.Song;

import java.util.Collections;
import java.util.List;

public class NowplayingListAdapter extends SongListAdapter {
    public static final int DIVIDER_POSITION_NONE = -1;
    /**
     * Adapter position of the divider row, or DIVIDER_POSITION_NONE when the list has no divider.
     */
    private int mDividerPosition = DIVIDER_POSITION_NONE;

    /**
     * Data holder passed to setNowplayingList: the songs plus the position of the divider row.
     */
    public static final class NowplayingList {
        public List<Song> mSongs;
        public int mDividerPosition = DIVIDER_POSITION_NONE;
    }

    public NowplayingListAdapter(Context context) {
        super(context);
    }

    /**
     * A null queue empties the list and removes the divider; either way the change is broadcast to
     * the list.
     */
    public void setNowplayingList(NowplayingList queue) {
        if (queue == null) {
            super.setListData(null);
            mDividerPosition = DIVIDER_POSITION_NONE;
        } else {
            super.setListData(queue.mSongs);
            mDividerPosition = queue.mDividerPosition;
        }
        notifyDataSetChanged();
    }

    public int getDividerPosition() {
        return this.mDividerPosition;
    }

    /**
     * Returns the songs from index mDividerPosition onward; e.g. 5 songs with the divider at 2
     * give songs 2 to 4. No divider or a divider at 0 returns the whole list. Null data, an empty
     * list, or a divider at or past the end gives an empty list.
     */
    public List<Song> getNowplayingQueue(){
        List<Song> songs = getListData();
        if(songs != null){
            int count = songs.size();
            if(count > 0 && mDividerPosition < count){
                if(mDividerPosition <= 0){
                    return songs;
                }
                return songs.subList(mDividerPosition, count);
            }
        }
        return Collections.emptyList();
    }

    @Override
    protected View newView(int position, ViewGroup parent) {
        Context context = parent.getContext();
        View view;
        // The divider row gets its own layout, and its label is formatted with the divider
        // position.
        if (position == mDividerPosition) {
            view = mInflater.inflate(R.layout.latest_play_history, parent, false);
            TextView historyView = (TextView) view.findViewById(R.id.play_history);
            historyView.setText(context.getString(R.string.latest_song, mDividerPosition));
        } else {
            view = super.newView(position, parent);
        }
        return view;
    }

    @Override
    protected void bindView(int position, View view, ViewGroup parent) {
        Song song = (Song) getItem(position);
        if(song == null){
            return;
        }
        super.bindView(position, view, parent);
    }

    static boolean isSupportHQ(int[] qualities) {
        // True only when the array is non-empty and its last element is at least 320.
        return qualities != null && qualities.length > 0 && qualities[qualities.length - 1] >= 320;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == mDividerPosition ? 1 : 0;
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        // One extra row is counted for the divider whenever it is set.
        return (mDividerPosition >= 0) ? count + 1 : count;
    }

    @Override
    public Object getItem(int position) {
        position = convertPosition(position);
        List<Song> data = getListData();
        if(data == null || position < 0 || position >= data.size()){
            return null;
        }
        return super.getItem(position);
    }

    /**
     * With the divider at 3, positions 0 to 2 map unchanged, 3 maps to -1 (no song) and 4 maps to
     * 3.
     */
    private int convertPosition(int position) {
        if (position == mDividerPosition){
            return -1;
        } else if (position >= mDividerPosition && mDividerPosition != -1) {
            return position - 1;
        } else {
            return position;
        }
    }

    /**
     * Returns the first position after the divider whose song has the given global id, or 0 when
     * none matches.
     */
    public int getPlayingPosition(String globalId) {
        int startIndex = 0;
        int count = getCount();
        for (int i = startIndex; i < count; i++) {
            Song song = (Song) getItem(i);
            if (song == null) {
                continue;
            }
            String sid = song.getGlobalId();
            if (TextUtils.equals(globalId, sid) && i > getDividerPosition()) {
                return i;
            }
        }

        return startIndex;
    }

}
