/*
 * Fluent builder for one content-provider request. It holds a URI, a projection and a Filter that
 * carries the selection, arguments, order and limit. query(), delete() and update() each hand that
 * state to SqlUtils. query() uses the application-wide context and first calls an optional
 * listener, which can still change the builder before the query runs. getObserverUris reports the
 * main URI followed by any extra URIs, so callers can watch all of them for changes.
 */
package com.miui.player.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.miui.player.app.ApplicationHelper;
import com.xiaomi.music.parser.IQuery;
import com.xiaomi.music.sql.SqlUtils;

/**
 * Every setter returns this, so calls can be chained after build().
 */
public final class Query  implements IQuery<Cursor>{
    private Uri mUri;

    private String[] mColumns;

    private Filter mFilter;

    private Listener mListener;

    /**
     * Called synchronously at the start of each query() with this Query, so any setter the
     * listener calls affects the query that is about to run.
     */
    public static interface Listener {
        void onBeforeQuery(Query query);
    }

    private Uri[] mExtraUris;

    private Query() {
        mFilter = new Filter();
        mListener = null;
    }

    @Override
    public String toString() {
        return super.toString() + "[uri=" + mUri + "]";
    }

    public static Query build() {
        return new Query();
    }

    public Query setUri(Uri value) {
        mUri = value;
        return this;
    }

    public Query setColumns(String[] value) {
        mColumns = value;
        return this;
    }

    public Query setSelection(String value) {
        mFilter.setSelection(value);
        return this;
    }

    public Query setSelectionArgs(String[] value) {
        mFilter.setSelectionArgs(value);
        return this;
    }

    public Query setListener(Listener value) {
        mListener = value;
        return this;
    }

    public Query appendSelection(String value, boolean and) {
        mFilter.appendSelection(value, and);
        return this;
    }

    public Query appendSelectionArgs(String[] value) {
        mFilter.appendSelectionArgs(value);
        return this;
    }

    public Query appendFilter(Filter value, boolean and) {
        mFilter.appendFilter(value, and);
        return this;
    }

    public Query setFilter(Filter value) {
        mFilter.setFilter(value);
        return this;
    }

    public Query setLimit(int value) {
        mFilter.setLimit(value);
        return this;
    }

    public Query setOrder(String value) {
        mFilter.setOrder(value);
        return this;
    }

    /**
     * The caller's array is never kept. Its elements are copied into the existing array when the
     * lengths match, or into a new one otherwise, so later edits to the argument do not change
     * this query.
     */
    public Query setExtraUri(Uri[] value) {
        if (value == null) {
            mExtraUris = null;
        } else if (mExtraUris != null && mExtraUris.length == value.length) {
            System.arraycopy(value, 0, mExtraUris, 0, value.length);
        } else {
            mExtraUris = new Uri[value.length];
            System.arraycopy(value, 0, mExtraUris, 0, value.length);
        }
        return this;
    }

    /**
     * delete and update use only the URI, selection and arguments; columns, order, limit and the
     * listener are ignored.
     */
    public int delete(Context context) {
        return SqlUtils.delete(context, mUri, mFilter.getSelection(), mFilter.getSelectionArgs());
    }

    public int update(Context context, ContentValues values) {
        return SqlUtils.update(context, mUri, values, mFilter.getSelection(), mFilter.getSelectionArgs());
    }

    public Uri getUri() {
        return mUri;
    }

    @Override
    public Cursor query() {
        if (mListener != null) {
            mListener.onBeforeQuery(this);
        }
        return SqlUtils.query(ApplicationHelper.instance().getContext(),
                mUri, mColumns, mFilter.getSelection(), mFilter.getSelectionArgs(),
                mFilter.getOrder(), mFilter.getLimit());
    }

    @Override
    public Uri[] getObserverUris() {
        if (mExtraUris == null) {
            return new Uri[]{mUri};
        }

        // The main URI always comes first; for example, two extra URIs give a three-element array
        // of mUri, extra[0] and extra[1].
        Uri[] retUris = new Uri[mExtraUris.length + 1];
        retUris[0] = mUri;
        System.arraycopy(mExtraUris, 0, retUris, 1, mExtraUris.length);
        return retUris;
    }
}
