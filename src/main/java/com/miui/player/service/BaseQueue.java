/*
 * Abstract play queue that pairs a QueueDetail (type, name, id) with queue operations left to
 * subclasses, plus static helpers that persist it in SharedPreferences. Every factory builds a
 * NowplayingQueue and then assigns mQueueDetail. reloadQueue restores the detail saved as JSON
 * under the queuedetail key. The id list lives under the key "queue" plus 100000, which
 * readAudioIds reads and clearQueueData removes together with the detail.
 */
package com.miui.player.service;

import android.content.SharedPreferences;

import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.preference.PreferenceCache;
import com.xiaomi.music.util.CollectionHelper;
import com.xiaomi.music.util.UIHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class BaseQueue {

    /**
     * Null marks the absence of a queue id.
     */
    public static final String INVALID_ID = null;
    protected static final String PREF_QUEUE_DETAIL = "queuedetail";

    @Deprecated
    public static final int QUEUE_TYPE_PERSONAL = 1; // personal music
    public static final int NORMAL_QUEUE_TYPE = 100000;
    public static final int INFINITE_QUEUE_TYPE = 100001;

    protected QueueDetail mQueueDetail;

    protected BaseQueue() {
        // Starts from the default detail so the getters below have a QueueDetail to read before a
        // factory assigns one.
        mQueueDetail = QueueDetail.getDefault();
    }
    public QueueDetail getQueueDetail() {
        return mQueueDetail;
    }

    public int getType() {
        return mQueueDetail.type;
    }

    public String getName() {
        return mQueueDetail.name;
    }

    public String getId() {
        return mQueueDetail.id;
    }

    public String encode() {
        return mQueueDetail.encode();
    }

    /**
     * Rebuilds the queue from preferences, and a missing or undecodable JSON string (decode
     * returning null) falls back to the default detail. The detail is assigned after read(), so it
     * replaces whatever read() leaves in mQueueDetail.
     */
    public static BaseQueue reloadQueue(SharedPreferences preferences, UIHandler handler) {
        String json = preferences.getString(PREF_QUEUE_DETAIL, null);
        QueueDetail detail = QueueDetail.decode(json);
        if (detail == null) {
            detail = QueueDetail.getDefault();
        }

        BaseQueue queue = new NowplayingQueue(handler);
        queue.read();
        queue.mQueueDetail = detail;
        return queue;
    }

    /**
     * Unlike reloadQueue, this calls readMode() rather than read(), then installs the caller's
     * detail unchecked, so a null detail is stored as null.
     */
    public static BaseQueue createQueue(QueueDetail detail, UIHandler handler) {
        BaseQueue queue = new NowplayingQueue(handler);
        queue.readMode();
        queue.mQueueDetail = detail;
        return queue;
    }

    public static BaseQueue createDefaultQueue() {
        // Reads nothing from storage and passes a null handler.
        BaseQueue queue = new NowplayingQueue(null);
        queue.mQueueDetail = QueueDetail.getDefault();
        return queue;
    }

    public static void clearQueueData(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(PREF_QUEUE_DETAIL);
        // Same key that readAudioIds reads, "queue100000". apply() updates memory at once and
        // writes to disk in the background.
        editor.remove("queue" + NORMAL_QUEUE_TYPE);
        editor.apply();
    }

    public static void readAudioIds(Set<String> audioIds) {
        // Merges the saved normal-queue ids into the caller's set, so ids repeated in the stored
        // list or already present in the set are kept once.
        String json = PreferenceCache.get(ApplicationHelper.instance().getContext()).
                getString("queue" + BaseQueue.NORMAL_QUEUE_TYPE, null);
        List<String> ids = new ArrayList<String>();
        CollectionHelper.decodeFromJson(ids, json);
        audioIds.addAll(ids);
    }

    public abstract boolean setShuffleMode(int shuffleMode);

    public abstract int getShuffleMode();

    public abstract boolean setRepeatMode(int repeatMode);

    public abstract int getRepeatMode();

    public abstract boolean setPosition(int position);

    public abstract boolean setAudioIds(String[] ids, int pos, int type, String session);

    public abstract String getSession();

    public abstract boolean move(int from, int to);

    public abstract int position();

    public abstract int size();

    public abstract String peek();

    public abstract String next(boolean force);

    public abstract String prev();

    public abstract int remove(String[] songs);

    public abstract String[] getQueue();

    public abstract String peekNext(boolean force);

    public abstract void clear();

    public abstract void read();

    public abstract void readMode();

    public abstract void saveMode();

    public abstract void save(boolean full, SharedPreferences.Editor editor);

}
