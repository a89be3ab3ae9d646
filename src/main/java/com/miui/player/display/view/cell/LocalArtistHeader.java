/*
 * Header for a local artist listing with a play text and a sort icon. Each bind reloads the sort
 * options from Sorter and the current sort key from the item's sort_name param, then wires both
 * clicks, and each click first logs a stat event. Play and sort choices go out through an
 * ActionListener set by setPlayAllListener; without one the play click only logs and the sort
 * dialog is never shown.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.alibaba.fastjson.JSONObject;
import com.miui.player.R;
import com.miui.player.component.dialog.ListDialog;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.display.model.Sorter;
import com.miui.player.display.view.BaseRelativeLayoutCard;
import com.miui.player.stat.TrackEventHelper;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;

import java.util.List;

public class LocalArtistHeader extends BaseRelativeLayoutCard {
    private static final String TAG = "LocalArtistHeader";
    @BindView(R.id.play_description)
    protected TextView mShuffleAll;

    @BindView(R.id.sort)
    protected ImageView mSort;

    /**
     * Optional and may stay null; both click paths check it.
     */
    private ActionListener mActionListener;
    /**
     * Options shown in the sort dialog, in order; a dialog position indexes straight into this
     * list.
     */
    private List<Sorter.SortInfo> mSortInfoList;
    private String mSortKey;

    public LocalArtistHeader(Context context) {
        this(context, null);
    }

    public LocalArtistHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocalArtistHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindItem(DisplayItem item, int index, Bundle clientExtra) {
        super.onBindItem(item, index, clientExtra);

        // Reloaded on every bind rather than cached, using the display context's activity.
        mSortInfoList = Sorter.getLocalSortInfoList(getDisplayContext().getActivity());
        // Key passed to Sorter.getSavedSortIndex to preselect the matching option.
        mSortKey = item.uiType.getParamString("sort_name");
        mShuffleAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject stat = TrackEventHelper.createBasicStat("随机播放", 0, DisplayItemUtils.pageType(getDisplayItem()), null);
                MusicTrackEvent.buildCount("click", MusicTrackEvent.TO_MI_STAT).putAll(stat).apply();
                if (mActionListener != null) {
                    mActionListener.onPlay();
                }
            }
        });
        mSort.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject stat = TrackEventHelper.createBasicStat("排序", 0, DisplayItemUtils.pageType(getDisplayItem()), null);
                MusicTrackEvent.buildCount("click", MusicTrackEvent.TO_MI_STAT).putAll(stat).apply();
                showSortSelection();
            }
        });
    }

    public void setPlayAllListener(ActionListener actionListener) {
        mActionListener = actionListener;
    }

    private void showSortSelection() {
        // The listener is checked before building the dialog because the item click below calls it
        // without a null check.
        if (mActionListener == null) {
            MusicLog.i(TAG, "showSortSelection no ActionListener.");
            return;
        }
        Context context = getDisplayContext().getActivity();
        ListDialog dialog = new ListDialog();
        ListDialog.DialogArgs dialogArgs = new ListDialog.DialogArgs();
        dialogArgs.title = context.getString(R.string.dialog_song_sort_type);
        dialogArgs.cancelable = true;
        // Item texts are copied in list order, so dialog position i matches mSortInfoList.get(i).
        dialogArgs.items = new String[mSortInfoList.size()];
        for (int i = 0; i < mSortInfoList.size(); ++i) {
            dialogArgs.items[i] = mSortInfoList.get(i).text;
        }

        dialogArgs.selection = Sorter.getSavedSortIndex(mSortInfoList, mSortKey);

        dialog.setDialogArgs(dialogArgs);
        dialog.setOnItemClickLisener(new ListDialog.OnItemClickListener() {
            @Override
            public void onItemClick(DialogInterface dialog, int position, boolean isChecked) {
                dialog.dismiss();
                // Example: picking position 2 passes that entry's filter and whether
                // Sorter.isSortDesc marks it descending; the header changes nothing itself and the
                // listener applies the sort.
                mActionListener.onSort(mSortInfoList.get(position).filter, Sorter.isSortDesc(mSortInfoList.get(position).filter));
            }
        });
        dialog.show(getDisplayContext().getActivity().getSupportFragmentManager());
    }

    /**
     * Callbacks the host implements: onPlay for the play text, onSort with the chosen filter and
     * its direction.
     */
    public interface ActionListener {
        void onPlay();

        void onSort(int filter, boolean isSortDesc);
    }
}
