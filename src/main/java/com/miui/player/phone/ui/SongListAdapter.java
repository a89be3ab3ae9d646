/*
 * Adapts a list of online Song objects to double-line list rows that show the title, artist and
 * album, a high-quality badge, a play-state marker and a "more" button. getView inflates a row
 * through newView only when no recycled view is passed in, then bindView fills it from the song at
 * that position and the service's current playback state. The "more" button carries its row
 * position as a tag. The shared click listener reads that tag and calls the registered
 * OnMoreClickListener. bindView and the click listener both pass the activity set through
 * setActivity to the helpers they call.
 */
package com.miui.player.phone.ui;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.content.cache.SongStatusHelper;
import com.miui.player.service.IServiceProxy;
import com.miui.player.service.QueueDetail;
import com.miui.player.util.Configuration;
import com.miui.player.util.OnlineServiceHelper;
import com.miui.player.util.ServiceProxyHelper;
import com.miui.player.util.UIHelper;
import com.miui.player.util.ViewInjector;
import com.miui.player.view.DanceBar;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.util.MusicLog;

import java.util.List;

public class SongListAdapter extends BaseAdapter {
    private final String TAG = "SongListAdapter";
    final LayoutInflater mInflater;
    private FragmentActivity mActivity;
    private List<Song> mList;
    private QueueDetail mQueueDetail;

    private OnMoreClickListener mMoreListener;

    public static interface OnMoreClickListener {
        void onMoreClick(int position);
    }

    public SongListAdapter(Context ctx) {
        mInflater = LayoutInflater.from(ctx);
    }

    public void setOnMoreClickListener(OnMoreClickListener listener) {
        mMoreListener = listener;
    }

    public void setActivity(FragmentActivity activity) {
        mActivity = activity;
    }

    public void setQueueDetail(QueueDetail queueDetail) {
        mQueueDetail = queueDetail;
    }

    /**
     * Keeps the caller's list object itself, so moveItem and removeItem later change that same
     * list.
     */
    public void setListData(List<Song> data) {
        mList = data;
        notifyDataSetChanged();
    }

    public List<Song> getListData() {
        return mList;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        // A recycled row already holds its ViewHolder tag, so only a null view is inflated, while
        // every row is bound again.
        if (view == null) {
            view = newView(position, parent);
        }
        bindView(position, view, parent);
        return view;
    }

    protected View newView(int position, ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.listitem_song_doubleline, parent, false);

        final ViewHolder viewHolder = new ViewHolder();
        ViewInjector.bind(viewHolder, view);

        // One listener object serves every row, and bindView attaches the row position that it
        // reads.
        viewHolder.operation.setOnClickListener(mClickListener);
        viewHolder.operation.setContentDescription(parent.getResources().getString(R.string.talkback_more));
        // The holder is kept as the row tag so that bindView can reach its views without searching
        // the row again.
        view.setTag(viewHolder);

        return view;
    }

    protected void bindView(int position, View view, ViewGroup parent) {
        // getItem does not check the range, so the position must be below getCount; this test
        // catches only null entries.
        Song song = (Song) getItem(position);
        if (song == null)
            return;

        Context ctx = view.getContext();
        final ViewHolder viewHolder = (ViewHolder) view.getTag();
        viewHolder.title.setText(song.mName);

        String artistName = UIHelper.getLocaleArtistName(ctx, song.mArtistName);
        String albumName = UIHelper.getLocaleAlbumName(ctx, song.mAlbumName);
        viewHolder.subtitle.setText(artistName + " | " + albumName);

        // The state is fetched on every bind, and both the log line and the comparison below
        // dereference state.getSong().
        IServiceProxy.ServiceState state = ServiceProxyHelper.getState(mActivity);
        String globalId = song.getGlobalId();

        MusicLog.i(TAG, String.format("[Song name=%s], [State song=%s], [isBlocking=%b], [isPlaying=%s]", song.mName, state.getSong().mName,state.isBlocking(), state.isPlaying()));

        // Only the row whose global id equals that of the service's current song shows the marker,
        // and a song with a null id never matches.
        if (globalId != null && globalId.equals(state.getSong().getGlobalId())) {
            // The stub is inflated at most once per row view, because a ViewStub can only be
            // inflated once, and the views found in it are kept on the holder for later binds.
            if (viewHolder.playIndicator == null || viewHolder.progress == null) {
                View v = viewHolder.playStub.inflate();
                viewHolder.playIndicator = (DanceBar) v.findViewById(R.id.play_indicator);
                viewHolder.progress = (ProgressBar) v.findViewById(android.R.id.progress);
            }
            // While the service is blocking, a progress spinner replaces the dance bar; otherwise
            // the bar shows and dances or rests according to isPlaying.
            if (state.isBlocking()) {
                viewHolder.progress.setVisibility(View.VISIBLE);
                viewHolder.playIndicator.setVisibility(View.INVISIBLE);
                viewHolder.playIndicator.setSelected(false);
            } else {
                viewHolder.progress.setVisibility(View.INVISIBLE);
                viewHolder.playIndicator.setVisibility(View.VISIBLE);
                viewHolder.playIndicator.setDanceState(state.isPlaying());
            }
        } else {
            // A recycled row may still show the marker of an earlier song, so it is hidden here;
            // rows whose stub was never inflated have null fields and are skipped.
            if(viewHolder.playIndicator != null){
                viewHolder.playIndicator.setVisibility(View.INVISIBLE);
            }
            if(viewHolder.progress != null){
                viewHolder.progress.setVisibility(View.INVISIBLE);
            }
        }

        // The badge is set or cleared on every bind because the row may be recycled from a song
        // with a different bitrate list.
        if (isSupportHQ(song.getAllBitrate())) {
            viewHolder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, ctx.getResources().getDrawable(R.drawable.list_hq_light), null);
        } else {
            viewHolder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        // Refreshed on each bind so that a recycled button reports the row it now shows.
        viewHolder.operation.setTag(position);
    }

    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.operation && mMoreListener != null) {
                Integer position = (Integer) v.getTag();
                if (position == null)
                    return;

                // a song that is not downloaded needs the online service; offer to enable it when it is off
                if(position < mList.size()) {
                    Song song = mList.get(position);
                    // The dialog replaces the menu only when the song exists, the online switch is
                    // off and the song is not downloaded, and in that case the listener is not
                    // called.
                    if (song != null && !Configuration.isOnlineSwitchOpened(mActivity) && !SongStatusHelper.isDownloadedSong(song)) {
                        OnlineServiceHelper.showOpenOnlineServiceDialog(mActivity);
                        return;
                    }
                }

                // A position at or past the list size skips the check above and reaches the
                // listener unchanged.
                mMoreListener.onMoreClick(position);

            }
        }
    };

    /**
     * Only the last bitrate entry is tested: {128, 320} gives true, {320, 128} gives false, and a
     * null or empty array gives false.
     */
    static boolean isSupportHQ(int[] rate) {
        if (rate == null || rate.length <= 0)
            return false;

        if (rate[rate.length - 1] >= 320) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Holds one row's views. The four annotated views are bound by ViewInjector in newView, and
     * playIndicator and progress stay null until bindView first inflates playStub for the playing
     * song.
     */
    static final class ViewHolder {
        @BindView(R.id.title)
        TextView title;
        @BindView(R.id.subtitle)
        TextView subtitle;
        @BindView(R.id.play_stub)
        ViewStub playStub;
        @BindView(R.id.operation)
        ImageView operation;

        //for play_stub view
        DanceBar playIndicator;
        ProgressBar progress;
    }

    /**
     * Removing first shifts later items left, so "to" indexes the shortened list: moving 0 to 2 in
     * [a, b, c] gives [b, c, a].
     */
    public void moveItem(int from, int to) {
        if (from == to) {
            return;
        }

        Song song = mList.remove(from);
        mList.add(to, song);

        notifyDataSetChanged();
    }

    /**
     * The int argument selects List.remove(int), so the item is removed by index.
     */
    public void removeItem(int position) {
        mList.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A list that was never set counts as empty, so no rows are requested before setListData.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids change whenever items move or are removed.
        return position;
    }
}
