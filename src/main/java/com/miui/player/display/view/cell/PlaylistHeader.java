/*
 * Shows the header of the playlist list, with a play-all row and a new-playlist button. Each bind
 * makes this view the play-all click handler; on a click it dispatches a play event on the display
 * context's event bus and logs a click stat. Each bind also registers the new-playlist button on
 * the same bus, with a subscription that turns its click into a call target.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;

import com.alibaba.fastjson.JSONObject;
import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.display.model.Subscription;
import com.miui.player.display.view.BaseRelativeLayoutCard;
import com.miui.player.stat.TrackEventHelper;
import com.xiaomi.music.util.MusicTrackEvent;

public class PlaylistHeader extends BaseRelativeLayoutCard implements View.OnClickListener {

    private static final String TAG = "PlaylistHeader";

    @BindView(R.id.play_all)
    protected LinearLayout mPlayAll;

    @BindView(R.id.new_playlist)
    protected ImageView mNewPlaylist;

    @BindView(R.id.play_all_image)
    protected ImageView mPlayAllImage;

    public PlaylistHeader(Context context) {
        super(context);
    }

    public PlaylistHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlaylistHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle payload) {
        super.onBindItem(item, position, payload);
        // Set on each bind. onClick checks the id, since play_all is the only view given this
        // listener here.
        mPlayAll.setOnClickListener(this);
        addPlaylist();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.play_all) {
            getDisplayContext().getEventBus().dispatchDispatchedEvent("dispatched_event_play");
            // Stat labels are passed as fixed strings, together with the page type of the bound
            // item.
            JSONObject object = TrackEventHelper.createBasicStat("播放全部", 0, DisplayItemUtils.pageType(getDisplayItem()), "我的歌单");
            MusicTrackEvent.buildCount("click", MusicTrackEvent.TO_ALL).putAll(object).apply();
        }
    }

    // Routes clicks on the "new playlist" button to the newplaylist call uri
    private void addPlaylist() {
        // The target's method is call, and its uri is built from the miui-music scheme, the call
        // authority and the newplaylist path.
        Subscription subscription = new Subscription();
        Subscription.Target target = new Subscription.Target();
        target.method = "call";
        target.uri = new Uri.Builder()
                .scheme("miui-music").authority("call")
                .appendPath("newplaylist").build();
        subscription.subscribe("click", target);
        // Registers the subscription for the click event on mNewPlaylist; this runs on every bind.
        getDisplayContext().getEventBus().register("click", mNewPlaylist, subscription);
        JSONObject object = TrackEventHelper.createBasicStat("新建歌单", 0, DisplayItemUtils.pageType(getDisplayItem()), "我的歌单");
        MusicTrackEvent.buildCount("click", MusicTrackEvent.TO_ALL).putAll(object).apply();
    }
}
