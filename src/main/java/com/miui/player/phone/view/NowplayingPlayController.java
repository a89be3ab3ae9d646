/*
 * Drives the now-playing controls: the play-mode button, the playlist button, the embedded play
 * controller, and a 0–1000 seek bar with current and total time labels. While resumed it listens
 * for play changes and service data. An update looper repeatedly calls refresh(boolean), which
 * reads position, duration and buffering from the service and paints the bar and labels. Play
 * changes go to refresh() for the mode icon, to refreshPlayMode for enabling buttons by queue
 * type, and to the play controller. mDuration is shared by the painter and the seek listener to
 * convert between positions and bar steps.
 */
package com.miui.player.phone.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.component.dialog.NowPlayingListDialog;
import com.miui.player.content.GlobalIds;
import com.miui.player.display.view.IDisplayContext;
import com.miui.player.display.view.LifecycleAwareLayout;
import com.miui.player.phone.util.PlayModeManager;
import com.miui.player.service.IServiceProxy;
import com.miui.player.service.QueueDetail;
import com.miui.player.util.MediaPlaybackServiceProxy;
import com.miui.player.util.ServiceProxyHelper;
import com.miui.player.util.UIHelper;
import com.miui.player.util.UpdateLooper;
import com.miui.player.util.ViewInjector;
import com.xiaomi.music.util.MusicLog;

public class NowplayingPlayController extends LifecycleAwareLayout
        implements View.OnClickListener {
    public static final String TAG = "NowplayController";

    @BindView(com.miui.player.R.id.play_control)
    PlayController mPlayController;

    @BindView(com.miui.player.R.id.play_mode)
    ImageView mPlayMode;

    @BindView(R.id.play_list)
    ImageView mPlayListBtn;

    @BindView(com.miui.player.R.id.time_indicator)
    View mTimeIndicator;
    @BindView(com.miui.player.R.id.currenttime)
    TextView mCurrentTimeTextView;
    @BindView(com.miui.player.R.id.totaltime)
    TextView mTotalTimeTextView;
    private PlayModeManager mModeManager;

    /**
     * Not bound by annotation; it is looked up in onFinishInflate and given a range of 0 to 1000.
     */
    SeekBar mProgressBar;

    /**
     * Duration last shown as total time. It maps positions to bar steps and back; a value of zero
     * or less turns that mapping off.
     */
    private long mDuration = 0;

    /**
     * True while the user drags the seek bar, so periodic refreshes do not overwrite the thumb or
     * the current time.
     */
    private boolean mUserTouch = false;

    /**
     * Time in milliseconds of the last accepted click on a throttled button.
     */
    private long mLastClickTime;

    /**
     * Delay returned to the update looper while playing.
     */
    private static final int REFRESH_INTERVAL = 500;

    /**
     * Optional callback told about each completed user seek that happens with a known duration.
     */
    private OnProgressSeekListener mSeekListener;

    public interface OnProgressSeekListener {
        /**
         * Receives the bar step and the bar maximum (1000) after a user seek.
         */
        void seek(int seek, int max);
    }

    public NowplayingPlayController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.nowplaying_play_controller, this);
        mModeManager = new PlayModeManager();
    }

    public NowplayingPlayController(Context context) {
        this(context, null);
    }

    public NowplayingPlayController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ViewInjector.bind(this, this);
        mPlayMode.setOnClickListener(this);
        mPlayListBtn.setOnClickListener(this);
        mPlayController.setStatName("button_nowplaying");
        setClickable(false);
        // The maximum of 1000 sets the scale for every conversion between time and bar steps in
        // this class.
        mProgressBar = (SeekBar) findViewById(android.R.id.progress);
        mProgressBar.setMax(1000);
        mProgressBar.setOnSeekBarChangeListener(new OnSeekPlayerPositionListener());
    }

    @Override
    protected int getObserverFlags() {
        return super.getObserverFlags() | 1;
    }

    @Override
    public void setDisplayContext(IDisplayContext context) {
        super.setDisplayContext(context);
    }

    @Override
    protected void onResume() {
        // Listeners are registered before the first paint, and the looper is then resumed to keep
        // the time display moving.
        ServiceProxyHelper.addPlayChangeListener(getDisplayContext(), mPlayChangedListener);
        ServiceProxyHelper.addDataRequestListener(getDisplayContext(), mDataRequestListener);
        refreshPlayMode();
        mPlayController.refresh();
        refresh();
        mUpdateLooper.resume();
    }

    @Override
    protected void onPause() {
        ServiceProxyHelper.removePlayChangeListener(getDisplayContext(), mPlayChangedListener);
        ServiceProxyHelper.removeDataRequestListener(getDisplayContext(), mDataRequestListener);
        mUpdateLooper.pause();
    }

    @Override
    protected void onConnected() {
        refresh();
        refreshPlayMode();
        // Hands the connected service to the embedded controller; onDisconnected clears it again.
        mPlayController.setService(getService());
        mPlayController.refresh();
        mUpdateLooper.resume();
    }

    @Override
    protected void onDisconnected() {
        mPlayController.setService(null);
    }

    @Override
    public void onClick(View v) {
        if (v != mPlayMode) {  // 修改模式需要无限制设置
            // Clicks on other buttons are dropped if they come within 1000 ms of the last accepted
            // one. For example, of clicks at 5000 and 5600 only the first opens the list.
            // Play-mode clicks never touch mLastClickTime.
            long click = System.currentTimeMillis();
            if (click - mLastClickTime < 1000) {
                return;
            }
            mLastClickTime = click;
        }
        if (v == mPlayMode) {
            mModeManager.toggle(getService());
        } else if (v == mPlayListBtn) {
            showPLayListDialog();
        }
    }

    /**
     * Sets the play-mode icon and talkback text from the service's current mode: 0 is repeat all,
     * 1 repeat one, 2 shuffle. Mode 3 leaves the button as it is, and any other value shows repeat
     * all.
     */
    public void refresh() {
        MediaPlaybackServiceProxy service = getService();

        switch (mModeManager.getCurrentMode(service)) {
            case 0:
                mPlayMode.setContentDescription(getResources().getString(R.string.talkback_mode_repeat_all));
                mPlayMode.setImageResource(R.drawable.ic_repeat_all);
                break;
            case 1:
                mPlayMode.setContentDescription(getResources().getString(R.string.talkback_mode_repeat_current));
                mPlayMode.setImageResource(R.drawable.ic_repeat_one);
                break;
            case 2:
                mPlayMode.setContentDescription(getResources().getString(R.string.talkback_mode_repeat_shuffle));
                mPlayMode.setImageResource(R.drawable.ic_shuffle_play);
                break;
            case 3:
                break;
            default:
                mPlayMode.setContentDescription(getResources().getString(R.string.talkback_mode_repeat_all));
                mPlayMode.setImageResource(R.drawable.ic_repeat_all);
                break;
        }
    }

    private Drawable getStatusListDrawable(int resId) {
        Drawable drawable = getResources().getDrawable(resId);
        DrawableCompat.setTintList(drawable, getResources().getColorStateList(R.color.action_button_text_light));
        return drawable;
    }

    private void showPLayListDialog() {
        new NowPlayingListDialog().show(getDisplayContext().getActivity().getSupportFragmentManager());
    }

    /**
     * Enables buttons by queue type. Play mode and playlist are disabled for personal radio, and
     * for FM or FM-artist queues that have a name. Live radio disables those and also
     * previous/next. With no service, everything is enabled.
     */
    private void refreshPlayMode() {
        MediaPlaybackServiceProxy service = getService();
        boolean bPlayModeEnabled = true;
        boolean bPrevNextEnabled = true;
        if (service != null) {
            int queueType = service.getQueueType();
            // && binds tighter than ||, so the queue-name check applies only to the two FM types,
            // not to personal radio.
            if (queueType == QueueDetail.Type.TYPE_PERSONAL_RADIO
                    || (queueType == QueueDetail.Type.TYPE_FM
                    || queueType == QueueDetail.Type.TYPE_FM_ARTIST)
                    && service.getQueueName() != null) {
                bPlayModeEnabled = false;
            } else if (queueType == QueueDetail.Type.TYPE_LIVE_RADIO) {
                bPlayModeEnabled = bPrevNextEnabled = false;
            }
        }
        mPlayMode.setEnabled(bPlayModeEnabled);
        mPlayListBtn.setEnabled(bPlayModeEnabled);
        mPlayController.setPrevNextBtnEnabled(bPrevNextEnabled);
    }

    private boolean isLocal() {
        boolean isLocal = false;
        MediaPlaybackServiceProxy service = getService();
        if (service != null) {
            isLocal = service.getSource() == 1;
        }
        return isLocal;
    }

    /**
     * Lets the looper call refresh(boolean); the value returned is handed back to the looper as
     * the delay for the next pass.
     */
    private final UpdateLooper.Updater mUpdater = new UpdateLooper.Updater() {
        @Override
        public long update(boolean fromStart) {
            return refresh(fromStart);
        }
    };

    /**
     * Must be declared after mUpdater because field initializers run in order; swapping them would
     * give the looper a null updater.
     */
    private final UpdateLooper mUpdateLooper = new UpdateLooper(mUpdater);

    private final IServiceProxy.ServicePlayChangeListener mPlayChangedListener = new IServiceProxy.ServicePlayChangeListener() {

        @Override
        public void onPlayChanged(String action, String what) {
            if ("com.miui.player.play_mode_changed".equals(action)) {
                refresh();
            }
            // A queue change re-evaluates button enabling here and also refreshes the controller
            // and looper below.
            if ("com.miui.player.queuechanged".equals(action)) {
                refreshPlayMode();
            }

            if ("com.miui.player.playbackcomplete".equals(action)
                    || "com.miui.player.playstatechanged".equals(action)
                    || "com.miui.player.queuechanged".equals(action)) {
                mPlayController.refresh();
                mUpdateLooper.resume();
            }
            // On a meta change the bar is disabled for live radio, its progress and buffer are
            // cleared, and its thumb drawable is swapped. Any other queue type re-enables the bar
            // with the seekbar_thumb_red drawable.
            if ("com.miui.player.metachanged".equals(action)) {
                MediaPlaybackServiceProxy service = getService();
                if (service != null) {
                    int type = service.getQueueType();
                    boolean enabled = type != QueueDetail.Type.TYPE_LIVE_RADIO;
                    mProgressBar.setEnabled(enabled);
                    if (!enabled) {
                        mProgressBar.setProgress(0);
                        mProgressBar.setSecondaryProgress(0);
                        mProgressBar.setThumb(getResources().getDrawable(R.drawable.seekbar_thumb_tran));
                    } else {
                        mProgressBar.setThumb(getResources().getDrawable(R.drawable.seekbar_thumb_red));
                    }
                }

            }
        }
    };

    private final IServiceProxy.DataRequestListener mDataRequestListener = new IServiceProxy.DataRequestListener() {
        @Override
        public void onServiceDataReady() {
            // Resumes the looper so the time display picks up the newly ready data.
            mUpdateLooper.resume();
        }
    };

    /**
     * Returns 500 while playing or buffering and -1 otherwise. With no valid track id, position
     * and duration stay 0, so the bar is painted at zero. A position of -1 from the service skips
     * painting entirely.
     */
    private long refresh(boolean fromStart) {
        long next = -1;
        MediaPlaybackServiceProxy service = getService();
        boolean isPlaying = false;
        if (service != null) {
            long pos = 0, dur = 0;
            boolean isValid = GlobalIds.isValid(service.getGlobalId());
            if (isValid) {
                pos = service.position();
                dur = service.duration();
            }

            if (pos != -1) {
                float bufferedPosition = service.getBufferedPercent();
                isPlaying = isValid && (service.isPlaying() || service.isBuffering());
                refresh(pos, dur, bufferedPosition, isPlaying, service.isBlocking(), fromStart);
            }
        }

        if (isPlaying) {
            next = REFRESH_INTERVAL;
        }

        return next;
    }

    /**
     * Rewrites the total time on a fromStart pass or when the duration differs from mDuration.
     * Progress is 1000 × pos / mDuration; for example, pos 45000 with mDuration 180000 gives 250.
     * With no positive duration the bar sits at 0, but the current time still shows pos.
     */
    private void refresh(long pos, long dur, float bufferedPosition, boolean isPlaying, boolean isBlocking, boolean fromStart) {
        MusicLog.d(TAG, "Refresh time indicator, pos=" + pos + ", dur=" + dur + ", buf=" + bufferedPosition);
        if (pos >= 0) {
            if (fromStart || mDuration != dur) {
                setTotalTime(dur);
            }

            // The current-time label is made visible here and is never hidden in this class.
            if (isPlaying) {
                mCurrentTimeTextView.setVisibility(View.VISIBLE);
            }

            // Skipped while dragging, so the thumb and time follow the finger rather than
            // playback.
            if (!mUserTouch) {
                if (mDuration > 0) {
                    mProgressBar.setProgress((int)(1000L * pos / mDuration));
                    mCurrentTimeTextView.setText(UIHelper.makeTimeString(getContext(), pos, R.string.durationformatshort_padding_with_0));
                } else {
                    mProgressBar.setProgress(0);
                    mCurrentTimeTextView.setText(UIHelper.makeTimeString(getContext(), pos, R.string.durationformatshort_padding_with_0));
                }
            }
        } else {
            // Any negative position shows a placeholder and an empty bar.
            mCurrentTimeTextView.setText("--:--");
            mProgressBar.setProgress(0);
        }

        // Scales the buffer level by 1000 onto the bar; for example, 0.4 gives 400. This runs even
        // during a drag.
        mProgressBar.setSecondaryProgress((int) (bufferedPosition * 1000));
    }

    /**
     * Stores the duration before formatting so the next refresh compares against it. Without a
     * service the label reads zero. With no positive duration it shows the buffering text while
     * playing a non-live queue, and zero otherwise.
     */
    private void setTotalTime(long dur) {
        mDuration = dur;

        MediaPlaybackServiceProxy service = getService();
        if (service == null) {
            mTotalTimeTextView.setText(UIHelper.makeTimeString(getContext(), 0, R.string.durationformatshort_padding_with_0));
        } else if (dur <= 0) {
            if (service.isPlaying()) {
                if (service.getQueueType() == QueueDetail.Type.TYPE_LIVE_RADIO) {
                    mTotalTimeTextView.setText(UIHelper.makeTimeString(getContext(), 0, R.string.durationformatshort_padding_with_0));
                } else {
                    mTotalTimeTextView.setText(R.string.buffering);
                }
            } else {
                mTotalTimeTextView.setText(UIHelper.makeTimeString(getContext(), 0, R.string.durationformatshort_padding_with_0));
            }
        } else {
            mTotalTimeTextView.setText(UIHelper.makeTimeString(getContext(), dur, R.string.durationformatshort_padding_with_0));
        }
    }

    /**
     * 拖动播放
     */
    final class OnSeekPlayerPositionListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Converts the dragged step back to a time for the label; for example, step 250 with
            // mDuration 180000 gives 45000. With no duration the label is left alone.
            if (mDuration > 0) {
                long newposition = (mDuration * progress) / 1000;
                mCurrentTimeTextView.setText(UIHelper.makeTimeString(getContext(), newposition, R.string.durationformatshort_padding_with_0));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mUserTouch = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Reads the final step, then clears the drag flag so periodic updates move the bar
            // again.
            int seek = seekBar.getProgress();
            mUserTouch = false;
            // The seek and the callback happen only with a known duration; otherwise the release
            // just ends the drag.
            if (mDuration > 0) {
                MediaPlaybackServiceProxy service = getService();
                long newposition = (mDuration * seek) / 1000;

                if (service != null) {
                    // Seeks and then plays, so releasing the thumb also starts a paused track.
                    service.seek(newposition);
                    service.play();
                }

                mCurrentTimeTextView.setText(UIHelper.makeTimeString(getContext(), newposition, R.string.durationformatshort_padding_with_0));

                if (mSeekListener != null) {
                    int max = seekBar.getMax();
                    mSeekListener.seek(seek, max);
                }
            }
        }
    }

    public void setOnProgressSeekListener(OnProgressSeekListener onSeekListener) {
        mSeekListener = onSeekListener;
    }
}
