package com.miui.player.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Loads a cursor for QueryArgs in the background and hands it through a CursorDecorator. It reloads
 * when the observed uri changes, and closes each cursor once a newer one is delivered or the
 * loader is reset.
 */
public class MediaCursorLoader extends AsyncTaskLoader<Cursor> {

    /**
     * Turns the queried cursor into the one delivered.
     */
    public interface CursorDecorator {
        Cursor decorate(Cursor c, QueryArgs query);

        /**
         * True when the decorated cursor no longer reads the raw one, so the loader may close the
         * raw cursor; false when the decorated cursor wraps it.
         */
        boolean isRawCursorClosable();
    }

    public static class QueryArgs {
        public final Uri mUri;
        public final String[] mProjection;
        public final String mSelection;
        public final String[] mSelectionArgs;
        public final String mSortOrder;
        /**
         * Uri whose changes reload the loader; null observes mUri.
         */
        public final Uri mObserveUri;
        public final boolean mNotifyForDescendants;

        public QueryArgs(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder, Uri observeUri, boolean notifyForDescendants) {
            mUri = uri;
            mProjection = projection;
            mSelection = selection;
            mSelectionArgs = selectionArgs;
            mSortOrder = sortOrder;
            mObserveUri = observeUri;
            mNotifyForDescendants = notifyForDescendants;
        }
    }

    public static class MediaLoaderInfo {
        public final CursorDecorator mDecorator;
        public final QueryArgs mQuery;

        public MediaLoaderInfo(CursorDecorator decorator, QueryArgs query) {
            mDecorator = decorator;
            mQuery = query;
        }
    }

    private final MediaLoaderInfo mInfo;
    private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
    private boolean mObserving;
    private Cursor mCursor;

    public MediaCursorLoader(Context context, MediaLoaderInfo info) {
        super(context);
        mInfo = info;
    }

    @Override
    public Cursor loadInBackground() {
        QueryArgs query = mInfo.mQuery;
        Cursor raw = getContext().getContentResolver().query(query.mUri, query.mProjection,
                query.mSelection, query.mSelectionArgs, query.mSortOrder);
        if (raw != null) {
            // Fills the cursor window here, off the main thread.
            raw.getCount();
        }
        CursorDecorator decorator = mInfo.mDecorator;
        if (decorator == null) {
            return raw;
        }
        Cursor c = decorator.decorate(raw, query);
        if (raw != null && c != raw && decorator.isRawCursorClosable()) {
            raw.close();
        }
        return c;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        Cursor old = mCursor;
        mCursor = cursor;
        if (isStarted()) {
            super.deliverResult(cursor);
        }
        if (old != null && old != cursor && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (!mObserving) {
            QueryArgs query = mInfo.mQuery;
            Uri uri = query.mObserveUri != null ? query.mObserveUri : query.mUri;
            getContext().getContentResolver().registerContentObserver(uri,
                    query.mNotifyForDescendants, mObserver);
            mObserving = true;
        }
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (mObserving) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserving = false;
        }
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }
}
