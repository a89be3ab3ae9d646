/*
 * A RelativeLayout that draws a circular progress ring with a status icon centred on top of it,
 * set up by init from every constructor. Callers pass a progress fraction to setProgress, which
 * clamps it and forwards it to the ring, and a status code to setDownloadStatus, which swaps the
 * icon and the ring colour. The last progress and status are kept in fields, so a status equal to
 * the current one is ignored.
 */
package com.android.providers.downloads.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.miui.player.R;

/**
 * A View that displays a progress bar with a status icon.
 * 
 * The icon shows whether a download is running, paused or failed. The
 * progress bar is a determinate progress bar implemented by
 * {@link HoloCircularProgressBar}.
 */
public class HoloDownloadProgressBar extends RelativeLayout {

    public static final int STATUS_PAUSE = 1;

    /**
     * Default status set by init; setDownloadStatus accepts only this value, STATUS_PAUSE and
     * STATUS_FAILED.
     */
    public static final int STATUS_DOWNLOADING = 0;

    public static final int STATUS_FAILED = 2;

    /**
     * The beginning progress state.
     */
    private static final float PROGRESS_BEGIN = 0f;

    /**
     * The max progress state.
     */
    private static final float PROGRESS_MAX = 1f;

    /**
     * The icon view.
     */
    private ImageView mStatusIv;

    /**
     * The progress bar.
     */
    private HoloCircularProgressBar mCircularProgressBar;

    /**
     * Current progress.
     */
    private float mCurrProgress;

    /**
     * Current download status.
     */
    private int mStatus;

    public HoloDownloadProgressBar(Context context) {
        super(context);
        init();
    }

    public HoloDownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HoloDownloadProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The ring is added before the icon, so the icon draws over it in the centre. The starting
     * icon and green colour match the STATUS_DOWNLOADING branch of setDownloadStatus, which is why
     * a first call with that code changes nothing.
     */
    private void init() {
        setClickable(true);
        setFocusable(true);
        mCircularProgressBar = new HoloCircularProgressBar(getContext());
        addView(mCircularProgressBar, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mStatusIv = new ImageView(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mStatusIv, params);

        mCircularProgressBar.setMarkerEnabled(false);
        mCircularProgressBar.setThumbEnabled(false);
        mCircularProgressBar.setWheelSize((int) getContext().getResources().getDimension(
                R.dimen.progress_bar_circular_width));
        mCircularProgressBar.setProgressColor(getContext().getResources().getColor(
                R.color.progress_bar_green));
        mCircularProgressBar.setProgressBackgroundColor(getContext().getResources().getColor(
                R.color.progress_bar_grey));
        mStatusIv.setImageResource(R.drawable.download_status_running);
        mStatus = STATUS_DOWNLOADING;
    }

    /**
     * Sets the progress, clamped to the range from 0 to {@link #PROGRESS_MAX}.
     * 
     * @param progress the new progress value.
     */
    public void setProgress(float progress) {
        // Clamps to 0..PROGRESS_MAX: for example, -0.2 becomes 0, 1.5 becomes 1, and 0.4 passes
        // through unchanged.
        if (progress < 0) {
            progress = 0;
        }
        mCurrProgress = progress > PROGRESS_MAX ? PROGRESS_MAX : progress;
        mCircularProgressBar.setProgress(mCurrProgress);
    }
    
    /**
     * Returns early for a code outside the three constants or equal to mStatus. Otherwise it
     * stores the code and updates the icon and ring colour; the progress value is left untouched.
     * For example, going from paused to downloading swaps only the icon, since both states use
     * green.
     */
    public void setDownloadStatus(int statusCode) {
        if (((statusCode != STATUS_DOWNLOADING) && (statusCode != STATUS_PAUSE) && (statusCode != STATUS_FAILED)) 
                || (statusCode == mStatus)) {
            return;
        }

        mStatus = statusCode;
        switch (mStatus) {
            case STATUS_DOWNLOADING:
                mStatusIv.setImageResource(R.drawable.download_status_running);
                mCircularProgressBar.setProgressColor(getContext().getResources().getColor(
                        R.color.progress_bar_green));
                break;
            case STATUS_PAUSE:
                mStatusIv.setImageResource(R.drawable.download_status_pause);
                mCircularProgressBar.setProgressColor(getContext().getResources().getColor(
                        R.color.progress_bar_green));
                break;
            // Failure shows the retry icon and turns the ring red while the ring keeps its current
            // progress.
            case STATUS_FAILED:
                mStatusIv.setImageResource(R.drawable.download_status_retry);
                mCircularProgressBar.setProgressColor(getContext().getResources().getColor(
                        R.color.progress_bar_red));
                break;
        }
    }
}
