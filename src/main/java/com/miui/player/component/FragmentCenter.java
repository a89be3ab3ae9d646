/*
 * Drives an activity's fragment back stack through a BaseFragmentManager and keeps a now-playing
 * bar in step with it. start pushes a FragmentInfo but skips a push when "home" is already in the
 * stack (optionally popping everything above it) or "nowplaying" is already on top. back lets the
 * top fragment consume the key first, then finishes the activity, pops one entry, or asks for a
 * second press within two seconds on a lone home page. onCreate must run before pages are shown:
 * it inflates the root, sets the content view and listens to the background container. Each child
 * added or removed there re-evaluates the top view to show, hide or slide the lazily created bar,
 * while resume/pause track mIsResumed so a bar created later starts in the same state.
 */
package com.miui.player.component;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.OnHierarchyChangeListener;

import com.miui.player.R;
import com.miui.player.display.view.LifecycleAwareLayout;
import com.miui.player.util.UIHelper;
import com.miui.player.view.ActivityLayout;
import com.miui.player.view.core.FragmentLayout;
import com.miui.player.view.core.FragmentWrapper;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrace;

public final class FragmentCenter {
    static final String TAG = "FragmentCenter";
    private static final String FRAGMENT_TAG_NAME = "music_fragment_tag";
    public static final String EXTRA_URI = "base_uri";
    /**
     * Milliseconds allowed between two back presses on the lone home page to exit.
     */
    private static final long BACK_CONFIRM_INTERVAL = 2000L;

    private final AppCompatActivity mActivity;
    private long mLastBackPressed;
    private final BaseFragmentManager mManager;
    private ViewGroup mRootView;
    private FragmentWrapper mBackgroundContainer;
    private LifecycleAwareLayout mNowplayingBar;
    private Animator mNowplayingBarAnimator;
    /**
     * Target translation remembered while the bar is not inflated yet; applied when it is created.
     */
    private float mPendingNowplayingBarTranslationY;
    private boolean mIsResumed;

    public FragmentCenter(AppCompatActivity activity) {
        mActivity = activity;
        mManager = FragmentManagerHelper.getFramentManager(mActivity);
    }

    public boolean hasView() {
        return mManager.getStackDepth() != 0;
    }

    /**
     * Scans from the bottom for the first entry keyed "home". Found: returns true and, if
     * clearUpTo and it is not on top, pops every entry above it, e.g. [home, album, artist] pops
     * from index 1 and leaves [home]. Not found: empties the whole stack and returns false so the
     * caller pushes a fresh home.
     */
    private boolean findHomeAndClear(boolean clearUpTo) {
        final int stackCount = mManager.getStackDepth();
        int pos = -1;
        for (int i = 0; i < stackCount; ++i) {
            final String name = mManager.getEntryName(i);
            if ("home".equals(BaseFragmentManager.key(name))) {
                pos = i;
                break;
            }
        }
        if (pos != -1) {
            if (clearUpTo && pos < stackCount - 1) {
                //need to clear up to the home tag
                mManager.popBackStack(pos + 1);
            }

            return true;
        }

        //home is not in the back stack. clear all, and then prepare to push
        if (mManager.getStackDepth() > 0) {
            mManager.popBackStack(0);
        }
        return false;
    }

    /**
     * True only when the current top entry is keyed "nowplaying".
     */
    private boolean findPlayBackOnTop() {
        if (mManager.getStackDepth() > 0) {
            final String name = mManager.getEntryName(mManager.getStackDepth() - 1);
            return "nowplaying".equals(BaseFragmentManager.key(name));
        }
        return false;
    }

    public void start(FragmentInfo info) {
        MusicTrace.beginTrace(TAG, "start");
        // Off the main thread the request is logged with a stack trace and dropped.
        if (Looper.getMainLooper() != Looper.myLooper()){
            MusicLog.i(TAG, "start  not call from main thread", new RuntimeException());
            MusicTrace.endTrace();
            return;
        }
        if (mActivity.isFinishing()) {
            MusicLog.w(TAG, "start fragment while activity is finishing");
            MusicTrace.endTrace();
            return;
        }

        if (info.mUri != null){
            // Keys other than home and nowplaying are always pushed.
            boolean need = true;
            final String key = BaseFragmentManager.key(info.mUri);
            if ("home".equals(key)){
                final boolean forceHome = info.mUri.getBooleanQueryParameter("force_home", false);
                try {
                    // With force_home false an existing home leaves the stack untouched and
                    // nothing is pushed.
                    need = !findHomeAndClear(forceHome);
                } catch (IllegalStateException e){
                    MusicLog.e(TAG, "start  fail to pop up", e);
                    // A failed pop aborts the start so no page is pushed onto a half-cleared
                    // stack.
                    MusicTrace.endTrace();
                    return;
                }
            } else if ("nowplaying".equals(key)){
                need = !findPlayBackOnTop();
            }
            if (!need){
                MusicLog.i(TAG, "fragment already exists. clz=" + info.mClz + ", uri=" + info.mUri);
                MusicTrace.endTrace();
                return;
            }

        }

        if (info.mUri != null) {
            if (info.mArgs == null) {
                info.mArgs = new Bundle();
            }
            // The URI is copied into the arguments under EXTRA_URI so the created fragment carries
            // it.
            info.mArgs.putParcelable(EXTRA_URI, info.mUri);
        }
        mManager.addFragment(info);
        MusicTrace.endTrace();
    }

    public Fragment getTopFragment() {
        return mManager.getTopFragment();
    }

    /**
     * Returns the URI of the page left, or the home URI when none is popped. Order matters: an
     * empty stack finishes; the top fragment may consume the key; a oneshot top finishes; a lone
     * home needs a double press; a lone other page clears the stack; otherwise one entry is
     * popped.
     */
    public Uri back() {
        Uri poppedUri = HybridUriParser.URI_HOME;
        final int stackCount = mManager.getStackDepth();

        MusicLog.i(TAG, "back  stackCount:" + stackCount);
        if (stackCount <= 0) {
            MusicLog.i(TAG, "back  finish activity because stackCount <= 0");
            mActivity.finish();
            return poppedUri;
        }

        // Read before handleBackKey so the returned URI describes this top entry.
        final String name = mManager.getEntryName(stackCount - 1);
        MusicLog.i(TAG, "back  name:" + name);

        if (mManager.handleBackKey()) {
            MusicLog.i(TAG, "back  BaseFragmentManager handled it");
            // Nothing is popped here, yet the top entry's URI is still returned.
            return BaseFragmentManager.uri(name);
        }

        if (isOneshot(name)) {
            MusicLog.i(TAG, "back  finish activity because the top is oneshot");
            mActivity.finish();
        } else if (stackCount == 1) {
            //if user click back again to exit
            if ("home".equals(BaseFragmentManager.key(name))) {
                final long now = SystemClock.uptimeMillis();
                // E.g. first press at 1000 ms, second at 2500 ms: 1500 < 2000 so the activity
                // finishes; at 3500 ms it would toast again and store 3500.
                if (now - mLastBackPressed < BACK_CONFIRM_INTERVAL) {
                    MusicLog.i(TAG, "back  finish activity because the user clicked the back button twice");
                    mActivity.finish();
                } else {
                    mLastBackPressed = now;
                    MusicLog.i(TAG, "back  toast");
                    UIHelper.toastSafe(R.string.back_confirm);
                }
            } else {
                //clear all fragment the towards back to home page after lunched from sub screen
                MusicLog.i(TAG, "back  pop up the current one and start home");
                try {
                    // A failed pop is only logged, and the home URI is still returned.
                    mManager.popBackStack(0);
                } catch (IllegalStateException e) {
                    MusicLog.e(TAG, "back  fail to pop up all ", e);
                }
            }
        } else {
            MusicLog.i(TAG, "back  pop up one");
            // Only this branch changes the result from the home default.
            poppedUri = BaseFragmentManager.uri(name);
            try {
                mManager.popBackStack(stackCount - 1);
            } catch (IllegalStateException e) {
                MusicLog.e(TAG, "back  fail to pop up one", e);
            }
        }
        return poppedUri;
    }

    /**
     * Clearing immediately leaves the stack empty, so start's home check pushes a new home.
     */
    public void clearBackStackAndStarHome() {
        MusicLog.i(TAG, "clearBackStackAndStarHome");
        mManager.clearBackStackImmediate();
        start(HybridUriParser.home());
    }

    /**
     * Only when home is the sole entry it is replaced by a new home; returns whether that
     * happened.
     */
    public boolean checkResumeNewHome() {
        //renew the home page
        if (mManager.getStackDepth() == 1
                && "home".equals(BaseFragmentManager.key(mManager.getEntryName(0)))
                ) {
            clearBackStackAndStarHome();
            return true;
        }
        return false;
    }

    /**
     * Depth-first search that stops descending at each FragmentLayout; true if any one reached is
     * full-activity. Views that are neither give false.
     */
    private static boolean isFullScreen(View v) {
        if (v instanceof FragmentLayout) {
            return ((FragmentLayout) v).isFullActivity();
        } else if (v instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) v;
            final int n = group.getChildCount();
            for (int i = 0; i < n; ++i) {
                if (isFullScreen(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same walk as isFullScreen but true if any reached FragmentLayout is not full-activity, so
     * both checks can be true for one tree.
     */
    private static boolean isShowNowPlayingBar(View v) {
        if (v instanceof FragmentLayout) {
            return !((FragmentLayout) v).isFullActivity();
        } else if (v instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) v;
            final int n = group.getChildCount();
            for (int i = 0; i < n; ++i) {
                if (isShowNowPlayingBar(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    // an entry name starting with '1' marks a oneshot page
    private static boolean isOneshot(String key) {
        // Null or empty names are never oneshot.
        return !TextUtils.isEmpty(key) && key.charAt(0) == '1';
    }

    private static boolean isBackToOnline(String name) {
        Uri uri = BaseFragmentManager.uri(name);
        return TextUtils.equals(uri.getQueryParameter("backto"), "online");
    }

    private final OnHierarchyChangeListener mBackgroundListener = new OnHierarchyChangeListener() {
        // The first state change snaps the bar to place instead of animating.
        private boolean mIsFirstIn = true;

        @Override
        public void onChildViewAdded(View parent, View child) {
            updateState(parent);
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
            updateState(parent);
        }

        void updateState(View parent) {
            if (parent == mBackgroundContainer) {
                // Ending the running animation commits its end value before the old translation is
                // read below.
                if (mNowplayingBarAnimator != null && mNowplayingBarAnimator.isRunning()) {
                    mNowplayingBarAnimator.end();
                    mNowplayingBarAnimator = null;
                }
                // Without a bar the pending value stands in for its position.
                final float oldTranslationY = mNowplayingBar != null ? mNowplayingBar.getTranslationY() : mPendingNowplayingBarTranslationY;
                final View top = mBackgroundContainer.getMaxLevelView();
                final Resources res = parent.getContext().getResources();
                final int height = res.getDimensionPixelSize(R.dimen.nowplaying_bar_height);
                final int visibility = isShowNowPlayingBar(top) ? View.VISIBLE : View.GONE;
                if (visibility == View.VISIBLE) {
                    // The bar is only inflated once it must be shown, and it starts at the
                    // remembered translation.
                    if (mNowplayingBar == null) {
                        initNowPlayingBar();
                        mNowplayingBar.setTranslationY(mPendingNowplayingBarTranslationY);
                    }
                    mNowplayingBar.setVisibility(visibility);
                } else {// hide it
                    if (mNowplayingBar != null) {
                        mNowplayingBar.setVisibility(visibility);
                    }
                }
                // A full-screen top slides the bar down by its own height and freezes it; a
                // non-full-screen top slides it back to 0 and unfreezes it.
                if (isFullScreen(top)) {
                    // Already within 0.01 px of the target, so nothing moves.
                    if (Math.abs(height - oldTranslationY) < .01) {
                        return;
                    }
                    if (mNowplayingBar != null) {
                        if (!mIsFirstIn) {
                            mNowplayingBarAnimator = ObjectAnimator.ofFloat(mNowplayingBar, "translationY", oldTranslationY, (float) height);
                            mNowplayingBarAnimator.setDuration(res.getInteger(android.R.integer.config_shortAnimTime));
                            mNowplayingBarAnimator.start();
                        } else {
                            mNowplayingBar.setTranslationY(height);
                            mIsFirstIn = false;
                        }
                        mNowplayingBar.setFrozen(true);
                    } else {
                        // No bar yet, so the target is stored for initNowPlayingBar.
                        mPendingNowplayingBarTranslationY = height;
                        if (mIsFirstIn) {
                            mIsFirstIn = false;
                        }

                    }
                } else {
                    MusicLog.i(TAG, "updateState   first is not fullscreen");
                    if (Math.abs(0 - oldTranslationY) < .01) {
                        return;
                    }
                    if (mNowplayingBar != null) {
                        if (!mIsFirstIn) {
                            mNowplayingBarAnimator = ObjectAnimator.ofFloat(mNowplayingBar, "translationY", oldTranslationY, (float) 0);
                            mNowplayingBarAnimator.setDuration(res.getInteger(android.R.integer.config_shortAnimTime));
                            mNowplayingBarAnimator.start();
                        } else {
                            mNowplayingBar.setTranslationY(0);
                            mIsFirstIn = false;
                        }
                        mNowplayingBar.setFrozen(false);
                    } else {
                        // No bar yet, so a later created bar starts at 0.
                        mPendingNowplayingBarTranslationY = 0;
                        if (mIsFirstIn) {
                            mIsFirstIn = false;
                        }
                    }
                }
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        // The root is inflated and wired only once per FragmentCenter.
        if (mRootView == null) {
            MusicTrace.beginTrace(TAG, "onCreate inflate");
            mRootView = (ViewGroup) View.inflate(mActivity, R.layout.main_activity, null);
            MusicTrace.endTrace();
            MusicTrace.beginTrace(TAG, "onCreate setContentView");
            mActivity.setContentView(mRootView);
            MusicTrace.endTrace();
            ((ActivityLayout) mRootView).addActionModeCallBack(((ActivityLayout.ActionModeCallback) mActivity));
            mBackgroundContainer = (FragmentWrapper) mRootView.findViewById(R.id.background_container);
            mBackgroundContainer.setOnHierarchyChangeListener(mBackgroundListener);
        }
        if (savedInstanceState != null) {
            final int fragmentTag = savedInstanceState.getInt(FRAGMENT_TAG_NAME);
            // The fragment tag is restored before the manager's own onCreate reads the saved
            // state.
            mManager.setFragmentTag(fragmentTag);
            mManager.onCreate(savedInstanceState);
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        // Mirrors onCreate: the tag is stored beside the manager's state.
        outState.putInt(FRAGMENT_TAG_NAME, mManager.getFragmentTag());
        mManager.onSaveInstanceState(outState);
    }

    private void initNowPlayingBar() {
        // Inflated with the root for layout params but attached last, so it draws above the other
        // children.
        mNowplayingBar = (LifecycleAwareLayout) mActivity.getLayoutInflater().inflate(R.layout.main_activity_nowplay_bar, mRootView, false);
        mNowplayingBar.setDisplayContext(mActivity, null);
        // A bar created while resumed is resumed at once to match the screen.
        if (mIsResumed) {
            mNowplayingBar.resume();
        }
        mRootView.addView(mNowplayingBar);
    }

    public void resume() {
        mIsResumed = true;
        if (mNowplayingBar != null) {
            mNowplayingBar.resume();
        }
    }

    public void pause() {
        if (mNowplayingBar != null) {
            mNowplayingBar.pause();
        }
        // The flag is cleared after pausing the bar.
        mIsResumed = false;
    }

    /**
     * Stop and recycle only forward to an existing bar and leave mIsResumed unchanged.
     */
    public void stop() {
        if (mNowplayingBar != null) {
            mNowplayingBar.stop();
        }
    }

    public void recycle() {
        if (mNowplayingBar != null) {
            mNowplayingBar.recycle();
        }
    }
}
