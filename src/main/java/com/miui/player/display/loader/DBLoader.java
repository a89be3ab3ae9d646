/*
 * Loads a DisplayItem from a local database query built from a display URI, and reloads when that
 * data changes. start registers a content observer for each of the query's observer URIs. URIs
 * whose authority marks online album data get a local broadcast receiver instead. Both callbacks
 * force a reload through markChanged. reset removes these registrations and closes the query, and
 * changeUrl rebuilds the query for a new URL between a reset and a start.
 */
package com.miui.player.display.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.miui.player.component.HybridUriParser;
import com.miui.player.display.loader.builder.AbsLocalLoader;
import com.miui.player.display.loader.builder.DBLoaderBuilder;
import com.miui.player.display.model.DisplayItem;
import com.xiaomi.music.parser.IQuery;
import com.xiaomi.music.util.StreamHelper;

import java.io.Closeable;

public final class DBLoader extends AbsLocalLoader {
    private final ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // A missing update_immediately counts as true, so only an explicit false leaves
            // mLastLoadTime as it was before the change is marked.
            if (uri.getBooleanQueryParameter("update_immediately", true))
                mLastLoadTime = 0;                 // force to load
            markChanged();
        }
    };
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mLastLoadTime = 0;     // force to load
            markChanged();
        }
    };
    private IQuery<DisplayItem> mQuery;
    /**
     * Stops the observer and receiver from being registered twice when start is called repeatedly;
     * reset clears it.
     */
    private boolean mHasRegistered = false;
    private Uri[] mObserverUris;
    private Uri mUri;
    /**
     * Broadcast action taken from the path of the last observer URI whose authority contains
     * LOCAL_ONLINE_ALBUM_ACTION; null when no URI matches.
     */
    private String mAlbumChangedAction = null;
    private DBLoaderBuilder.IDBQueryBuilder<DisplayItem> mQueryBuilder;

    public DBLoader(Context context, String id, Uri uri, DBLoaderBuilder.IDBQueryBuilder<DisplayItem> builder) {
        super(context, id);
        mQueryBuilder = builder;
        mUri = uri;
        mQuery = builder.buildQuery(id, uri);
        mObserverUris = mQuery.getObserverUris();
    }

    @Override
    public void start() {
        super.start();
        if (!mHasRegistered) {
            mHasRegistered = true;
            mAlbumChangedAction = null;
            for (Uri uri : mObserverUris) {
                // Such URIs are not registered as content URIs; their path becomes a local
                // broadcast action instead, and if several match, only the last path is kept.
                if (!TextUtils.isEmpty(uri.getAuthority()) && uri.getAuthority().contains(LOCAL_ONLINE_ALBUM_ACTION)) {
                    mAlbumChangedAction = uri.getPath();
                } else {
                    // One observer instance is shared by all URIs, which lets reset remove it with
                    // a single unregister call.
                    mContext.getContentResolver().registerContentObserver(uri, true/* include descendants */, mObserver);
                }
            }
            if (!TextUtils.isEmpty(mAlbumChangedAction)) {
                LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, new IntentFilter(mAlbumChangedAction));
            }
        }
    }

    @Override
    public void reset() {
        super.reset();
        if (mHasRegistered) {
            mHasRegistered = false;
            mContext.getContentResolver().unregisterContentObserver(mObserver);
            if (!TextUtils.isEmpty(mAlbumChangedAction)) {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
            }
        }
        // The query is closed only when it implements Closeable; changeUrl builds a fresh query
        // after its reset.
        if (mQuery instanceof Closeable) {
            StreamHelper.closeSafe((Closeable) mQuery);
        }
    }

    @Override
    protected DisplayItem constructResult() {
        try {
            DisplayItem result = mQuery.query();
            // A null result is turned into an exception so that it is reported the same way as a
            // failed query.
            if (result == null)
                throw new NullPointerException("result == null");
            return result;
        } catch (Throwable tr) {
            StringBuilder builder = new StringBuilder();
            builder.append("[");
            // The observer URIs are joined without separators inside brackets and added to the
            // rethrown exception along with the query, with the original failure kept as the
            // cause.
            for (Uri uri : mQuery.getObserverUris()) {
                 builder.append(uri);
            }
            builder.append("]");
            throw new RuntimeException("load error, query=" + mQuery + ", uris=" + builder.toString(), tr);
        }
    }

    @Override
    public String toString() {
        return super.toString() + "[uri=" + mQuery + "]";
    }

    @Override
    public void changeUrl(String url) {
        // reset must come first so that the observer and receiver for the old URIs are removed; it
        // also clears mHasRegistered, which lets start register the new URIs.
        reset();
        mUri = HybridUriParser.getDisplayUriFromUrl(url);
        mQuery = mQueryBuilder.buildQuery(getId(), mUri);
        mObserverUris = mQuery.getObserverUris();
        start();
    }
}
