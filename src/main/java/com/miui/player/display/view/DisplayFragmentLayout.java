/*
 * Hosts one IDisplay as a fragment's content, kept inside a LinearLayout wrapper so the display
 * can be torn down and rebuilt. createView builds the first display. detachContent saves its state
 * into mBundle, recycles it and removes it. attachContent, also called from onResume when the
 * wrapper is empty, inflates a fresh display and binds it with that saved bundle. Lifecycle
 * callbacks are forwarded to the current display. Layout requests are held back while a fragment
 * animator runs and replayed once it finishes or onDelayLayout is called.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.miui.player.app.MusicApplication;
import com.miui.player.component.DisplayFragment;
import com.miui.player.component.IBackKeyConsumer;
import com.miui.player.component.MusicBaseActivity;
import com.miui.player.display.handler.EventBus;
import com.miui.player.display.loader.LoaderManager;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.util.ViewInjector;
import com.miui.player.view.core.AlbumObservable;
import com.miui.player.view.core.FragmentLayout;
import com.miui.player.view.core.ServiceObservable;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrace;

public class DisplayFragmentLayout extends FragmentLayout implements IBackKeyConsumer {
    /**
     * Must be set before createView or attachContent, since inflateDisplay reads its uiType.
     */
    private DisplayItem mItem;
    /**
     * State written by saveDisplayState and consumed once by the next attachContent.
     */
    private Bundle mBundle;
    public static final String TAG = "DisplayFragmentLayout";
    /**
     * Starts true, so layout requests before the first animator callback are deferred until
     * onFragmentAnimatorFinished or onDelayLayout.
     */
    private boolean mAnimatorPlaying = true;
    /**
     * Records that a layout was requested while deferred.
     */
    private boolean mLayoutWhenAnimatorPlaying = false;
    /**
     * Created lazily and reused by every inflation until onRecycle destroys it.
     */
    private LoaderManager mLoaderManager;
    /**
     * Created in createView; detachContent, attachContent, onResume and getDisplayView all read it
     * without a null check, so createView must run first.
     */
    private LinearLayout mWrapper;
    private DisplayFragment.IContentStateListener mContentStateListener;

    public DisplayFragmentLayout(Context context) {
        this(context, null);
    }

    public DisplayFragmentLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DisplayFragmentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDisplayItem(DisplayItem item) {
        mItem = item;
    }

    @Override
    protected void onSetDisplayContext() {
        // Empty on purpose: the display gets its context in inflateDisplay, not from this layout's
        // context.
        return;
    }

    // View hierarchy state is intentionally not saved or restored.
    @Override
    public final void saveHierarchyState(SparseArray<Parcelable> container) {
    }

    @Override
    public final void restoreHierarchyState(SparseArray<Parcelable> container) {
    }

    @Override
    public void detachContent() {
        // Acts only when a display is present. State is saved before recycle so the bundle
        // reflects the live display.
        if (mWrapper.getChildCount() == 1) {
            if (getDisplayView() != null) {
                saveDisplayState();
                getDisplayView().recycle();
                mWrapper.removeViewAt(0);
            }
            if (mContentStateListener != null) {
                mContentStateListener.onContentDetached();
            }
        }
    }

    @Override
    public void attachContent() {
        // Only rebuilds when the wrapper is empty; without an activity or fragment it returns and
        // stays empty.
        if (mWrapper.getChildCount() == 0) {
            FragmentActivity activity = getActivity();
            Fragment fragment = getFragment();
            if (activity == null || fragment == null) {
                return;
            }
            View view = inflateDisplay(activity, fragment, LayoutInflater.from(getContext()), mBundle);
            // Cleared so the saved state is applied to one inflation only.
            mBundle = null;
            mWrapper.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            // Resumes the new display only if this layout is resumed, matching what onResume would
            // have done.
            if (isResumed()) {
                ((IDisplay) view).resume();
            }
            if (mContentStateListener != null) {
                mContentStateListener.onContentAttached((IDisplay) view);
            }
        }
    }

    /**
     * Builds the wrapper around the first display and returns the wrapper as the fragment's view;
     * extra is the initial bind bundle.
     */
    public View createView(FragmentActivity activity, Fragment fragment, LayoutInflater inflater, Bundle extra) {
        View view = inflateDisplay(activity, fragment, inflater, extra);

        mWrapper = new LinearLayout(getContext());
        mWrapper.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return mWrapper;
    }

    private View inflateDisplay(FragmentActivity activity, Fragment fragment, LayoutInflater inflater, Bundle extra) {
        MusicTrace.beginTrace(TAG, "inflateDisplay");
        AlbumObservable albumObservable;
        ServiceObservable serviceObservable;
        // Other activities get null observables, which the display context then carries as null.
        if (activity instanceof MusicBaseActivity) {
            MusicBaseActivity mainActivity = (MusicBaseActivity) activity;
            serviceObservable = mainActivity.getServiceObservable();
            albumObservable = mainActivity.getAlbumObservable();
        } else {
            MusicLog.e(TAG, "inflateDisplay  the activity is not MusicBaseActivity");
            serviceObservable = null;
            albumObservable = null;
        }

        // Each inflation gets a fresh EventBus and view pool, no image loader, and the shared
        // loader manager. The null loader means an IImageLoaderRoot in the tree supplies one
        // through DisplayFactory.
        DisplayContext displayContext = new DisplayContext(activity,
                fragment,
                new EventBus(activity),
                null,
                new DisplayRecyclerView.DisplayRecycledViewPool(),
                getDisplayLoaderManager(),
                serviceObservable,
                albumObservable);
        MusicTrace.beginTrace(TAG, "inflateDisplay create view");
        // Passing this as container only provides layout params; the view is added to mWrapper by
        // the caller.
        View view = DisplayFactory.create(inflater, this, mItem.uiType.getTypeId(), displayContext);
        MusicTrace.endTrace();
        MusicTrace.beginTrace(TAG, "inflateDisplay bindItem");
        ((IDisplay) view).bindItem(mItem, 0, extra);
        MusicTrace.endTrace();
        // Closes the outer inflateDisplay trace opened at the top.
        MusicTrace.endTrace();
        return view;
    }

    @Override
    protected void onResume() {
        MusicTrace.beginTrace(TAG, "onResume");
        // Rebuilds content removed by an earlier detachContent before resuming it.
        if (mWrapper.getChildCount() == 0) {
            MusicLog.i(TAG, "onResume attachContent");
            attachContent();
        }
        IDisplay display = getDisplayView();
        if (display != null) {
            display.resume();
        }
        MusicTrace.endTrace();
    }

    public LoaderManager getDisplayLoaderManager() {
        if (null == mLoaderManager) {
            mLoaderManager = new LoaderManager();
        }
        return mLoaderManager;
    }

    @Override
    protected void onPause() {
        MusicTrace.beginTrace(TAG, "onPause");
        IDisplay display = getDisplayView();
        if (display != null) {
            display.pause();
        }
        MusicTrace.endTrace();
    }

    @Override
    protected void onStop() {
        MusicTrace.beginTrace(TAG, "onStop");
        IDisplay display = getDisplayView();
        if (display != null) {
            display.stop();
        }
        MusicTrace.endTrace();
    }

    /**
     * The loader manager is destroyed and nulled so a later inflation gets a new one.
     */
    @Override
    protected void onRecycle() {
        IDisplay display = getDisplayView();
        if (display != null) {
            display.recycle();
        }
        if (null != mLoaderManager) {
            mLoaderManager.destroy();
            mLoaderManager = null;
        }
    }

    public IDisplay getDisplayView() {
        // Null when the wrapper is empty; the cast fails if the child is not an IDisplay.
        return ((IDisplay) mWrapper.getChildAt(0));
    }

    @Override
    public void onFragmentAnimatorFinished(int enter) {
        MusicLog.i(TAG, "onFragmentAnimatorFinished state:" + enter + " " + this);
        super.onFragmentAnimatorFinished(enter);
        mAnimatorPlaying = false;
        // Only an enter value of 1 replays a held layout. On other values the flag stays set, but
        // later requests pass straight through because mAnimatorPlaying is now false.
        if (enter == 1 && mLayoutWhenAnimatorPlaying) {
            mLayoutWhenAnimatorPlaying = false;
            MusicLog.i(TAG, "onFragmentAnimatorFinished " + this + "  requestLayout");
            this.requestLayout();
        }

    }

    @Override
    public void onFragmentAnimatorStarted(int enter) {
        MusicLog.i(TAG, "onFragmentAnimatorStarted state:" + enter + " " + this);
        mAnimatorPlaying = true;
        super.onFragmentAnimatorStarted(enter);
    }

    @Override
    public void onDelayLayout() {
        super.onDelayLayout();
        MusicLog.d(TAG, "onDelayLayout:" + this);
        // Ends the deferral even if no animator callback arrives, then replays any held request.
        mAnimatorPlaying = false;
        if (mLayoutWhenAnimatorPlaying) {
            mLayoutWhenAnimatorPlaying = false;
            MusicLog.i(TAG, "onDelayLayout " + this + "  requestLayout");
            this.requestLayout();
        }

    }

    @Override
    public void requestLayout() {
        // Example: while an enter animation runs, three requestLayout calls set only the flag; one
        // real requestLayout follows when the animation finishes.
        if (mAnimatorPlaying) {
            MusicLog.i(TAG, "requestLayout  just return");
            mLayoutWhenAnimatorPlaying = true;
        } else {
            MusicLog.i(TAG, "requestLayout  super.requestLayout");
            super.requestLayout();
        }
    }

    @Override
    public boolean handleBackKey() {
        IDisplay display = getDisplayView();
        if (null != display) {
            // The back key counts as handled only if some handler on the display's event bus
            // consumed the dispatched event.
            if (display.getDisplayContext().getEventBus().dispatchDispatchedEvent("dispatched_event_back")) {
                return true;
            }
        }
        return false;
    }

    public Bundle saveDisplayState() {
        // Reset first, so a missing display yields null and the next attach binds with no saved
        // state.
        mBundle = null;
        IDisplay display = getDisplayView();
        if (null == display) {
            MusicLog.e(TAG, "saveDisplayState  display view should not be null");
        } else {
            mBundle = new Bundle();
            display.saveDisplayState(mBundle);
        }
        return mBundle;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        MusicTrace.beginTrace(TAG, "onMeasure");
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        MusicTrace.endTrace();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        MusicTrace.beginTrace(TAG, "onLayout");
        super.onLayout(changed, l, t, r, b);
        MusicTrace.endTrace();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Hands the detached view to the application's ref watcher.
        MusicApplication.getRefWatcher().watch(this);
    }

    public void setContentStateListener(DisplayFragment.IContentStateListener contentStateListener) {
        this.mContentStateListener = contentStateListener;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Binds injected views after the XML children exist.
        ViewInjector.bind(this, this);
    }

}
