/*
 * Carries the result of a batch download check: whether all downloads are allowed, the ids that
 * are not, and a toast message. The fields are set once in the constructor, and the list reference
 * is stored and returned as given.
 */
package com.xiaomi.music.online.model;

import java.util.List;

public class BatchDownloadPermission {
    protected final boolean mAllDownloadAllowed;
    protected final List<String> mNotAllowedIds;
    protected final String mToast;

    public BatchDownloadPermission(boolean allowed, List<String> notAllowedIds, String toast) {
        mAllDownloadAllowed = allowed;
        mNotAllowedIds = notAllowedIds;
        mToast = toast;
    }

    public boolean allDownloadAllowed() {
        return mAllDownloadAllowed;
    }

    public List<String> getNotAllowedIds() {
        return mNotAllowedIds;
    }

    public String getToast() {
        return mToast;
    }

}
