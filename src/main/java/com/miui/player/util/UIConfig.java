/*
 * Computes pixel sizes for grid cells, the now-playing bar icon and spacing from app resources and
 * the screen width. It also supplies a placeholder album bitmap for each grid type, decoded at
 * that type's size. Callers reach it through the static get() singleton. Sizes are recomputed on
 * every call through getResources(), while the bitmaps are cached in an array indexed by the GRID_
 * constants.
 */
package com.miui.player.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;

import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.xiaomi.music.util.MediaBitmapFactory;

public final class UIConfig {
    public static final int GRID_NORMAL = 0;
    public static final int GRID_LARGE = 1;
    public static final int GRID_SMALL = 2;
    public static final float BANNER_STANDARD_HEIGHT_WIDTH_RATIO = 0.6699029F;

    private static final UIConfig sInstance = new UIConfig();

    /**
     * Indexed by GRID_NORMAL, GRID_LARGE and GRID_SMALL; a slot stays null until getGridItemImage
     * first fills it.
     */
    private Bitmap[] mGridItemImages = new Bitmap[3];

    private UIConfig() {
    }

    public int getFrameHorizontalSpacing() {
        return getResources().getDimensionPixelSize(R.dimen.frame_horizontal_spacing);
    }

    /**
     * Starts from the full system display width, removes the frame spacing on both sides and the
     * gaps between columns, then splits the rest evenly. For example, 1080 px with frame 40, 3
     * columns and gap 20 gives (1080-80-40)/3 = 320. With one column or fewer the division is
     * skipped, so a count of zero never divides.
     */
    public int getGridItemWidth() {
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        width -= (getFrameHorizontalSpacing() * 2);
        int columnCount = getGridColumnCount();
        if (columnCount > 1) {
            width -= (columnCount - 1) * getGridItemHorizontalSpacing();
            width /= columnCount;
        }
        return width;
    }

    public int getGridItemHeight() {
        return getGridItemWidth();
    }

    public int getGridLargeItemWidth() {
        int span = getGridLargeItemSpan();
        // Covers span normal cells plus the gaps between them, less 2 px; with the 320/20 example
        // and span 2 that is 640+20-2 = 658.
        return getGridItemWidth() * span + getGridItemHorizontalSpacing() * (span - 1) - 2;
    }

    public int getGridLargeItemHeight() {
        return getGridLargeItemWidth();
    }

    public int getGridSmallItemWidth() {
        return getResources().getDimensionPixelSize(R.dimen.grid_small_width);
    }

    public int getGridSmallItemHeight() {
        return getResources().getDimensionPixelSize(R.dimen.grid_small_height);
    }

    public int getGridItemVerticalSpacing() {
        return getResources().getDimensionPixelSize(R.dimen.item_vertical_spacing);
    }

    public int getGridItemHorizontalSpacing() {
        return getResources().getDimensionPixelSize(R.dimen.item_horizontal_spacing);
    }

    public int getGridColumnCount() {
        return getResources().getInteger(R.integer.grid_column_count);
    }

    public int getGridLargeItemSpan() {
        return getResources().getInteger(R.integer.grid_large_item_span);
    }

    public int getNowplayingBarIconWidth() {
        return getNowplayingBarIconHeight();
    }

    public int getNowplayingBarIconHeight() {
        int spacing = getResources().getDimensionPixelSize(R.dimen.nowplaying_bar_icon_spacing);
        int height = getResources().getDimensionPixelSize(R.dimen.nowplaying_bar_height);
        // The icon fills the bar height minus spacing above and below, e.g. 60 - 2*8 = 44; the
        // width reuses this value, so the icon is square.
        return height - (spacing * 2);
    }

    /**
     * A type outside 0..2 throws ArrayIndexOutOfBoundsException. The bitmap from the first
     * successful decode is returned from then on at the size computed then; a null result is
     * retried on the next call.
     */
    public Bitmap getGridItemImage(int type) {
        if (mGridItemImages[type] != null) {
            return mGridItemImages[type];
        }

        mGridItemImages[type] = getImage(type);
        return mGridItemImages[type];
    }

    public int getGridItemWidth(int type) {
        switch (type) {
            case GRID_LARGE:
                return getGridLargeItemWidth();
            case GRID_SMALL:
                return getGridSmallItemWidth();
            case GRID_NORMAL:
            default:
                return getGridItemWidth();
        }
    }

    public int getGridItemHeight(int type) {
        switch (type) {
            case GRID_LARGE:
                return getGridLargeItemHeight();
            case GRID_SMALL:
                return getGridSmallItemHeight();
            case GRID_NORMAL:
            default:
                return getGridItemHeight();
        }
    }

    /**
     * Builds an android.resource URI from the default album drawable's package, type and entry
     * names, then decodes it scaled to the given type's width and height.
     */
    private Bitmap getImage(int type) {
        final Context context = ApplicationHelper.instance().getContext();
        final Resources res = getResources();
        final Uri uri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(res.getResourcePackageName(R.drawable.music_default_album))
                .appendPath(res.getResourceTypeName(R.drawable.music_default_album))
                .appendPath(res.getResourceEntryName(R.drawable.music_default_album))
                .build();

        return MediaBitmapFactory.decodeUri(context, uri, getGridItemWidth(type), getGridItemHeight(type), Bitmap.Config.ARGB_8888);
    }

    private static Resources getResources() {
        return ApplicationHelper.instance().getContext().getResources();
    }

    public static UIConfig get() {
        return sInstance;
    }
}
