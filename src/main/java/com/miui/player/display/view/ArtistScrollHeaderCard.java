package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.Filter;
import com.miui.player.view.core.ScrollHeaderCard;

/**
 * Scroll header of an artist page. The filter of an artist page is kept for the artist pages
 * opened after it: an artist item without a filter of its own takes the kept one. The browser
 * activity drops it when it ends (clearFilter).
 */
public class ArtistScrollHeaderCard extends ScrollHeaderCard {
    private static Filter sFilter;

    public ArtistScrollHeaderCard(Context context) {
        this(context, null);
    }

    public ArtistScrollHeaderCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArtistScrollHeaderCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle savedInstanceState) {
        if (item != null) {
            if (item.filter != null) {
                sFilter = item.filter;
            } else {
                item.filter = sFilter;
            }
        }
        super.onBindItem(item, position, savedInstanceState);
    }

    public static void clearFilter() {
        sFilter = null;
    }
}
