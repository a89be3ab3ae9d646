/*
 * Holds the parts of a SQL query (a WHERE clause, its positional arguments, an ordering and a row
 * limit) and combines them fluently, because every setter and append returns this. The fastjson
 * annotations tie getters to serialization and setters to deserialization under the same four JSON
 * names.
 */
package com.miui.player.content;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.xiaomi.music.util.Strings;

public final class Filter {
    private int mLimit;
    private String mOrder;
    private String mSelection;
    private String[] mSelectionArgs;

    public Filter() {
    }

    @JSONField(name = "limit", serialize = false, deserialize = true)
    public Filter setLimit(int limit) {
        mLimit = limit;
        return this;
    }

    @JSONField(name = "limit", serialize = true, deserialize = false)
    public int getLimit() {
        return mLimit;
    }

    @JSONField(name = "order", serialize = false, deserialize = true)
    public Filter setOrder(String order) {
        mOrder = order;
        return this;
    }

    @JSONField(name = "order", serialize = true, deserialize = false)
    public String getOrder() {
        return mOrder;
    }

    @JSONField(name = "selection", serialize = true, deserialize = false)
    public String getSelection() {
        return mSelection;
    }

    @JSONField(name = "selectionArgs", serialize = true, deserialize = false)
    public String[] getSelectionArgs() {
        return mSelectionArgs;
    }

    @JSONField(name = "selection", serialize = false, deserialize = true)
    public Filter setSelection(String selection) {
    	mSelection = selection;
    	return this;
    }
    
    @JSONField(name = "selectionArgs", serialize = false, deserialize = true)
    public Filter setSelectionArgs(String[] args) {
        mSelectionArgs = args;
        return this;
    }

    /**
     * Wraps both clauses in parentheses before joining them so their operators cannot mix:
     * existing "a=?" plus "b=? OR c=?" with intersection true becomes "(a=?) AND (b=? OR c=?)". An
     * empty argument leaves the filter unchanged.
     */
    public Filter appendSelection(String selection, boolean intersection) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (TextUtils.isEmpty(mSelection)) {
            return setSelection(selection);
        } else {
            String op = intersection ? "AND" : "OR";
            return setSelection(Strings.formatStd("(%s) %s (%s)", mSelection, op, selection));
        }
    }

    /**
     * New arguments go after the existing ones, matching appendSelection, which puts the new
     * clause's placeholders last. When there were none before, the caller's array itself is
     * stored.
     */
    public Filter appendSelectionArgs(String[] args) {
        if (args == null || args.length == 0) {
            return this;
        }
        if (mSelectionArgs == null || mSelectionArgs.length == 0) {
            return setSelectionArgs(args);
        }
        String[] n = new String[mSelectionArgs.length + args.length];
        System.arraycopy(mSelectionArgs, 0, n, 0, mSelectionArgs.length);
        System.arraycopy(args, 0, n, mSelectionArgs.length, args.length);
        return setSelectionArgs(n);
    }

    /**
     * Replaces all four parts. A null filter resets them to null and a limit of zero.
     */
    public Filter setFilter(Filter filter) {
        if (filter != null) {
            setSelection(filter.getSelection());
            setSelectionArgs(filter.getSelectionArgs());
            setLimit(filter.getLimit());
            setOrder(filter.getOrder());
        } else {
            setSelection(null);
            setSelectionArgs(null);
            setLimit(0);
            setOrder(null);
        }
        return this;
    }

    /**
     * Merges only the selection and its arguments; this filter keeps its own limit and order.
     */
    public Filter appendFilter(Filter filter, boolean intersection) {
        if (filter != null) {
            appendSelection(filter.getSelection(), intersection);
            appendSelectionArgs(filter.getSelectionArgs());
        }
        return this;
    }

    /**
     * A shallow copy, so the new filter shares the same selectionArgs array.
     */
    public Filter copy() {
        Filter ret = new Filter();
        ret.mLimit = mLimit;
        ret.mOrder = mOrder;
        ret.mSelection = mSelection;
        ret.mSelectionArgs = mSelectionArgs;
        return ret;
    }
}
