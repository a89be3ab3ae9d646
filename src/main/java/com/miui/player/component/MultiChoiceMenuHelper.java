/*
 * Builds the action bar shown while songs are multi-selected. getOptionMenuMap chooses which
 * actions apply from the filter and type encoded in a list's URI. createMultiChoiceOptionsMenu
 * turns that list into a row of equal-width buttons plus a "more" list for the overflow, then adds
 * the result to the parent. Every button and overflow item routes clicks to onClick, which toggles
 * the overflow list for the More button and passes any other id to the callback. Once a menu has
 * been created, mMenuInfoList stays set, so a second create call throws.
 */
package com.miui.player.component;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.player.R;
import com.miui.player.display.loader.builder.SongLoader;
import com.miui.player.display.loader.builder.SongQuery;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.service.QueueDetail;
import com.miui.player.util.ServiceProxyHelper;
import com.xiaomi.music.util.RegionUtil;

import java.util.ArrayList;

public class MultiChoiceMenuHelper implements View.OnClickListener {


    /**
     * With exactly this many items all of them sit in the row; with more, only one fewer sit in
     * the row and the last slot becomes a More button.
     */
    public static final int MAX_MENU_COUNT = 4;

    private Context mContext;
    private ViewGroup mParent;
    private LayoutInflater mInflater;
    private ViewGroup mRoot;
    private ArrayList<MenuInfo> mMenuInfoList;
    private OptionMenuCallback mCallback;
    private LinearLayout mMoreMenuList;

    public MultiChoiceMenuHelper(Context context, ViewGroup parent) {
        mContext = context;
        mParent = parent;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * The list must be non-null; size() is called on it directly.
     */
    public void createMultiChoiceOptionsMenu(ArrayList<MenuInfo> menuInfoList,
            OptionMenuCallback callback) {
        if (mMenuInfoList != null) {
            throw new IllegalStateException("can't create new menu before destory last one");
        }

        mMenuInfoList = menuInfoList;
        mCallback = callback;

        mRoot = (ViewGroup) mInflater.inflate(R.layout.multichoice_layout, mParent, false);
        mRoot.setBackgroundResource(R.color.multichoice_background_color);
        LinearLayout menuList = (LinearLayout) mRoot.findViewById(R.id.menu_container);
        mMoreMenuList = (LinearLayout) mRoot.findViewById(R.id.more_container);

        int size = mMenuInfoList.size();
        int i = 0;
        // Trace: 4 items gives i = 0..3, all in the row, and i ends at 4. 5 items stop at i = 3
        // (the i < 3 test fails and size is not 4), so items 3 and 4 overflow. 2 items give i = 0,
        // 1. 0 items add no buttons.
        for (i = 0; i < size && (i < MAX_MENU_COUNT - 1 || size == MAX_MENU_COUNT); i++,size = mMenuInfoList
                .size()) {
            MenuInfo menuInfo = mMenuInfoList.get(i);
            addMenu(menuList, menuInfo);
        }

        // i is left where the row stopped, so any remaining item means the More button is needed.
        if (i < size) {
            addMenu(menuList, R.string.more, R.drawable.action_button_more, R.id.action_more);
        }
        // Runs after the More button is added so that it shares the row width equally with the
        // others.
        setWeight(menuList);

        // A one-pixel gray divider goes at the top of the overflow list, whether or not any items
        // follow it.
        ImageView line = new ImageView(mContext);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        line.setLayoutParams(lineParams);
        line.setImageDrawable(new ColorDrawable(Color.GRAY));
        mMoreMenuList.addView(line);

        // Resumes from the i where the row loop stopped. Overflow items get their menu id and this
        // listener, so onClick treats them the same as row buttons.
        for (; i < mMenuInfoList.size(); i++) {
            MenuInfo moreMenuInfo = mMenuInfoList.get(i);
            TextView menuItem = (TextView) mInflater
                    .inflate(R.layout.more_item_layout, mMoreMenuList, false);
            menuItem.setText(moreMenuInfo.mTitleRes);
            menuItem.setId(moreMenuInfo.mId);
            menuItem.setOnClickListener(this);
            mMoreMenuList.addView(menuItem);
        }

        // The root is attached only after the row and overflow list are fully built.
        mParent.addView(mRoot);
    }

    /**
     * Each child gets width 0 and weight 1, so n children split the row into n equal parts. One
     * LayoutParams object is set on every child.
     */
    private void setWeight(LinearLayout container) {
        if(container==null || container.getChildCount()==0){
            return;
        }
        int count = container.getChildCount();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WindowManager.LayoutParams.WRAP_CONTENT, 1);
        for (int i = 0; i < count; i++) {
            View child = container.getChildAt(i);
            child.setLayoutParams(params);
        }
    }

    /**
     * Searches only within the menu root, so it needs a prior createMultiChoiceOptionsMenu call;
     * before that mRoot is null.
     */
    public View findViewById(int id) {
        return mRoot.findViewById(id);
    }

    private void addMenu(ViewGroup container, MenuInfo menuInfo) {
        addMenu(container, menuInfo.mTitleRes, menuInfo.mDrawableRes, menuInfo.mId);
    }

    /**
     * The icon is tinted with the action_button_text_light color state list so it follows the same
     * state colors as the text, and it is placed above the title.
     */
    private void addMenu(ViewGroup container, int titleRes, int drawableRes, int id) {
        Button menu = (Button) mInflater.inflate(R.layout.optionmenu_layout, container, false);
        Drawable d = mContext.getResources().getDrawable(drawableRes);
        ColorStateList color = mContext.getResources().getColorStateList(R.color.action_button_text_light);
        DrawableCompat.setTintList(d, color);
        menu.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
        menu.setText(titleRes);
        menu.setId(id);
        menu.setOnClickListener(this);
        container.addView(menu);
    }

    public void destroyMultiChoiceOptionsMenu() {
    }

    /**
     * The button's selected state mirrors the overflow list: selected while the list is visible,
     * unselected once it is gone.
     */
    private void toggleMore(View button) {
        int visibility = mMoreMenuList.getVisibility();
        if (visibility == View.VISIBLE) {
            mMoreMenuList.setVisibility(View.GONE);
            button.setSelected(false);
        } else {
            mMoreMenuList.setVisibility(View.VISIBLE);
            button.setSelected(true);
        }
    }

    @Override
    public void onClick(View v) {
        // Only action_more is handled here; every other id, row or overflow, goes to the callback
        // if one was given.
        int id = v.getId();
        if (id == R.id.action_more) {
            toggleMore(v);
        } else if (mCallback != null) {
            mCallback.onMenuSelected(id);
        }
    }

    public interface OptionMenuCallback {
        void onMenuSelected(int id);
    }

    /**
     * The fields are package-private and read directly by addMenu and the overflow loop.
     */
    public static class MenuInfo {
        int mId;
        int mTitleRes;
        int mDrawableRes;

        public MenuInfo(int id, int titleRes, int drawableRes) {
            mId = id;
            mTitleRes = titleRes;
            mDrawableRes = drawableRes;
        }
    }

    /**
     * List order decides placement: the first items fill the row and the rest overflow. Example:
     * FILTER_SCANNED outside live radio yields play next, add, delete and share, four items that
     * all fit in the row.
     */
    public static ArrayList<MenuInfo> getOptionMenuMap(
            DisplayItem data) {
        boolean showDownload = true;
        boolean showDelete = true;
        boolean showRemove = true;
        boolean showShare = true;

        // The list's next_url is mapped to its multi-choice data URI, whose query code encodes
        // both a filter and a target type.
        Uri uri = SongLoader.getMultiChoiceDataUri(Uri.parse(data.next_url));
        int constraint = SongQuery.getCode(uri);
        int filter = SongQuery.getFilter(constraint);
        int targetType = SongQuery.getType(constraint);
        switch (filter) {
            case SongQuery.FILTER_ONLINE:
                showDelete = false;
                showRemove = false;
                showShare = false;
                break;
            case SongQuery.FILTER_ALL:
                // Under FILTER_ALL, playlists offer remove, now-playing offers neither delete nor
                // remove, and other types offer delete.
                if (targetType == SongQuery.TYPE_PLAYLIST) {
                    showDelete = false;
                    showRemove = true;
                } else if (targetType == SongQuery.TYPE_NOWPLAYING) {
                    showDelete = false;
                    showRemove = false;
                } else {
                    showDelete = true;
                    showRemove = false;
                }
                showShare = false;
                break;
            case SongQuery.FILTER_SCANNED:
                showDelete = true;
                showRemove = false;
                showDownload = false;
                showShare = true;
                break;
            case SongQuery.FILTER_FAVORITE:
                showDelete = false;
                showRemove = true;
                showShare = false;
                break;
            default:
                // Unknown filters keep all four flags true, so up to six items are built: three in
                // the row, then More.
                break;
        }

        // Download also requires the region feature, even when the filter allows it.
        showDownload = showDownload && RegionUtil.isFeatureEnable();

        ArrayList<MenuInfo> list = new ArrayList<MultiChoiceMenuHelper.MenuInfo>();

        // Play next is left out while the queue is a live radio queue.
        if (ServiceProxyHelper.getQueueType() != QueueDetail.Type.TYPE_LIVE_RADIO) {
            list.add(new MenuInfo(R.id.action_add_to_next, R.string.action_item_play_next,
                    R.drawable.action_button_add_to_next_normal));
        }
        list.add(new MenuInfo(R.id.action_add, R.string.action_item_add,
                R.drawable.action_button_new_light));
        if (showDownload) {
            list.add(new MenuInfo(R.id.action_download, R.string.action_item_download,
                    R.drawable.action_button_download_light));
        }
        if (showDelete) {
            list.add(new MenuInfo(R.id.action_delete, R.string.action_item_delete,
                    R.drawable.action_button_delete_light));
        }
        if (showRemove) {
            list.add(new MenuInfo(R.id.action_remove, R.string.action_item_remove,
                    R.drawable.action_button_remove_light));
        }
        if (showShare) {
            list.add(new MenuInfo(R.id.action_share, R.string.action_item_share,
                    R.drawable.action_button_send_light));
        }

        return list;

    }

}
