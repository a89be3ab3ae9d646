/*
 * Client-side handle on the playback service, covering binding and unbinding from an Activity, a
 * registry of play-change listeners, UI start and end marks, and a read-only ServiceState
 * snapshot. ServiceState is immutable. To change it, a caller takes newBuilder(), which copies
 * every field, overrides some fields through the setters and calls build() to get a new instance.
 * DEFAULT is the shared starting snapshot, with nothing playing and an empty song.
 */
package com.miui.player.service;

import android.app.Activity;
import android.content.ServiceConnection;

import com.xiaomi.music.online.model.Song;

public interface IServiceProxy {

    void bindService(final Activity activity, ServiceConnection serviceConnection);

    void unbindService();

    void destroy();

    boolean hasService();

    ServiceState getState();

    void addPlayChangedListener(final ServicePlayChangeListener listener);

    void removePlayChangedListener(final ServicePlayChangeListener listener);

    void markStartUI();

    void markEndUI();

    /**
     * Immutable snapshot of playback and queue data: all fields are final, there are no setters,
     * and only the Builder or DEFAULT produce instances.
     */
    final class ServiceState {

        /**
         * Holds an empty Song instead of null, zero duration and size, no queue id or name, and
         * update version 0.
         */
        public static final ServiceState DEFAULT = new ServiceState();

        private final Song mSong;
        private final boolean mIsPlaying;
        private final boolean mIsBlocking;
        private final long mDuration;
        private final int mUpdateVersion;
        private final String mQueueId;
        private final int mQueueSize;
        private final String mQueueName;
        private final int mQueueType;
        private final int mQueuePosition;

        /**
         * Only used to create DEFAULT.
         */
        private ServiceState() {
            mSong = new Song();
            mIsPlaying = false;
            mIsBlocking = false;
            mDuration = 0;
            mUpdateVersion = 0;
            mQueueId = null;
            mQueueSize = 0;
            mQueueName = null;
            mQueueType = 0;
            mQueuePosition = 0;
        }

        /**
         * Copies the builder's values as they are. Unset builder fields arrive as Java defaults,
         * so a state built from a fresh Builder has a null song, unlike DEFAULT.
         */
        private ServiceState(final Builder builder) {
            mSong = builder.mSong;
            mIsPlaying = builder.mIsPlaying;
            mIsBlocking = builder.mIsBlocking;
            mDuration = builder.mDuration;
            mUpdateVersion = builder.mUpdateVersion;
            mQueueId = builder.mQueueId;
            mQueueSize = builder.mQueueSize;
            mQueueName = builder.mQueueName;
            mQueueType = builder.mQueueType;
            mQueuePosition = builder.mQueuePosition;
        }

        public Song getSong() {
            return mSong;
        }

        public boolean isPlaying() {
            return mIsPlaying;
        }

        public boolean isBlocking() {
            return mIsBlocking;
        }

        public long getDuration() {
            return mDuration;
        }

        /**
         * Carried through from the builder unchanged; nothing in this class increments it, so
         * whoever builds a new state must set it.
         */
        public int getUpdateVersion() {
            return mUpdateVersion;
        }

        public String getQueueName() {
            return mQueueName;
        }

        public int getQueueType() {
            return mQueueType;
        }

        public int getQueueSize() {
            return mQueueSize;
        }

        public int getQueuePosition() {
            return mQueuePosition;
        }

        public String getQueueId() {
            return mQueueId;
        }

        /**
         * Starts a builder preloaded with all ten fields. For example,
         * state.newBuilder().setIsPlaying(true).build() yields a copy that differs only in
         * mIsPlaying. The Song reference is shared between the two states, not copied.
         */
        public Builder newBuilder() {
            return new Builder().setSong(mSong).setIsBlocking(mIsBlocking)
                    .setIsPlaying(mIsPlaying).setDuration(mDuration)
                    .setUpdateVersion(mUpdateVersion).setQueueId(mQueueId)
                    .setQueuePosition(mQueuePosition).setQueueSize(mQueueSize)
                    .setQueueType(mQueueType).setQueueName(mQueueName);
        }

        /**
         * Fields are package-private so the private ServiceState constructor can read them.
         * Setters return this for chaining, and each build() call gives a separate ServiceState,
         * so one builder can produce several states.
         */
        public static class Builder {
            Song mSong;
            boolean mIsPlaying;
            boolean mIsBlocking;
            long mDuration;
            int mUpdateVersion;
            String mQueueId;
            int mQueueSize;
            String mQueueName;
            int mQueueType;
            int mQueuePosition;

            public Builder setSong(final Song song) {
                mSong = song;
                return this;
            }

            public Builder setIsPlaying(final boolean isPlaying) {
                mIsPlaying = isPlaying;
                return this;
            }

            public Builder setIsBlocking(final boolean isBlocking) {
                mIsBlocking = isBlocking;
                return this;
            }

            public Builder setDuration(final long duration) {
                mDuration = duration;
                return this;
            }

            public Builder setUpdateVersion(final int updateVersion) {
                mUpdateVersion = updateVersion;
                return this;
            }

            public Builder setQueueId(String queueId) {
                mQueueId = queueId;
                return this;
            }

            public Builder setQueuePosition(int position) {
                mQueuePosition = position;
                return this;
            }

            public Builder setQueueSize(int size) {
                mQueueSize = size;
                return this;
            }

            public Builder setQueueName(String name) {
                mQueueName = name;
                return this;
            }

            public Builder setQueueType(int type) {
                mQueueType = type;
                return this;
            }

            public ServiceState build() {
                return new ServiceState(this);
            }
        }
    }

    /**
     * Both listener interfaces are package-private, so only types in this package can implement
     * them.
     */
    interface DataRequestListener {
        void onServiceDataReady();
    }

    interface ServicePlayChangeListener {
        /**
         * Receives the song before and after a change as strings.
         */
        void onPlayChanged(String oldSong, String newSong);
    }
}
