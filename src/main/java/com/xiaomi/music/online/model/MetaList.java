package com.xiaomi.music.online.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * One page of a list, with the session the server gave it; iterates over its items.
 */
public abstract class MetaList<T> implements Serializable, Iterable<T> {
    private static final long serialVersionUID = 1L;

    private List<T> mContent;
    private String mSession;

    public List<T> getContent() {
        return mContent;
    }

    public void setContent(List<T> content) {
        mContent = content;
    }

    public String getSession() {
        return mSession;
    }

    public void setSession(String session) {
        mSession = session;
    }

    /**
     * The number of items; 0 without content.
     */
    public int size() {
        List<T> content = getContent();
        return content != null ? content.size() : 0;
    }

    @Override
    public Iterator<T> iterator() {
        List<T> content = getContent();
        return content != null ? content.iterator() : Collections.<T>emptyIterator();
    }
}
