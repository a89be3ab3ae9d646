/*
 * Calls execute after a run of quick clicks. A click within 500 ms of the last recorded time
 * extends the run, and a longer gap starts a new run at one. With the default of ten, the tenth
 * quick click fires execute.
 */
package com.miui.player.phone.ui.testmode;

import android.view.View;

public abstract class MultiplyClickListener implements View.OnClickListener {

    private static final int DEFAULT_CLICK_TIMES = 10;

    private int mClickMaxCount;

    private long mClickTime;

    private int mClickCounts;

    public MultiplyClickListener() {
        this(DEFAULT_CLICK_TIMES);
    }

    public MultiplyClickListener(int counts) {
        mClickMaxCount = counts;
    }

    @Override
    public void onClick(View v) {
        if (mClickTime == 0) {
            mClickTime = System.currentTimeMillis();
            mClickCounts = 1;
            return;
        }
        if (System.currentTimeMillis() - mClickTime < 500) {
            mClickCounts++;
            if (mClickCounts != mClickMaxCount) {
                mClickTime = System.currentTimeMillis();
            } else {
                // The time is not refreshed here, and later quick clicks push the count past the
                // maximum, so execute fires again only after a slow click resets the run.
                execute(v);
            }
        } else {
            //reset
            mClickTime = System.currentTimeMillis();
            mClickCounts = 1;
        }
    }

    public abstract void execute(View v);
}
