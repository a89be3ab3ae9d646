/*
 * Clickable card that opens the download manager UI and shows a status line in mTitle: how many
 * downloads are running, or, when none are, how many finished. It observes FileStatusCache only
 * while resumed. On resume it shows the cache's current status at once, and later changes arrive
 * through onProgressInfoReturned.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;

import com.miui.player.R;
import com.miui.player.content.cache.FileStatusCache;
import com.miui.player.util.DownloadManagerHelper;

import java.util.Set;

public class DownloadEntryCard extends BaseLinearLayoutCard implements FileStatusCache.FileStatesObserver {
    /**
     * Latest status from the cache; null until the first update.
     */
    private FileStatusCache.DownloadManagerStatus mDownloadManagerStatus;

    public DownloadEntryCard(Context context) {
        this(context, null);
    }

    public DownloadEntryCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadEntryCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A click anywhere on the card opens the download manager UI with false as its flag.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadManagerHelper.getInstance().startDownloadManagerUI(getContext(), false);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Adds the observer before reading the current status, so the title is filled without
        // waiting for a callback.
        FileStatusCache.instance().addObserver(this);
        updateDownloadManagerStatus(FileStatusCache.instance().getDonwloadManagerStatus());
    }


    @Override
    public void onPause() {
        // Stops updates before the superclass pauses.
        FileStatusCache.instance().removeObserver(this);
        super.onPause();
    }


    /**
     * Both title updates are skipped when the layout has no mTitle.
     */
    private void updateDownloadManagerStatus(FileStatusCache.DownloadManagerStatus status) {
        mDownloadManagerStatus = status;
        Spanned text = getDownloadManageStatusString();
        if (mTitle != null) {
            mTitle.setText(text);
        }
        if (mTitle != null) {
            mTitle.setText(text);
        }
    }

    /**
     * A running count takes priority. Example: 3 running gives download_running for quantity 3; 0
     * running and 1 finished gives download_finished for 1. Plurals go through Html.fromHtml so
     * they can carry markup; a null status returns null.
     */
    protected Spanned getDownloadManageStatusString() {
        if (mDownloadManagerStatus != null) {
            if (mDownloadManagerStatus.mDownloadingCount != 0) {
                if (mDownloadManagerStatus.mDownloadingCount == 1) {
                    return Html.fromHtml(getContext().getResources().getQuantityString(
                            R.plurals.download_running, 1, 1));
                } else {
                    return Html.fromHtml(getContext().getResources().getQuantityString(
                            R.plurals.download_running,
                            mDownloadManagerStatus.mDownloadingCount,
                            mDownloadManagerStatus.mDownloadingCount));
                }
            } else {
                if (mDownloadManagerStatus.mFinishedCount == 1) {
                    return Html.fromHtml(getContext().getResources().getQuantityString(R.plurals.download_finished, 1, 1));
                } else {
                    return Html.fromHtml(getContext().getResources().getQuantityString(
                            R.plurals.download_finished,
                            mDownloadManagerStatus.mFinishedCount,
                            mDownloadManagerStatus.mFinishedCount));
                }
            }
        }

        return null;
    }

    /**
     * The ids are ignored; only the overall status is shown.
     */
    @Override
    public void onProgressInfoReturned(Set<String> ids, FileStatusCache.DownloadManagerStatus status) {
        updateDownloadManagerStatus(status);
    }

}
