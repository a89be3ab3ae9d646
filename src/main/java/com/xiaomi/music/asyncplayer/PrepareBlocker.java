/*
 * Tracks whether preparation is blocked by remembering when the current block began, with 0
 * meaning not blocked. Each changeBlock call reports state transitions to the listener and counts
 * every new block through markBlocked. Once a block has lasted over 35000 ms, an error is reported
 * on every further blocked call.
 */
package com.xiaomi.music.asyncplayer;

import android.os.SystemClock;

import com.xiaomi.music.util.MusicLog;

class PrepareBlocker {

    private static final String TAG = "PrepareBlocker";

    interface BlockListener {
        void onError(int framework, int implement);
        
        void onBlockChanged(boolean block);
        
        void markBlocked();
    }
    
    private long mBlockStart;

    private BlockListener mBlockListener;
    
    PrepareBlocker(BlockListener listener) {
        mBlockListener = listener;
    }
    
    public void changeBlock(boolean block) {
        MusicLog.d(TAG, "changeBlock, blocked=" + block);
        
        boolean lastBlockState = mBlockStart != 0;

        if (block) {
            long cur = SystemClock.uptimeMillis();
            if (mBlockStart == 0) {
                mBlockStart = cur;
            }

            // blocked for too long: report a block timeout error
            if (cur - mBlockStart > 35000L) {
                // For example, a block that started at 1000 and a call at 36001 give 35001, so the
                // error is sent; it repeats on each later blocked call.
                mBlockListener.onError(Integer.MAX_VALUE, 27);
            }
        } else {
            mBlockStart = 0;
        }

        if (lastBlockState != block) {
            MusicLog.i(TAG, "changeBlock, block state changed, block=" + block);
            mBlockListener.onBlockChanged(block);
            if (block) {
                mBlockListener.markBlocked();
            }
        }
        
    }

    public boolean isBlocked() {
        return mBlockStart > 0;
    }
    
    public void reset() {
        mBlockStart = 0;
    }

}
