package com.miui.player.view.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.miui.player.content.cache.FileStatusCache;
import com.xiaomi.music.hybrid.HybridView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Container of hybrid web views. It holds what the web pages registered to hear about
 * ({@link HybridObservable}s): they are active while the container is not paused, and go away
 * when their page unregisters them, when their web view is recycled, or with the container.
 */
public class HybridFragmentLayout extends FrameLayout {
    private final List<HybridObservable> mObservables = new ArrayList<HybridObservable>();
    private boolean mPaused;

    public HybridFragmentLayout(Context context) {
        this(context, null);
    }

    public HybridFragmentLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HybridFragmentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The nearest HybridFragmentLayout above the view, or null.
     */
    public static HybridFragmentLayout findFragmentLayout(View view) {
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            if (parent instanceof HybridFragmentLayout) {
                return (HybridFragmentLayout) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * The nearest pager above the view, or null.
     */
    public static ViewPager findViewPager(View view) {
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            if (parent instanceof ViewPager) {
                return (ViewPager) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    public void onResume() {
        if (!mPaused) {
            return;
        }
        mPaused = false;
        for (HybridObservable observable : mObservables) {
            observable.register(getContext());
        }
    }

    public void onPause() {
        mPaused = true;
        for (HybridObservable observable : mObservables) {
            observable.unregister(getContext());
        }
    }

    /**
     * The container goes away: every registration ends.
     */
    public void onRecycleView() {
        for (HybridObservable observable : mObservables) {
            if (!mPaused) {
                observable.unregister(getContext());
            }
        }
        mObservables.clear();
    }

    /**
     * The web view goes away: its registrations end.
     */
    public void recycleHybridView(HybridView view) {
        Iterator<HybridObservable> it = mObservables.iterator();
        while (it.hasNext()) {
            HybridObservable observable = it.next();
            if (observable.mView == view) {
                if (!mPaused) {
                    observable.unregister(getContext());
                }
                it.remove();
            }
        }
    }

    public void addBroadcastObserver(String key, View view, final IntentFilter filter, final BroadcastReceiver receiver) {
        add(new HybridObservable(key, view) {
            @Override
            void register(Context context) {
                context.registerReceiver(receiver, filter);
            }

            @Override
            void unregister(Context context) {
                context.unregisterReceiver(receiver);
            }
        });
    }

    public void addDownloadProgressObserver(String key, View view, final FileStatusCache.FileStatesObserver observer) {
        add(new HybridObservable(key, view) {
            @Override
            void register(Context context) {
                FileStatusCache.instance().addObserver(observer);
            }

            @Override
            void unregister(Context context) {
                FileStatusCache.instance().removeObserver(observer);
            }
        });
    }

    /**
     * A registration under a key the web view already used replaces the old one.
     */
    private void add(HybridObservable observable) {
        removeObserver(observable.mKey, observable.mView);
        mObservables.add(observable);
        if (!mPaused) {
            observable.register(getContext());
        }
    }

    /**
     * Ends the web view's registration under the key; returns the key, or null when there was
     * none.
     */
    public String removeObserver(String key, View view) {
        Iterator<HybridObservable> it = mObservables.iterator();
        while (it.hasNext()) {
            HybridObservable observable = it.next();
            if (observable.mView == view && observable.mKey.equals(key)) {
                if (!mPaused) {
                    observable.unregister(getContext());
                }
                it.remove();
                return key;
            }
        }
        return null;
    }
}
