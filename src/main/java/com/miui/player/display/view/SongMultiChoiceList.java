/*
 * Checkable song list for multi-selection, built through createInstance. A root item is made with
 * one checkable cell per song, and each cell's id is the song's global id. Those ids are
 * registered in CheckState and a click handler that toggles checks is installed before the first
 * bind. Binding scrolls to the first checked position and notifies the state. Each row's check
 * mark is read from CheckState, and getCheckedItemList reads the checked items back by song global
 * id.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import com.miui.player.display.model.CheckState;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.MediaData;
import com.miui.player.display.model.MultiChoiceData;
import com.miui.player.display.model.UIType;
import com.miui.player.util.UIHelper;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.online.model.Song;

import java.util.ArrayList;
import java.util.List;

public class SongMultiChoiceList extends BaseStaticList {

    /**
     * Keyed by song global id, which matches the child ids set in getListRootItem and the ids
     * looked up on click.
     */
    private CheckState mCheckState = new CheckState();

    public SongMultiChoiceList(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
    }

    public SongMultiChoiceList(Context context) {
        this(context, null);
    }

    public SongMultiChoiceList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void onBindItem(DisplayItem item, int pos, Bundle extra) {
        super.onBindItem(item, pos, extra);

        getLayoutManager().scrollToPosition(mCheckState.getInitCheckedPosition());

        mCheckState.notifyChecked();
    }

    /**
     * item here is the list's root item, so pos picks the child whose id decides this row's check
     * mark.
     */
    @Override
    protected void onBindChildItem(View view, int pos, DisplayItem item) {
        super.onBindChildItem(view, pos, item);

        boolean isChecked = mCheckState.isChecked(item.children.get(pos).id);
        ((Checkable) view).setChecked(isChecked);
    }

    /**
     * CheckState must be filled before bindItem, because binding reads the initial checked
     * position and every row reads its checked flag from it.
     */
    private void beforeBindItem(OnItemCheckChangedListener listener, MultiChoiceData data) {

        DisplayItem listRootItem = getListRootItem(data.mSongList);

        initCheckState(listRootItem, listener, data);

        bindItem(listRootItem, 0, null);
    }

    public static SongMultiChoiceList createInstance(OnItemCheckChangedListener listener, MultiChoiceData data, IDisplayContext displayContext, ViewGroup parent) {
        SongMultiChoiceList list = (SongMultiChoiceList) DisplayFactory.create(LayoutInflater.from(displayContext.getActivity()), parent, UIType.getTypeId("list_static_song_checkable"), displayContext);
        list.beforeBindItem(listener, data);
        return list;
    }

    /**
     * Rebuilds and rebinds the rows only; CheckState keeps the ids and data registered by
     * initCheckState.
     */
    public void reBindItem(MultiChoiceData data) {
        DisplayItem listRootItem = getListRootItem(data.mSongList);
        bindItem(listRootItem, 0, null);
    }

    /**
     * Changes every tracked id, then redraws every row so the check marks match.
     */
    public void setAllChecked(boolean isChecked) {
        mCheckState.setAllChecked(isChecked);
        getAdapter().notifyDataSetChanged();
    }

    public CheckState getCheckState() {
        return mCheckState;
    }

    /**
     * Keeps list order and skips children that carry no song data.
     */
    public List<DisplayItem> getCheckedItemList() {
        List<DisplayItem> checkedItemList = new ArrayList<DisplayItem>();

        if (getDisplayItem() != null && getDisplayItem().children != null) {
            for (DisplayItem item : getDisplayItem().children) {
                if (item.data != null && item.data.toSong() != null) {
                    String songId = item.data.toSong().getGlobalId();
                    item.data.toSong();
                    if (getCheckState().isChecked(songId)) {
                        checkedItemList.add(item);
                    }
                }
            }
        }

        return checkedItemList;
    }

    /**
     * A null list gives a root with no children. Each subtitle joins the localized artist and
     * album names with " | ".
     */
    private DisplayItem getListRootItem(List<Song> songList) {

        DisplayItem rootItem = DisplayItem.createDisplayItem("list_static_song_checkable");
        rootItem.children = new ArrayList<DisplayItem>();

        if (songList == null) return rootItem;

        FragmentActivity activity = getDisplayContext().getActivity();
        for (Song song : songList) {
            DisplayItem item = new DisplayItem();

            item.id = song.getGlobalId();
            item.title = song.mName;
            item.subtitle = NetworkUtil.concat(" | ", UIHelper.getLocaleArtistName(activity, song.mArtistName), UIHelper.getLocaleAlbumName(getContext(), song.mAlbumName));
            item.uiType = new UIType();
            item.uiType.type = "cell_listitem_song_checkable";

            item.data = new MediaData();
            item.data.type = "song";
            item.data.setObject(song);

            rootItem.children.add(item);
        }

        return rootItem;
    }

    /**
     * A click first tries to uncheck the song. If it was not checked, the view shows whatever
     * addChecked returns, so a refused add leaves the row unchecked.
     */
    private void initCheckState(DisplayItem item, OnItemCheckChangedListener listener, MultiChoiceData data) {
        mCheckState.setChangedListener(listener);
        mCheckState.setMultiChoiceData(data);
        for (DisplayItem child : item.children) {
            mCheckState.addItem(child.id);
        }

        setItemOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                IDisplayInternal display = (IDisplayInternal) view;
                String songId = display.getDisplayItem().data.toSong().getGlobalId();

                if (mCheckState.removeChecked(songId)) {
                    ((Checkable) display).setChecked(false);
                } else {
                    ((Checkable) display).setChecked(mCheckState.addChecked(songId));
                }
            }
        });
    }
}
