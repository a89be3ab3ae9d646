/*
 * Provides fixed-capacity object pools: an array-backed stack that reuses released instances and
 * falls back to createObject() when it is empty, a subclass that guards acquire and release with
 * one lock, and two shared eight-slot pools of StringBuilder and Uri.Builder. Callers acquire,
 * use, then release. The shared pools reset an instance on release, not on acquire.
 */
package com.xiaomi.music.util;

import android.net.Uri;

/**
 * Object pools. An empty pool makes a new object through createObject(), so acquire() never
 * gives null.
 */
public final class Pools {
    private static final int SHARED_POOL_SIZE = 8;

    private Pools() {
    }

    public interface Pool<T> {
        T acquire();

        /**
         * False when the pool is full and the instance is dropped.
         */
        boolean release(T instance);
    }

    public abstract static class SimplePool<T> implements Pool<T> {
        private final Object[] mPool;
        /**
         * Counts the filled slots: indices below mPoolSize hold idle instances and the rest are
         * null, so the array works as a stack.
         */
        private int mPoolSize;

        public SimplePool(int maxPoolSize) {
            mPool = new Object[maxPoolSize];
        }

        protected abstract T createObject();

        @Override
        @SuppressWarnings("unchecked")
        public T acquire() {
            if (mPoolSize > 0) {
                // Hands out the most recently released instance, and nulls its slot so the array
                // holds only instances that are idle.
                final int last = --mPoolSize;
                T instance = (T) mPool[last];
                mPool[last] = null;
                return instance;
            }
            return createObject();
        }

        @Override
        public boolean release(T instance) {
            // Once every slot is filled, for example the ninth release into an eight-slot pool,
            // the instance is not stored and false is returned.
            if (mPoolSize < mPool.length) {
                mPool[mPoolSize++] = instance;
                return true;
            }
            return false;
        }
    }

    public abstract static class SynchronizedPool<T> extends SimplePool<T> {
        /**
         * A private lock object, so code outside the pool cannot hold this monitor.
         */
        private final Object mLock = new Object();

        public SynchronizedPool(int maxPoolSize) {
            super(maxPoolSize);
        }

        @Override
        public T acquire() {
            synchronized (mLock) {
                return super.acquire();
            }
        }

        @Override
        public boolean release(T instance) {
            synchronized (mLock) {
                return super.release(instance);
            }
        }
    }

    private static final Pool<StringBuilder> sStringBuilderPool =
            new SynchronizedPool<StringBuilder>(SHARED_POOL_SIZE) {
                @Override
                protected StringBuilder createObject() {
                    return new StringBuilder();
                }

                @Override
                public boolean release(StringBuilder instance) {
                    // The builder is cleared before super.release adds it to the pool, so no other
                    // thread can acquire it half-cleared. It is cleared even when the pool is full
                    // and drops it.
                    instance.setLength(0);
                    return super.release(instance);
                }
            };

    private static final Pool<Uri.Builder> sUriBuilderPool =
            new SynchronizedPool<Uri.Builder>(SHARED_POOL_SIZE) {
                @Override
                protected Uri.Builder createObject() {
                    return new Uri.Builder();
                }

                @Override
                public boolean release(Uri.Builder instance) {
                    // Every component is reset, so the next user does not inherit a scheme, path
                    // or query from an earlier Uri.
                    instance.scheme(null).authority(null).path(null).query(null).fragment(null);
                    return super.release(instance);
                }
            };

    /**
     * Builders come back empty.
     */
    public static Pool<StringBuilder> getStringBuilderPool() {
        return sStringBuilderPool;
    }

    public static Pool<Uri.Builder> getUriBuilderPool() {
        return sUriBuilderPool;
    }
}
