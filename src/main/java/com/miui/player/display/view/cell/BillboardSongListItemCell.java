/*
 * Binds one chart row: a cover image, a rank badge for the first three positions, a trend
 * indicator read from the item's "trend" extra, and a song play control. onBindItem fills the
 * views and calls updateTrend. updateTrend parses the trend string and hands it to
 * setUpTextAndIcon, setDownTextAndIcon or setFlat. Lifecycle callbacks go to the play control
 * after the base class has handled them.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.view.BaseLinearLayoutCard;
import com.miui.player.view.NetworkSwitchImage;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.Pools;

public class BillboardSongListItemCell extends BaseLinearLayoutCard {
    private static final String TAG = "BillboardSongListItemCell";
    @BindView(R.id.play_control)
    protected SongPlayControlCell mPlayControl;

    @BindView(R.id.image)
    protected NetworkSwitchImage mImage;

    @BindView(R.id.ranking)
    protected ImageView mRanking;

    @BindView(R.id.trend)
    protected TextView mTrend;

    @BindView(R.id.trend_icon)
    protected ImageView mTrendIcon;

    /**
     * Badges for positions 0, 1 and 2, indexed directly by the bind position.
     */
    private int[] mRankingResource = {R.drawable.billboard_ranking1,
            R.drawable.billboard_ranking2, R.drawable.billboard_ranking3};

    public BillboardSongListItemCell(Context context) {
        this(context, null);
    }

    public BillboardSongListItemCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BillboardSongListItemCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindItem(DisplayItem tmpItem, int position,
                           Bundle extra) {
        super.onBindItem(tmpItem, position, extra);
        // A missing img passes a null url instead of failing on the dereference.
        String url = tmpItem.img != null ? tmpItem.img.url : null;
        mImage.setUrl(url, getDisplayContext().getImageLoader(),
                R.drawable.album_default_cover,
                R.drawable.album_default_cover);
        mPlayControl.setPlayStateResId(R.drawable.billboard_song_play, R.drawable.billboard_song_pause);
        mPlayControl.bindItem(tmpItem, position, extra);
        mPlayControl.bindClick(mImage);
        mPlayControl.refreshPlayState();

        // For position 3 and above, mRanking is cleared so no badge is shown.
        if (position < mRankingResource.length) {
            mRanking.setImageResource(mRankingResource[position]);
        } else {
            mRanking.setImageDrawable(null);
        }

        String trend = tmpItem.data.getExtraString("trend");
        updateTrend(trend);
    }

    private void updateTrend(String trend) {
        // A null trend returns early and leaves the trend views as the previous bind left them.
        if (trend == null) {
            return;
        }

        try {
            // Plain integers show their magnitude: "5" gives the up icon with "5", "-3" gives the
            // down icon with "3", and "0" gives the flat icon with the text hidden.
            int num = Integer.parseInt(trend);
            if (num == 0) {
                setFlat();
            } else if (num > 0) {
                setUpTextAndIcon(String.valueOf(Math.abs(num)));
            } else if (num < 0) {
                setDownTextAndIcon(String.valueOf(Math.abs(num)));
            }
        } catch (NumberFormatException e) {
            // Non-integer strings that contain a percent sign are parsed again with every "%"
            // removed. If that also fails, trendInt stays 0 and the row shows as flat, so "abc%"
            // is flat.
            if (trend.contains("%")) {
                String trendWithNoPercent = trend.replace("%", "");
                int trendInt = 0;
                try {
                    trendInt = Integer.parseInt(trendWithNoPercent);
                } catch (NumberFormatException ne) {
                    MusicLog.i(TAG, "updateTrend invalid number.");
                }

                if (trendInt == 0) {
                    setFlat();
                } else if (trendInt > 0) {
                    // Positive percentages show the original string, so "12%" stays "12%".
                    setUpTextAndIcon(trend);
                } else if (trendInt < 0) {
                    // Negative percentages are rebuilt without the sign in a pooled builder, so
                    // "-7%" becomes "7%". The builder returns to the pool after its text has been
                    // copied.
                    StringBuilder sb = Pools.getStringBuilderPool().acquire();
                    sb.append(Math.abs(trendInt));
                    sb.append("%");
                    setDownTextAndIcon(sb.toString());
                    Pools.getStringBuilderPool().release(sb);
                }
            } else {
                // Any other text, such as "new", shows the billboard_trend_new icon and hides the
                // count.
                mTrendIcon.setImageResource(R.drawable.billboard_trend_new);
                mTrend.setText(null);
                mTrend.setVisibility(View.GONE);
            }
        }
    }

    private void setUpTextAndIcon(String trend) {
        mTrend.setVisibility(View.VISIBLE);
        mTrendIcon.setImageResource(R.drawable.billboard_trend_up);
        mTrend.setText(trend);
        mTrend.setTextColor(getResources().getColor(R.color.billboard_song_trend_up));
    }

    private void setDownTextAndIcon(String trend) {
        mTrend.setVisibility(View.VISIBLE);
        mTrendIcon.setImageResource(R.drawable.billboard_trend_down);
        mTrend.setText(trend);
        mTrend.setTextColor(getResources().getColor(R.color.billboard_song_trend_down));
    }

    private void setFlat() {
        // Hides the count but keeps its old text; the up and down paths overwrite that text before
        // showing it again.
        mTrend.setVisibility(View.GONE);
        mTrendIcon.setImageResource(R.drawable.billboard_trend_flat);
    }

    @Override
    public void onResume() {
        super.onResume();
        mPlayControl.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mPlayControl.pause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mPlayControl.stop();
    }

    @Override
    public void onRecycle() {
        super.onRecycle();
        mPlayControl.recycle();
    }
}
