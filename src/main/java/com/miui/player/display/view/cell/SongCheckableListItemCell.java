/*
 * A list row for one song with a checkbox. Binding a display item stores the song, writes its
 * one-based, two-digit position and puts a quality badge on the title when the song's bitrates
 * include UHQ. While the row is resumed it listens to the shared file-status cache, and any
 * progress report that names this song's file key redraws the downloaded-song icon beside the
 * subtitle. The Checkable methods all delegate to the checkbox, so the checked state lives only in
 * that view.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.TextView;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.content.cache.FileStatusCache;
import com.miui.player.content.cache.SongStatusHelper;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.view.BaseLinearLayoutCard;
import com.miui.player.util.QualityUtils;
import com.miui.player.view.NetworkSwitchImage;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.util.Strings;

import java.util.Set;

public final class SongCheckableListItemCell extends BaseLinearLayoutCard implements Checkable {
    @BindView(R.id.image)
    protected NetworkSwitchImage mImage;

    @BindView(android.R.id.checkbox)
    CheckBox mCheckBox;

    @BindView(R.id.number)
    TextView mNumber;

    private String mGlobalId;
    private Song mSong;
    /**
     * Both drawables are loaded on first use and then reused for every later bind of this row.
     */
    private Drawable mHqDrawable;
    private Drawable mLocalSongDrawable;

    /**
     * Added in onResume and removed in onPause. Reports whose key set lacks this song's file key
     * are ignored, and a matching report that arrives while the row is not resumed does nothing.
     */
    private final FileStatusCache.FileStatesObserver mFileStateObserver = new FileStatusCache.FileStatesObserver() {
        @Override
        public void onProgressInfoReturned(Set<String> itemIds, FileStatusCache.DownloadManagerStatus downloadStatus) {
            if (itemIds.contains(FileStatusCache.getFileKey(mSong))) {
                if (!isResumed()) {
                    return;
                }
                refreshLocalIcon();
            }
        }
    };

    public SongCheckableListItemCell(Context context) {
        this(context, null);
    }

    public SongCheckableListItemCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SongCheckableListItemCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle extras) {
        super.onBindItem(item, position, extras);

        // With no song the method returns early, so the number text from an earlier bind stays as
        // it was.
        mSong = item.data.toSong();
        if (mSong == null) {
            return;
        }
        mGlobalId = mSong.getGlobalId();
        if (mNumber != null) {
            // Position is zero-based. Position 0 shows 01 and position 11 shows 12, and numbers of
            // three digits print in full.
            mNumber.setText(Strings.formatI18N("%02d", position + 1));
        }

        updateTitleHqIcon();
    }

    private void updateTitleHqIcon() {
        if (mTitle == null) {
            return;
        }
        // The intrinsic-bounds setter sizes the badge itself; the else branch clears all four
        // compound drawables.
        if (QualityUtils.hasUHQ(mSong.getAllBitrate())) {
            if (mHqDrawable == null) {
                mHqDrawable = getResources().getDrawable(R.drawable.list_hq_light);
            }
            mTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, mHqDrawable, null);
        } else {
            mTitle.setCompoundDrawables(null, null, null, null);
        }
    }

    private void refreshLocalIcon() {
        // Runs from onResume and from observer callbacks, so it has to cope with an unbound or
        // invalid song and with a layout that has no subtitle.
        if (mSong == null || !mSong.isValid() || mSubTitle == null) {
            return;
        }
        if (SongStatusHelper.isDownloadedSong(mSong)) {
            if (mLocalSongDrawable == null) {
                mLocalSongDrawable = getResources().getDrawable(R.drawable.icon_local_song);
                // setCompoundDrawables draws with the drawable's own bounds, and those bounds
                // start empty, so they are set once here from the minimum size.
                mLocalSongDrawable.setBounds(0, 0, mLocalSongDrawable.getMinimumWidth(), mLocalSongDrawable.getMinimumHeight());
            }
            mSubTitle.setCompoundDrawables(mLocalSongDrawable, null, null, null);

            mSubTitle.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.cell_padding_end));
        } else {
            mSubTitle.setCompoundDrawables(null, null, null, null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FileStatusCache.instance().addObserver(mFileStateObserver);
        // Refreshes at once, because the download state may have changed while the observer was
        // removed.
        refreshLocalIcon();
    }

    @Override
    public void onPause() {
        super.onPause();
        FileStatusCache.instance().removeObserver(mFileStateObserver);
    }

    @Override
    public void setChecked(boolean checked) {
        // mCheckBox is a required binding, so these calls rely on the layout having the checkbox.
        mCheckBox.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return mCheckBox.isChecked();
    }

    @Override
    public void toggle() {
        mCheckBox.toggle();
    }
}
