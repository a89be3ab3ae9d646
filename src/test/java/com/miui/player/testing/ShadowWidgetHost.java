package com.miui.player.testing;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * Robolectric's AppWidgetManager with what a home screen's widget host does besides: a partial
 * update applies its changes to the placed widget's views, and a placed widget's info is its
 * provider's, read from the provider's manifest meta-data (its minimum width and height). Set for
 * every test in robolectric.properties.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetHost extends ShadowAppWidgetManager {
    @Implementation
    protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
        for (int id : ids) {
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
        }
    }

    @Implementation
    @Override
    protected AppWidgetProviderInfo getAppWidgetInfo(int id) {
        AppWidgetProviderInfo info = super.getAppWidgetInfo(id);
        if (info != null || getAppWidgetProviderFor(id) == null) {
            return info;
        }
        Context context = RuntimeEnvironment.getApplication();
        info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, getAppWidgetProviderFor(id).getClass());
        try {
            ActivityInfo receiver = context.getPackageManager().getReceiverInfo(info.provider, PackageManager.GET_META_DATA);
            XmlResourceParser parser = context.getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
            while (parser.next() != XmlPullParser.START_TAG) {
            }
            TypedArray sizes = context.getResources().obtainAttributes(parser,
                    new int[] {android.R.attr.minWidth, android.R.attr.minHeight});
            info.minWidth = sizes.getDimensionPixelSize(0, 0);
            info.minHeight = sizes.getDimensionPixelSize(1, 0);
            sizes.recycle();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return info;
    }
}
