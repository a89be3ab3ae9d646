/*
 * Computes a display flag for each string key from a tree of Items under one root. An item
 * displays if its own rule says so or if any of its descendants displays, so a flag set on a
 * settings entry also shows on the menu that contains it. A change notification starts at one item
 * and travels up through every parent, calling the listeners at each level. One eagerly built
 * instance holds the tree, and the static lookups search it by key.
 */
package com.miui.player.util;

import android.text.TextUtils;

import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.preference.PreferenceCache;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.RegionUtil;

import java.util.ArrayList;
import java.util.List;

public class RedNewIconHelper {

    private static final String TAG = "RedNewIconHelper";

    public static interface Constants {

        String ROOT  = "root";

        String HOME_PAGE_SLIDING_MENU = "home_page_sliding_menu";

        String SLIDING_MENU_ITEM_SETTINGS = "sliding_menu_item_settings";

        String BASIC_SETTINGS_PREFERENCE_VERSION = "basic_settings_preference_version";

        String ACTIONBAR_ACTIVITY = "actionbar_activity";

    }

    /**
     * A node of the display tree, which may have several parents. The children and parents lists
     * are created lazily, so a leaf has null children and the root has null parents.
     */
    public static class Item {

        public static interface DisplayListener {

            void onChange(boolean display);
        }

        public final String mKey;

        public List<Item> mChildren;

        public List<Item> mParents;

        public List<DisplayListener> mListeners;

        Item(String key){
            mKey = key;
        }

        /**
         * Links the two items in both directions. Adding the same child twice lists it twice and
         * links this parent twice, so that child's notifications reach this item twice.
         */
        public void addChild(Item item) {
            if (item == null) {
                return;
            }
            if (mChildren == null) {
                mChildren = new ArrayList<Item>();
            }
            boolean result = mChildren.add(item);
            if (!result) {
                MusicLog.e(TAG, "Add item fail, maybe item has exist! The key of item is " + item.mKey);
            }
            item.linkParent(this);
        }

        private void linkParent(Item item) {
            if (mParents == null) {
                mParents = new ArrayList<Item>();
            }
            mParents.add(item);
        }

        /**
         * Searches only the descendants, depth-first in pre-order. This item's own key is never
         * compared, so looking up the root's key from the root returns null. If a key appears more
         * than once, the first match in child order wins.
         */
        public Item getChild(String key) {
            if (mChildren != null && mChildren.size() > 0) {
                for (Item child : mChildren){
                    if (TextUtils.equals(key, child.mKey)) {
                        return child;
                    }
                    Item result = child.getChild(key);
                    if (result != null) {
                        return result;
                    }
                }
            }
            return null;
        }

        /**
         * Checks the children first and stops at the first descendant that displays; the item's
         * own rule runs only when none does. Because this method is final, subclasses change
         * behaviour through shouldDisplaySelf.
         */
        public final boolean shouldDisplay() {
            if (mChildren != null && mChildren.size() > 0) {
                for (Item child : mChildren){
                    if (child.shouldDisplay()) {
                        return true;
                    }
                }
            }
            return shouldDisplaySelf();
        }

        /**
         * A base item has no rule of its own and displays only through its children.
         */
        protected boolean shouldDisplaySelf() {
            return false;
        }

        public void addListener(DisplayListener listener) {
            if (mListeners == null) {
                mListeners = new ArrayList<Item.DisplayListener>();
            }
            mListeners.add(listener);
        }

        /**
         * The list is dropped when it becomes empty, and addListener creates a new one.
         */
        public void removeListener(DisplayListener listener) {
            if (mListeners != null) {
                mListeners.remove(listener);
                if (mListeners.isEmpty()) {
                    mListeners = null;
                }
            }
        }

        /**
         * Computes this item's flag once and passes that same value up the tree, so parent
         * listeners receive the child's value, not their own. For example, if this child turns
         * false while a sibling still displays, the parent's listeners are still told false.
         */
        public void notifyChange() {
            notifyChange(shouldDisplay());
        }

        /**
         * A listener must not add or remove listeners on the same item from onChange, because the
         * list is an ArrayList being iterated with a for-each loop.
         */
        private void notifyChange(boolean value) {
            if (mListeners != null) {
                for (DisplayListener listener : mListeners) {
                    listener.onChange(value);
                }
            }
            if (mParents != null) {
                for (Item parent : mParents) {
                    parent.notifyChange(value);
                }
            }
        }
    }

    /**
     * Built when the class loads. Field initializers run before the constructor body, so mRoot
     * already exists when the constructor attaches children.
     */
    private final static RedNewIconHelper sInstance = new RedNewIconHelper();

    private Item mRoot = new Item(Constants.ROOT);

    /**
     * An unknown key, including the root's own key, logs an error and returns false.
     */
    public static boolean shouldDisplay(String key) {
        Item item = getItem(key);
        if (item == null) {
            MusicLog.e(TAG, "Invalid key, " + key);
        }
        return item != null && item.shouldDisplay();
    }

    public static Item getItem (String key) {
        return sInstance.mRoot.getChild(key);
    }

    /**
     * Builds root -> sliding menu -> settings -> version item, plus an action-bar item directly
     * under the root. The version item displays when the remind_new_version preference is true and
     * the region is not the EU. The action-bar item never displays itself and has no children.
     */
    public RedNewIconHelper(){
        Item slidingMenu = new Item(Constants.HOME_PAGE_SLIDING_MENU);
        mRoot.addChild(slidingMenu);

        Item settings = new Item(Constants.SLIDING_MENU_ITEM_SETTINGS);
        slidingMenu.addChild(settings);

        settings.addChild(new Item(Constants.BASIC_SETTINGS_PREFERENCE_VERSION) {

            @Override
            protected boolean shouldDisplaySelf() {
                return PreferenceCache.getBoolean(ApplicationHelper.instance().getContext(), "remind_new_version") && !RegionUtil.isInEURegion();
            }
        });
        mRoot.addChild(new Item(Constants.ACTIONBAR_ACTIVITY) {
            @Override
            protected boolean shouldDisplaySelf() {
                return false;
            }
        });
    }
}
