/*
 * Wraps each subclass's content view in a FragmentLayout root, which has an action bar that is
 * inflated only when first asked for. It maps the fragment's resume, pause, stop and hide/show
 * callbacks onto one guarded set of view-level resume, pause and stop calls. It gives each
 * instance a stack level from a process-wide counter, and restores its extras, Uri and animation
 * choice from saved state or from the arguments. It also attaches listeners to the fragment's
 * enter and exit animators. After onDestroyView, recycling of the old root waits until the root is
 * detached and any destroy animator has finished.
 */
package com.miui.player.component;

import android.animation.Animator;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.miui.player.R;
import com.miui.player.app.MusicApplication;
import com.miui.player.stat.TrackEventHelper;
import com.miui.player.view.core.FragmentLayout;
import com.miui.player.view.core.FragmentWrapper;
import com.xiaomi.music.hybrid.HybridFragment;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrace;
import com.xiaomi.music.util.MusicTrackPage;

/**
 * A base class for all fragments in Player.
 * Basic supports including
 *
 * 1. unified root layout definition for action bar/content.
 * 2. a standard notification mechanism for controlling onPause/onResume/onStop of a live fragment
 * 3. a standard Uri/Bundle extension
 * 4. animation definition and transaction.
 * */
public abstract class MusicBaseFragment extends HybridFragment implements IExitAnimatorOwner {
    static final String TAG = "MusicBaseFragment";

    private static final String EXTRA_BASE = "base_extra";
    private static final String EXTRA_HIDDED = "extra_is_hidden";
    private static final String EXTRA_STACK_LEVEL = "stack_level";
    private static final String EXTRA_LEVEL_GENERATOR = "level_generator";

    /**
     * When false (API 23 and below), the hidden flag is written in onSaveInstanceState and
     * reapplied by a transaction in onCreate.
     */
    private static final boolean SUPPORT_AUTO_HIDDED = Build.VERSION.SDK_INT > 23;

    /**
     * These values are passed to the animator hooks and to FragmentLayout. An enter animator is
     * RESUME, an exit before onDestroyView is PAUSE, and an exit after it is DESTROY.
     */
    public static final int ANIMATOR_STATE_NONE = 0;
    public static final int ANIMATOR_STATE_RESUME = 1;
    public static final int ANIMATOR_STATE_PAUSE = 2;
    public static final int ANIMATOR_STATE_DESTROY = 3;

    /**
     * Static counter shared by every instance in the process. A fragment with no restored level
     * takes the current value and bumps it, e.g. the first fragment gets level 1 and leaves the
     * counter at 2.
     */
    private static int LEVEL_GENERATOR = 1;

    private int mStackLevel = 0;
    private Bundle mExtras;

    private boolean mIsFullActivity = false;
    private boolean mHomePage = false;
    private boolean mFragmentResumed = false;
    private boolean mViewResumed = false;
    /**
     * True from onDestroyView until the next onCreateView. It decides DESTROY versus PAUSE for
     * exit animators and guards the delayed-layout runnable, which touches mView.
     */
    private boolean mOnDestroyViewCalled;
    private boolean mDestroyAnimatorRunning;

    private FragmentLayout mView;
    /**
     * Root kept after onDestroyView until recycled. Recycling waits for both detach from the
     * window and the end of a running destroy animator.
     */
    private FragmentLayout mDestroyedRoot;
    private Uri mUri;
    private AnimationDef mAnimationDef;
    private Context mThemeContext;

    private int mFragmentRes;
    private ViewStub mActionBarStub;
    private Animator mExitAnimator;
    private Handler mHandler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MusicLog.i(TAG, "++onCreate is called, this=" + this);

        MusicTrace.beginTrace(TAG, "onCreate");

        setThemeRes(R.style.Theme_Light);

        // The counter is restored together with the level, so levels handed out after recreation
        // keep counting from the saved value instead of restarting at 1.
        if (savedInstanceState != null) {
            // 1, fragment state
            LEVEL_GENERATOR = savedInstanceState.getInt(EXTRA_LEVEL_GENERATOR, 1);
            mStackLevel = savedInstanceState.getInt(EXTRA_STACK_LEVEL, 0);
        }

        // A level of 0 means nothing was restored, so a fresh level is drawn from the shared
        // counter.
        if (mStackLevel == 0) {
            mStackLevel = LEVEL_GENERATOR++;
        }

        // 2, create extra
        mExtras = null;
        if (savedInstanceState != null) {
            mExtras = savedInstanceState.getBundle(EXTRA_BASE);

            if (!SUPPORT_AUTO_HIDDED) {
                // restore the hidden state manually on versions that don't do it automatically
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                if (savedInstanceState.getBoolean(EXTRA_HIDDED)) {
                    ft.hide(this);
                } else {
                    ft.show(this);
                }
                ft.commitAllowingStateLoss();
            }
        }

        // Saved extras take priority; the fragment arguments are used only when no saved bundle
        // exists.
        if (mExtras == null) {
            mExtras = getArguments();
        }

        Bundle extras = getExtras();
        if (extras != null) {
            // The Uri is read under "base_uri". AnimationDef.guess picks the animation set from
            // these extras and that Uri, and onCreateAnimator uses it later.
            mUri = (Uri) extras.getParcelable("base_uri");
            mAnimationDef = AnimationDef.guess(extras, mUri);
        }

        MusicTrace.endTrace();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt(EXTRA_STACK_LEVEL, mStackLevel);
        savedInstanceState.putInt(EXTRA_LEVEL_GENERATOR, LEVEL_GENERATOR);

        if (mExtras != null)
            savedInstanceState.putParcelable(EXTRA_BASE, mExtras);

        if (!SUPPORT_AUTO_HIDDED) {
            savedInstanceState.putBoolean(EXTRA_HIDDED, isHidden());
        }
    }

    protected Bundle getExtras() {
        return mExtras;
    }

    /**
     * Reached only through resume(), so it runs once per visible, resumed period. Page timing
     * starts only when getStatName returns a non-empty name, and onPauseView ends it under the
     * same name.
     */
    protected void onResumeView() {
        MusicLog.i(TAG, "onResumeView " + this);

        MusicBaseActivity activity = (MusicBaseActivity)getActivity();
        activity.adjustStatesBarColor();
        mView.resume();

        String statName = getStatName();
        if (!TextUtils.isEmpty(statName)) {
            MusicTrackPage.trackPageTimeStart(getActivity().getApplicationContext(), statName);
        }
    }

    protected void onPauseView() {
        MusicLog.i(TAG, "onPauseView " + this);

        mView.pause();

        String statName = getStatName();
        if (!TextUtils.isEmpty(statName)) {
            MusicTrackPage.trackPageTimeEnd(statName);
        }
    }

    protected void onStopView() {
        MusicLog.i(TAG, "onStopView " + this);
        mView.stop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        MusicTrace.beginTrace(TAG, "onCreateView");

        // Reset so that exit animators on this new view count as PAUSE and the delayed-layout
        // runnable may touch mView again.
        mOnDestroyViewCalled = false;

        // The previous root is still pending, because it was attached or its destroy animator had
        // not ended. It is recycled here, before mView is replaced.
        if (mDestroyedRoot != null) {
            MusicLog.e(TAG, "onCreateView  the last view is not recycled");
            internalDestroyView();
        }


        // Clears the stale flag so a detach of the new root is not mistaken for one waiting on the
        // old animator.
        if (mDestroyAnimatorRunning) {
            MusicLog.e(TAG, "onCreateView  the destroy animator of the last view is not finished");
            mDestroyAnimatorRunning = false;
        }

        // Inflates through the themed context, so the style from setThemeRes (Theme_Light set in
        // onCreate) applies to the whole root.
        onCreateRootView(LayoutInflater.from(getThemedContext()), container, savedInstanceState);
        mView.setDisplayContext(getActivity(), this);
        // The detach listener drives deferred recycling of the root once onDestroyView has run.
        mView.addOnAttachStateChangeListener(mOnAttachStateChangeListener);

        FragmentWrapper.markChildLevel(mView, mStackLevel);

        MusicTrace.endTrace();

        // On API 26 and above, a fragment created hidden posts mDelayLayoutRunnable after
        // DELAY_LAYOUT (300 ms). The callback is removed first so only one is ever pending.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MusicLog.i(TAG, "onCreateView  try to delay layout");
            if (isHidden()) {
                MusicLog.i(TAG, "onCreateView   the fragment is hidden, delay layout");
                getHandler().removeCallbacks(mDelayLayoutRunnable);
                getHandler().postDelayed(mDelayLayoutRunnable, DELAY_LAYOUT);
            }
        }

        return mView;
    }


    private void onCreateRootView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {

        // getRootLayoutRes must yield a FragmentLayout. Subclass content goes into its
        // R.id.content child at match-parent size, and R.id.viewstub holds the lazy action bar.
        mView = (FragmentLayout) inflater.inflate(getRootLayoutRes(), container, false);

        mView.setBackgroundColor(getResources().getColor(R.color.music_background_color));
        mActionBarStub = (ViewStub) mView.findViewById(R.id.viewstub);

        ViewGroup contentView = (ViewGroup) mView.findViewById(R.id.content);
        contentView.addView(onObtainView(inflater, contentView, savedInstanceState), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Applies flags that may have been set before the view existed. The setters push later
        // changes straight to mView.
        mView.setFullActivity(mIsFullActivity);
        mView.setHomePage(mHomePage);
    }

    /**
     * Returns null when the root has no stub. On the first call it inflates R.layout.actionbar
     * through the stub, and later calls find the inflated view by id. Status-bar padding is
     * applied on every call.
     */
    public final ViewGroup getActionBar() {
        if (mActionBarStub == null) {
            return null;
        } else {
            ViewGroup actionbar = (ViewGroup) mView.findViewById(R.id.actionbar);
            if (actionbar == null) {
                mActionBarStub.setLayoutResource(R.layout.actionbar);
                actionbar = (ViewGroup) mActionBarStub.inflate();
            }
            StatusBarHelper.setViewPaddingWithStatusBar(actionbar);
            return actionbar;
        }
    }

    @Override
    public void onDestroyView() {
        MusicLog.i(TAG, "onDestroyView, f=" + this);
        mOnDestroyViewCalled = true;

        // The root is remembered for deferred recycling. If it is already detached it is recycled
        // now; otherwise the detach listener or onAnimatorFinish recycles it.
        mDestroyedRoot = getRootView();

        if (mView.isAttachedToWindow()) {
            MusicLog.i(TAG, "onDestroyView  the view is still attached, delay destroy");
        } else {
            MusicLog.i(TAG, "onDestroyView  the view is detached, destroy");
            internalDestroyView();
        }

        // After mView is nulled, notifyAnimatorStarted/Finished become no-ops, and the root
        // survives only as mDestroyedRoot.
        mView.removeActionModeListener(null);
        mView = null;
        mActionBarStub = null;

        // Drops any pending delayed layout, since mView no longer exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getHandler().removeCallbacks(mDelayLayoutRunnable);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        MusicLog.i(TAG, "onDestroy, f=" + this);
        super.onDestroy();
        // Hands the destroyed fragment to the application's ref watcher so it can be checked for
        // leaks.
        MusicApplication.getRefWatcher().watch(this);
    }

    /**
     * Precondition: mDestroyedRoot is non-null. Each caller checks this or reaches it only when a
     * root is pending.
     */
    private void internalDestroyView() {
        mDestroyedRoot.recycle();
        mDestroyedRoot = null;
    }

    /**
     * Final so subclasses hook onResumeView instead. A hidden fragment does not resume its view
     * here; onHiddenChanged(false) does that later.
     */
    @Override
    public final void onResume() {
        MusicTrace.beginTrace(TAG, "onResume");
        MusicLog.i(TAG, "onResume, f=" + this);

        super.onResume();
        mFragmentResumed = true;

        if (!isHidden()) {
            resume();
        }
        MusicTrace.endTrace();
    }

    @Override
    public final void onPause() {
        MusicTrace.beginTrace(TAG, "onPause");
        // Cleared before pausing so that a hide/show arriving while paused does not touch the
        // view.
        mFragmentResumed = false;

        if (!isHidden()) {
            pause();
        }
        super.onPause();
        MusicTrace.endTrace();
    }

    @Override
    public final void onStop() {
        MusicTrace.beginTrace(TAG, "onStop");

        // Hidden fragments were already paused and stopped when they were hidden, so only visible
        // ones are stopped here.
        if (!isHidden()) {
            stop();
        }
        super.onStop();
        MusicTrace.endTrace();
    }

    /////////////////////////////////////////////////////////////////////////
    // hide/show of Fragment
    /////////////////////////////////////////////////////////////////////////

    @Override
    public void onHiddenChanged(boolean hidden) {
        MusicLog.i(TAG, "hidden change, this=" + this + ", hidden=" + hidden);
        super.onHiddenChanged(hidden);

        // Acts only while the fragment is resumed. Hiding pauses and then stops the view, and
        // showing resumes it.
        if (mFragmentResumed) {
            if (hidden) {
                pause();
                stop();
            } else {
                resume();
            }
        }
    }

    /**
     * The mViewResumed guard makes resume/pause idempotent, e.g. onResume followed by
     * onHiddenChanged(false) calls onResumeView only once.
     */
    private void resume() {
        if (!mViewResumed) {
            mViewResumed = true;
            onResumeView();
        }
    }

    private void pause() {
        if (mViewResumed) {
            onPauseView();
            mViewResumed = false;
        }
    }

    private void stop() {
        onStopView();
    }


    /**
     * Counts a fragment with no activity as finishing, so startFragment does nothing once the
     * fragment is detached.
     */
    public boolean isFinishing() {
        return (getActivity() == null || getActivity().isFinishing());
    }

    public void pressBack() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    public void startFragment(FragmentInfo fragmentInfo) {
        if (!isFinishing()) {
            ((MusicBaseActivity) getActivity()).startFragment(fragmentInfo);
        }
    }

    protected final FragmentLayout getRootView() {
        return mView;
    }

    protected void setFullActivity(boolean fullActivity) {
        mIsFullActivity = fullActivity;
        if (mView != null)
            mView.setFullActivity(mIsFullActivity);
    }

    public boolean isFullActivity() {
        return mIsFullActivity;
    }

    protected void setHomePage(boolean homePage) {
        mHomePage = homePage;
        if (mView != null)
            mView.setHomePage(mHomePage);
    }

    public boolean isHomePage() {
        return mHomePage;
    }

    public void setThemeRes(int fragmentRes) {
        mFragmentRes = fragmentRes;
    }

    /**
     * Built once and cached. It throws if there is no activity yet, and it is the bare activity
     * when mFragmentRes is 0.
     */
    public Context getThemedContext() {
        if (mThemeContext == null) {
            if (getActivity() == null) {
                throw new IllegalStateException("mActivity is null");
            }
            mThemeContext = getActivity();
            if (mFragmentRes != 0) {
                mThemeContext = new ContextThemeWrapper(mThemeContext, mFragmentRes);
            }
        }
        return mThemeContext;
    }

    @Override
    public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {
        // The fragment's own AnimationDef is tried first. The default animator is used only when
        // nextAnim is negative.
        Animator ab = null;
        if (mAnimationDef != null) {
            ab = mAnimationDef.getAnimtor(getActivity(), nextAnim, getView());
        }

        if (ab == null && nextAnim < 0) {
            ab = AnimationDef.getDefaultAnimator(getActivity(), nextAnim, getView());
        }

        // Exit animators are stored so MusicFragmentManager.popBackStack can cancel one that is
        // still running on the fragment it shows again.
        final int state = getAnimatorState(enter);
        if (!enter) {
            mExitAnimator = ab;
        }

        // With no animator, start and finish are reported at once so DESTROY recycling still
        // happens. onAnimatorStart is skipped, so mDestroyAnimatorRunning stays false.
        if (ab == null) {
            notifyAnimatorStarted(state);
            notifyAnimatorFinished(state);
            onAnimatorFinish(state);
        } else {
            ab.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    notifyAnimatorStarted(state);
                    onAnimatorStart(state);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Also clears mExitAnimator, so getExitAnimator returns null once the
                    // animation ends or is cancelled.
                    notifyAnimatorFinished(state);
                    onAnimatorFinish(state);
                    animation.removeListener(this);
                    mExitAnimator = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // cancel() always goes on to onAnimationEnd, which reports finish, drops this
                    // listener and clears mExitAnimator; removing the listener here would skip it.
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }

        return ab;
    }

    @Override
    public Animator getExitAnimator() {
        return mExitAnimator;
    }

    // called when an enter/exit animator of this fragment starts.
    protected void onAnimatorStart(int state) {
        // Marking the destroy animator as running makes the detach listener leave recycling to
        // onAnimatorFinish.
        if (state == ANIMATOR_STATE_DESTROY) {
            mDestroyAnimatorRunning = true;
            if (!mOnDestroyViewCalled) {
                MusicLog.e(TAG, "onAnimatorFinish  onDestroyView is not called");
            }
        }
    }

    /**
     * On DESTROY, recycles the pending root only if onDestroyView ran, a root is pending and it is
     * already detached. Otherwise the detach listener handles it.
     */
    protected void onAnimatorFinish(int state) {
        if (state == ANIMATOR_STATE_DESTROY) {
            mDestroyAnimatorRunning = false;

            if (!mOnDestroyViewCalled) {
                MusicLog.e(TAG, "onAnimatorFinish  onDestroyView is not called");
                return;
            }

            if (mDestroyedRoot == null) {
                MusicLog.e(TAG, "onAnimationFinish  the destroy animator finish, but the last view is null");
                return;
            }

            if (mDestroyedRoot.isAttachedToWindow()) {
                // the view is still attached, it will be recycled once it is detached
                MusicLog.i(TAG, "onAnimationFinish  the last view is still attach, delay destroy");
                return;
            }

            MusicLog.e(TAG, "onAnimationFinish  destroy the last view");
            internalDestroyView();
        }
    }

    private int getAnimatorState(boolean enter) {
        if (enter) {
            return ANIMATOR_STATE_RESUME;
        } else {
            return mOnDestroyViewCalled ? ANIMATOR_STATE_DESTROY : ANIMATOR_STATE_PAUSE;
        }
    }

    protected Uri getUri() {
        return mUri;
    }

    /**
     * Created lazily on the main looper, so posted runnables run on the UI thread.
     */
    protected Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        return mHandler;
    }

    /**
     * Queries only the "_data" column and returns the first row's value. It returns null for a
     * null or empty cursor, and the cursor is closed in finally even when getColumnIndexOrThrow
     * throws.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = "_data";
        String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(columnIndex);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Subclasses may return another layout, but it must inflate to a FragmentLayout with the ids
     * used in onCreateRootView.
     */
    protected int getRootLayoutRes() {
        return R.layout.fragment_layout_with_actionbar;
    }

    private View.OnAttachStateChangeListener mOnAttachStateChangeListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {

        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            MusicBaseFragment.this.onViewDetachedFromWindow(v);
        }
    };

    /**
     * After onDestroyView, a detach recycles the pending root unless a destroy animator is still
     * running, in which case onAnimatorFinish recycles it when the animator ends.
     */
    protected void onViewDetachedFromWindow(View view) {
        if (mOnDestroyViewCalled) {
            if (mDestroyedRoot == null) {
                MusicLog.i(TAG, "onViewDetachFromWindow  the last vew has been destroyed");
            } else if (mDestroyAnimatorRunning) {
                MusicLog.i(TAG, "onViewDetachFromWindow  onDestoryView has been called," +
                        " but the animation is running, delay destroy");
            } else {
                MusicLog.i(TAG, "onViewDetachFromWindow  onDestroyView has been called," +
                        " destroy the last view");
                internalDestroyView();
            }
        }
    }

    protected boolean isWhiteStatusBar() {
        return false;
    }

    /**
     * mView is null after onDestroyView, so animator events arriving then are dropped.
     */
    protected void notifyAnimatorStarted(int state) {
        if (mView != null) {
            mView.onFragmentAnimatorStarted(state);
        }
    }

    protected void notifyAnimatorFinished(int state) {
        if (mView != null) {
            mView.onFragmentAnimatorFinished(state);
        }
    }

    /**
     * The page name comes from the Uri authority. It is null with no Uri or with the "display"
     * authority, which turns off page timing in onResumeView/onPauseView.
     */
    protected String getStatName() {
        Uri uri = getUri();
        String result = null;
        if (uri != null && !"display".equals(uri.getAuthority())) {
            result = TrackEventHelper.getPageName(uri.getAuthority());
        }
        return result;
    }

    protected abstract View onObtainView(LayoutInflater inflater, ViewGroup container,
                                         Bundle savedInstanceState);

    /**
     * Delay in milliseconds before a fragment created hidden runs its delayed layout.
     */
    public final int DELAY_LAYOUT = 300;
    public final Runnable mDelayLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Skipped when the fragment was shown again or its view was destroyed in the meantime.
            if (isHidden() && !mOnDestroyViewCalled) {
                mView.onDelayLayout();
            }
        }
    };
}
