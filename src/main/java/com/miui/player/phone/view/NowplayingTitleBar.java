/*
 * Title bar of the now-playing screen: shows the track and artist, with back and more buttons. The
 * text is refreshed on connect, on resume, and on track or tag meta changes by reading the
 * service's current track. With no valid track it shows placeholder strings instead. The more
 * button opens a dialog bound to the service, at most once per 300 ms, and back is forwarded to
 * the hosting activity.
 */
package com.miui.player.phone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.component.dialog.NowplayingMoreDialog;
import com.miui.player.content.GlobalIds;
import com.miui.player.display.view.LifecycleAwareLayout;
import com.miui.player.service.IServiceProxy;
import com.miui.player.util.MediaPlaybackServiceProxy;
import com.miui.player.util.ServiceProxyHelper;
import com.miui.player.util.ViewInjector;
import com.xiaomi.music.util.MusicLog;

public class NowplayingTitleBar extends LifecycleAwareLayout implements View.OnClickListener {

    static final String TAG = "NowplayingTitleBar";

    @BindView(R.id.back)
    ImageView mViewBack;

    @BindView(R.id.more)
    ImageView mMore;

    @BindView(R.id.title)
    TextView mViewTitle;

    @BindView(R.id.sub_title)
    TextView mViewSubTitle;
    /**
     * inflate with a parent returns that parent, so this is the bar itself, used as the dialog
     * anchor.
     */
    private View mRootView;
    /**
     * Time in milliseconds of the last attempt to open the more dialog.
     */
    private long mLastClickTime;

    public NowplayingTitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mRootView = inflate(context, R.layout.nowplaying_title_bar, this);
    }

    public NowplayingTitleBar(Context context) {
        this(context, null);
    }

    public NowplayingTitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ViewInjector.bind(this, this);
        mMore.setOnClickListener(this);
        mViewBack.setOnClickListener(this);
    }

    @Override
    protected void onConnected() {
        refreshTrackInfo();
    }

    @Override
    public int getObserverFlags() {
        return super.getObserverFlags() | 1;
    }

    @Override
    protected void onResume() {
        ServiceProxyHelper.addPlayChangeListener(getDisplayContext(), mPlayChangedListener);
        refreshTrackInfo();
    }

    @Override
    protected void onPause() {
        ServiceProxyHelper.removePlayChangeListener(getDisplayContext(), mPlayChangedListener);
    }

    private final IServiceProxy.ServicePlayChangeListener mPlayChangedListener = new IServiceProxy.ServicePlayChangeListener() {
        @Override
        public void onPlayChanged(final String action, String what) {
            if ("com.miui.player.metachanged".equals(action)) {
                // Reacts to a new track or changed tags; other meta-change kinds are ignored.
                if("meta_changed_track".equals(what) || "meta_changed_id3".equals(what)) {
                    refreshTrackInfo();
                }
            }
        }
    };

    /**
     * Without a service, the current texts are left as they are.
     */
    private void refreshTrackInfo() {
        MediaPlaybackServiceProxy service = getService();
        if (service == null) return;

        // A valid global id shows the track name and artist; otherwise the placeholder title and
        // subtitle are shown.
        if (GlobalIds.isValid(service.getGlobalId())) {
            setTitle(service.getTrackName());
            setSubTitle(service.getArtistName());
        } else {
            setTitle(getResources().getText(R.string.no_song_title));
            setSubTitle(getResources().getText(R.string.no_song_subtitle));
        }
    }

    private void setTitle(CharSequence title) {
        mViewTitle.setText(title);
    }

    private void setSubTitle(CharSequence subTitle) {
        mViewSubTitle.setText(subTitle);
    }

    @Override
    public void onClick(View v) {
        if (v == mMore) {
            showMoreDialog();
        } else if (v == mViewBack) {
            back();
        }
    }

    private void showMoreDialog() {
        // Of two taps within 300 ms, at most the first can open the dialog.
        if (System.currentTimeMillis() - mLastClickTime < 300) {
            MusicLog.i(TAG, "showMoreDialog click too frequently, return!");
            return;
        }
        // Recorded before the service and activity checks, so even an attempt stopped by them
        // starts a new 300 ms window.
        mLastClickTime = System.currentTimeMillis();
        if (getService() == null || getActivity() == null) {
            return;
        }
        NowplayingMoreDialog moreDialog = new NowplayingMoreDialog(getActivity());
        moreDialog.setService(getService());
        // The dialog is given the service and shown against the bar's root view.
        moreDialog.show(mRootView, null);
    }

    private void back() {
        // Does nothing if the display context has no activity.
        if (getDisplayContext().getActivity() != null) {
            getDisplayContext().getActivity().onBackPressed();
        }
    }
}
