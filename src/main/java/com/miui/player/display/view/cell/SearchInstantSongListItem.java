/*
 * Shows one song in instant search and plays it when the row is tapped. Its icon switches between
 * play and pause to follow the playback service. Binding converts the item's data to a Song, keeps
 * its global id and list position, refreshes the icon and sets the row's click listener. Binding
 * stops early when there is no song. Between onResume and onPause, a play-change listener
 * refreshes the icon on play-state-changed, playback-complete and meta-changed actions.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.display.view.BaseLinearLayoutCard;
import com.miui.player.service.IServiceProxy;
import com.miui.player.service.QueueDetail;
import com.miui.player.util.ServiceProxyHelper;
import com.miui.player.util.UIHelper;
import com.xiaomi.music.online.model.Song;

public class SearchInstantSongListItem extends BaseLinearLayoutCard {
	@BindView(R.id.play)
	ImageView mPlay;

	/**
	 * Holds the global id of the bound song, which refreshPlayState compares with the service's
	 * current song; while it is null, the icon stays on play.
	 */
	private String mGlobalId = null;
	private Song mSong = null;
	private int mPosition;

	public SearchInstantSongListItem(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public SearchInstantSongListItem(Context context) {
		this(context, null);
	}

	public SearchInstantSongListItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private final IServiceProxy.ServicePlayChangeListener mPlayChangeListen = new IServiceProxy.ServicePlayChangeListener() {

		@Override
		public void onPlayChanged(String action, String what) {
			if ("com.miui.player.playstatechanged".equals(action)
					|| "com.miui.player.playbackcomplete".equals(action)
					|| "com.miui.player.metachanged".equals(action)) {
				refreshPlayState();
			}
		}
	};

	private final View.OnClickListener mPlayListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			DisplayItem item = getDisplayItem();
			DisplayItemUtils.playSong(mSong, item, getQueueDetail(), getDisplayContext().getActivity());
			UIHelper.hideSoftKeyBoard(getContext(), v);
		}
	};

	private QueueDetail getQueueDetail() {
		QueueDetail queueDetail = DisplayItemUtils.getSongQueueDetail(getDisplayItem());
		// Playback starts at this row's position in the queue, and startRaw is given the same
		// value.
		queueDetail.start = mPosition;
        queueDetail.startRaw = queueDetail.start;
        return queueDetail;
	}

	@Override
	public void onBindItem(DisplayItem item, int position, Bundle extra) {
		super.onBindItem(item, position, extra);
		if (mSubTitle != null) {
			mSubTitle.setVisibility(TextUtils.isEmpty(item.subtitle) ? View.GONE
					: View.VISIBLE);
		}
		mSong = item.data.toSong();
		if (null == mSong) {
			return;
		}

		mGlobalId = mSong.getGlobalId();
		refreshPlayState();
		// getQueueDetail reads mPosition only when the row is tapped, and uses it as the queue's
		// start index.
		mPosition = position;
		setOnClickListener(mPlayListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		ServiceProxyHelper.addPlayChangeListener(getDisplayContext(), mPlayChangeListen);
		refreshPlayState();
	}

	@Override
	public void onPause() {
		ServiceProxyHelper.removePlayChangeListener(getDisplayContext(), mPlayChangeListen);
		super.onPause();
	}

	private void refreshPlayState() {
		IServiceProxy.ServiceState state = ServiceProxyHelper.getState(getDisplayContext());
		// The pause icon shows only when this row's song is the service's current song, the
		// service is not blocking and it is playing. Every other case shows play.
		if (mGlobalId != null
				&& (mGlobalId.equals(state.getSong().getGlobalId()))) {
			if (state.isBlocking()) {
				mPlay.setImageResource(R.drawable.song_play);
			} else {
				mPlay.setImageResource(state.isPlaying() ? R.drawable.song_pause
						: R.drawable.song_play);
			}
		} else {
			mPlay.setImageResource(R.drawable.song_play);
		}
	}

}
