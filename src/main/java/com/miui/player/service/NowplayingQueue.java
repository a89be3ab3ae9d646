package com.miui.player.service;

import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.preference.PreferenceCache;
import com.xiaomi.music.util.CollectionHelper;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.UIHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The play queue: global ids in list order, the current position, and the play mode.
 *
 * Repeat mode 0 wraps from the last song to the first, 1 repeats the current song until a forced
 * next, and 2 (the old "play all") stops after the last song unless the next is forced. Shuffle
 * mode 1 plays the ids in mShuffleOrder, a permutation of the queue that starts with the song
 * playing when it was made; when a round ends a new permutation is drawn. With a handler, every
 * change of the content is saved to PreferenceCache shortly after; without one (the default queue)
 * nothing is saved unless save() is called.
 */
public class NowplayingQueue extends BaseQueue {
    private static final String TAG = "NowplayingQueue";

    private static final String PREF_QUEUE = "queue" + NORMAL_QUEUE_TYPE;
    private static final String PREF_POSITION = "queue_position";
    private static final String PREF_SESSION = "queue_session";
    private static final String PREF_SHUFFLE_MODE = "shuffle_mode";
    private static final String PREF_REPEAT_MODE = "repeat_mode";
    private static final long SAVE_DELAY = 1000;

    private final UIHandler mHandler;
    private final List<String> mIds = new ArrayList<>();
    private final List<String> mShuffleOrder = new ArrayList<>();
    private final Random mRandom = new Random();
    private int mPosition = -1;
    private int mShuffleMode;
    private int mRepeatMode;
    private String mSession;

    private final Runnable mSaveRunnable = new Runnable() {
        @Override
        public void run() {
            SharedPreferences.Editor editor = PreferenceCache.get(ApplicationHelper.instance().getContext()).edit();
            save(true, editor);
            editor.apply();
        }
    };

    public NowplayingQueue(UIHandler handler) {
        mHandler = handler;
    }

    @Override
    public synchronized boolean setShuffleMode(int shuffleMode) {
        if (mShuffleMode == shuffleMode) {
            return false;
        }
        mShuffleMode = shuffleMode;
        mShuffleOrder.clear();
        if (mShuffleMode == 1) {
            reshuffle(peek());
        }
        return true;
    }

    @Override
    public synchronized int getShuffleMode() {
        return mShuffleMode;
    }

    @Override
    public synchronized boolean setRepeatMode(int repeatMode) {
        if (mRepeatMode == repeatMode) {
            return false;
        }
        mRepeatMode = repeatMode;
        return true;
    }

    @Override
    public synchronized int getRepeatMode() {
        return mRepeatMode;
    }

    /**
     * A song picked by the user begins a new shuffle round, so every other song still follows it.
     */
    @Override
    public synchronized boolean setPosition(int position) {
        if (position < 0 || position >= mIds.size()) {
            return false;
        }
        mPosition = position;
        if (mShuffleMode == 1) {
            reshuffle(peek());
        }
        postSave();
        return true;
    }

    /**
     * type is the QueueDetail.AddAction. CLEAR replaces the queue and starts at pos (-1 starts at
     * the first song, or at a random one in shuffle mode). NEXT puts the ids right after the
     * current song, moving those already queued; NOW does the same and makes the first of them
     * current; LAST appends the ids that are not queued yet. Returns false when nothing changed,
     * e.g. when every id given to LAST is already queued.
     */
    @Override
    public synchronized boolean setAudioIds(String[] ids, int pos, int type, String session) {
        if (ids == null) {
            return false;
        }
        List<String> added = new ArrayList<>();
        if (type == QueueDetail.AddAction.CLEAR) {
            mIds.clear();
            mIds.addAll(Arrays.asList(ids));
            mSession = session;
            if (pos < 0 || pos >= mIds.size()) {
                pos = (mShuffleMode == 1 && !mIds.isEmpty()) ? mRandom.nextInt(mIds.size()) : 0;
            }
            mPosition = mIds.isEmpty() ? -1 : pos;
            mShuffleOrder.clear();
            if (mShuffleMode == 1) {
                reshuffle(peek());
            }
        } else if (type == QueueDetail.AddAction.LAST) {
            for (String id : ids) {
                if (id != null && !mIds.contains(id) && !added.contains(id)) {
                    added.add(id);
                }
            }
            mIds.addAll(added);
            if (mPosition < 0 && !mIds.isEmpty()) {
                mPosition = 0;
            }
            if (mShuffleMode == 1) {
                // new songs go to random places among those not yet played in this round
                int played = mShuffleOrder.indexOf(peek()) + 1;
                for (String id : added) {
                    mShuffleOrder.add(played + mRandom.nextInt(mShuffleOrder.size() - played + 1), id);
                }
            }
        } else {
            String current = peek();
            for (String id : ids) {
                if (id != null && !id.equals(current) && !added.contains(id)) {
                    added.add(id);
                }
            }
            mIds.removeAll(added);
            mPosition = current != null ? mIds.indexOf(current) : -1;
            mIds.addAll(mPosition + 1, added);
            if (mShuffleMode == 1) {
                mShuffleOrder.removeAll(added);
                mShuffleOrder.addAll(mShuffleOrder.indexOf(current) + 1, added);
            }
            if (type == QueueDetail.AddAction.NOW && !added.isEmpty()) {
                mPosition++;
            } else if (mPosition < 0 && !mIds.isEmpty()) {
                mPosition = 0;
            }
        }
        postSave();
        return type == QueueDetail.AddAction.CLEAR || !added.isEmpty();
    }

    @Override
    public synchronized String getSession() {
        return mSession;
    }

    @Override
    public synchronized boolean move(int from, int to) {
        if (from < 0 || from >= mIds.size() || to < 0 || to >= mIds.size() || from == to) {
            return false;
        }
        String current = peek();
        mIds.add(to, mIds.remove(from));
        mPosition = mIds.indexOf(current);
        postSave();
        return true;
    }

    @Override
    public synchronized int position() {
        return mPosition;
    }

    @Override
    public synchronized int size() {
        return mIds.size();
    }

    @Override
    public synchronized String peek() {
        return mPosition >= 0 && mPosition < mIds.size() ? mIds.get(mPosition) : null;
    }

    /**
     * Moves to the song after the current one and returns it, or returns null and stays when the
     * queue is empty or has ended in repeat mode 2. force is a user's skip; without it the repeat
     * mode decides.
     */
    @Override
    public synchronized String next(boolean force) {
        String next = peekNext(force);
        if (next == null && mShuffleMode == 1 && !mIds.isEmpty() && (force || mRepeatMode != 2)) {
            // a shuffle round has ended: draw the next round, not starting with the song just played
            String current = peek();
            reshuffle(null);
            if (mShuffleOrder.size() > 1 && mShuffleOrder.get(0).equals(current)) {
                Collections.swap(mShuffleOrder, 0, 1 + mRandom.nextInt(mShuffleOrder.size() - 1));
            }
            next = mShuffleOrder.get(0);
        }
        if (next == null) {
            return null;
        }
        mPosition = mIds.indexOf(next);
        postSave();
        return next;
    }

    @Override
    public synchronized String prev() {
        if (mIds.isEmpty()) {
            return null;
        }
        if (mShuffleMode == 1) {
            int index = mShuffleOrder.indexOf(peek());
            String prev = mShuffleOrder.get(index > 0 ? index - 1 : mShuffleOrder.size() - 1);
            mPosition = mIds.indexOf(prev);
        } else {
            mPosition = (mPosition - 1 + mIds.size()) % mIds.size();
        }
        postSave();
        return peek();
    }

    @Override
    public synchronized int remove(String[] songs) {
        if (songs == null) {
            return 0;
        }
        String current = peek();
        int currentPos = mPosition;
        int count = 0;
        for (String id : songs) {
            int index;
            while ((index = mIds.indexOf(id)) >= 0) {
                mIds.remove(index);
                if (index < currentPos) {
                    currentPos--;
                }
                count++;
            }
            mShuffleOrder.remove(id);
        }
        if (mIds.isEmpty()) {
            mPosition = -1;
        } else if (current != null && mIds.contains(current)) {
            mPosition = mIds.indexOf(current);
        } else {
            // the current song was removed: the one that took its place becomes current
            mPosition = Math.min(Math.max(currentPos, 0), mIds.size() - 1);
        }
        if (count > 0) {
            postSave();
        }
        return count;
    }

    @Override
    public synchronized String[] getQueue() {
        return mIds.toArray(new String[mIds.size()]);
    }

    /**
     * What next(force) would return, without moving. At the end of a shuffle round this is null,
     * because the next round is only drawn when it begins.
     */
    @Override
    public synchronized String peekNext(boolean force) {
        if (mIds.isEmpty()) {
            return null;
        }
        if (!force && mRepeatMode == 1) {
            return peek();
        }
        if (mShuffleMode == 1) {
            int index = mShuffleOrder.indexOf(peek());
            return index + 1 < mShuffleOrder.size() ? mShuffleOrder.get(index + 1) : null;
        }
        if (mPosition + 1 < mIds.size()) {
            return mIds.get(mPosition + 1);
        }
        return (force || mRepeatMode != 2) ? mIds.get(0) : null;
    }

    @Override
    public synchronized void clear() {
        mIds.clear();
        mShuffleOrder.clear();
        mPosition = -1;
        mSession = null;
        postSave();
    }

    @Override
    public synchronized void read() {
        SharedPreferences sp = PreferenceCache.get(ApplicationHelper.instance().getContext());
        readMode();
        mIds.clear();
        CollectionHelper.decodeFromJson(mIds, sp.getString(PREF_QUEUE, null));
        mSession = sp.getString(PREF_SESSION, null);
        int pos = sp.getInt(PREF_POSITION, 0);
        mPosition = mIds.isEmpty() ? -1 : Math.min(Math.max(pos, 0), mIds.size() - 1);
        mShuffleOrder.clear();
        if (mShuffleMode == 1) {
            reshuffle(peek());
        }
        MusicLog.i(TAG, "read queue, size=" + mIds.size() + ", position=" + mPosition);
    }

    @Override
    public synchronized void readMode() {
        SharedPreferences sp = PreferenceCache.get(ApplicationHelper.instance().getContext());
        mShuffleMode = sp.getInt(PREF_SHUFFLE_MODE, 0);
        mRepeatMode = sp.getInt(PREF_REPEAT_MODE, 0);
    }

    @Override
    public synchronized void saveMode() {
        PreferenceCache.get(ApplicationHelper.instance().getContext()).edit()
                .putInt(PREF_SHUFFLE_MODE, mShuffleMode)
                .putInt(PREF_REPEAT_MODE, mRepeatMode)
                .apply();
    }

    /**
     * Writes the position, the mode and, when full, the ids into the caller's editor; the caller
     * applies it.
     */
    @Override
    public synchronized void save(boolean full, SharedPreferences.Editor editor) {
        if (full) {
            editor.putString(PREF_QUEUE, JSON.toJSONString(mIds));
            editor.putString(PREF_SESSION, mSession);
        }
        editor.putInt(PREF_POSITION, mPosition);
        editor.putInt(PREF_SHUFFLE_MODE, mShuffleMode);
        editor.putInt(PREF_REPEAT_MODE, mRepeatMode);
    }

    /**
     * A new random order of the queue; first, when given, is put at its head.
     */
    private void reshuffle(String first) {
        mShuffleOrder.clear();
        mShuffleOrder.addAll(mIds);
        Collections.shuffle(mShuffleOrder, mRandom);
        if (first != null && mShuffleOrder.remove(first)) {
            mShuffleOrder.add(0, first);
        }
    }

    private void postSave() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mSaveRunnable);
            mHandler.postDelayed(mSaveRunnable, SAVE_DELAY);
        }
    }
}
