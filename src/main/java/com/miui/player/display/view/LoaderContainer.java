/*
 * A frame-layout card that binds a display item to a loader and shows one of a loading, list,
 * empty or error child, depending on what the loader reports. onBindItem reads the item's UI
 * parameters, obtains and starts a loader, and asks for the loading state. Loader callbacks feed
 * updateData and updateLoaderState, which build children lazily and route every state change
 * through changeState. changeState uses a main-looper Handler to delay the loading view and to
 * keep it up for a minimum time, then applies mState and refreshes child visibility. List scroll
 * state is saved in its own Bundle, an optional filter overlay fades in and out over the list, and
 * a page can be reloaded on resume after a long time in the background.
 */
package com.miui.player.display.view;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.airbnb.lottie.LottieAnimationView;
import com.alibaba.fastjson.JSONObject;
import com.miui.player.R;
import com.miui.player.display.handler.EventBus;
import com.miui.player.display.loader.Loader;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.display.model.UIType;
import com.miui.player.display.view.cell.EmptyView;
import com.miui.player.util.QualityMonitor;
import com.miui.player.util.UIHelper;
import com.miui.player.view.core.IScrollToHeader;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrace;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.RemoteConfigHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Scrolling to the header is passed on to the list child, which exists only after the loader has
 * delivered non-empty data.
 */
public class LoaderContainer extends BaseFrameLayoutCard implements IImageLoaderRoot, IScrollToHeader {
    private static final String TAG = "LoaderContainer";

    private static final String KEY_SELF = "self";
    private static final String KEY_LIST = "list";

    /**
     * mState starts at STATE_INIT, and refreshUIVisiable shows exactly one child for each state
     * other than STATE_INIT, which shows none.
     */
    protected static final int STATE_INIT = -1;
    protected static final int STATE_LOADING = 0;
    protected static final int STATE_NORMAL = 1;
    protected static final int STATE_EMPTY = 2;
    protected static final int STATE_ERROR = 3;

    /**
     * These identifiers are passed to setupChild, whose base version ignores them and just adds
     * the view, so subclasses can place children by kind.
     */
    protected static final int CHILD_LIST = 1;
    protected static final int CHILD_FILTER = 2;
    protected static final int CHILD_ERROR = 3;
    protected static final int CHILD_EMPTY = 4;
    protected static final int CHILD_LOADING = 5;

    /**
     * Delay before the loading view appears after the first load request, so a load that finishes
     * within 400 ms never shows it; a retry from the error state uses no delay.
     */
    private static long SHOW_DELAY = 400;
    private static long FILTER_VIEW_ANIMATION_DURATION = 250;

    private static final int MSG_SHOW_LOADING_VIEW = 0;
    private static final int MSG_HIDE_LOADING_VIEW = 1;

    private static final String EVENT_SHOW_FILTER = "show_filter";
    private static final String EVENT_HIDE_FILTER = "hide_filter";

    /**
     * Once the loading view is shown, it stays for at least this long, measured from
     * mTimeLoadingStart.
     */
    private static final long SHOW_LOADING_MIN_INTERVAL = 1000;

    private EmptyView mEmptyView;
    private ViewGroup mErrorView;
    private ViewGroup mLoadingView;
    private LottieAnimationView mLoadingGif;
    private FilterView mFilterView;
    private int mState = STATE_INIT;
    private GestureDetector mGestureDetector;
    /**
     * List state restored before the list exists is held here, applied once in updateData when the
     * list is created, then cleared.
     */
    private Bundle mListData;
    private LoaderRecyclerView mRecyclerView;
    private Loader<DisplayItem> mLoader;
    private Loader.LoaderCallbacks<DisplayItem> mOutLoaderListener;
    /**
     * URL passed to changeUrl while paused; onResume uses it in place of a refresh URL and clears
     * it.
     */
    private String mPendingUrl;
    /**
     * State that the next handler message applies, so a state change can wait for the loading view
     * to show or hide.
     */
    private int mPendingState = STATE_NORMAL;
    /**
     * Set when the show message runs; hideLoadingView subtracts it from the current time to work
     * out the remaining minimum display time.
     */
    private long mTimeLoadingStart = 0;
    /**
     * Set in onBindItem when the parent item's type is the T-shape root; it makes the loading view
     * swallow clicks.
     */
    private boolean mInTShape = false;
    /**
     * Scroll listeners added before the list exists are buffered here and moved onto the list when
     * it is created.
     */
    private List<RecyclerView.OnScrollListener> mScrollListeners;
    private String mClientSideEmptyViewImageUrl = null;
    private boolean mHideSoftKeyboardWhenScroll = false;
    private boolean mDisableRecyclerViewAnimation = false;
    private int mLoadingViewPaddingTop = 0;
    //上次进入后台的时间
    private long mBackgroundTime = 0;
    //是否支持页面检查更新
    private boolean mNeedRefresh = false;
    //是否支持视野内的item上报曝光事件的位置
    private boolean mExposureItemPosition = false;
    //默认距离上次进入后台超过4小时，需要刷新
    private long mNeedRefreshDurtime = 4 * 60 * 60 * 1000;
    /**
     * Both messages end by applying mPendingState and refreshing visibility, so the loading view's
     * appearance and removal take effect only when a queued message runs.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_LOADING_VIEW:
                    // The loading view is inflated once, on its first show, and then reused.
                    if (mLoadingView == null) {
                        mLoadingView = (ViewGroup) LayoutInflater.from(getContext())
                                .inflate(R.layout.loadercontainer_loadingview, LoaderContainer.this, false);
                        if (mInTShape) {
                            mLoadingView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // consume clicks so they don't reach the views below
                                }
                            });
                        }

                        // The loading view only takes the configured top padding when that padding
                        // is non-zero.
                        setLoadingViewPaddingTop(mLoadingView);

                        mLoadingGif = (LottieAnimationView) mLoadingView.findViewById(R.id.loading_icon);
                        setupChild(CHILD_LOADING, mLoadingView);
                    }
                    // Records when the loading view became visible; this is the start of the
                    // minimum display interval.
                    mTimeLoadingStart = System.currentTimeMillis();
                    setState(mPendingState);
                    break;
                // Applies whatever state waited behind the loading view and stops the animation so
                // it does not run while hidden.
                case MSG_HIDE_LOADING_VIEW:
                    setState(mPendingState);
                    if (mLoadingGif != null) {
                        mLoadingGif.cancelAnimation();
                    }
                    break;
            }

            refreshUIVisiable();
        }
    };
    /**
     * Internal loader callbacks: each one updates this card first and then forwards the same call
     * to the optional outer listener.
     */
    private final Loader.LoaderCallbacks<DisplayItem> mLoaderListener = new Loader.LoaderCallbacks<DisplayItem>() {
        @Override
        public void onLoadData(Loader<DisplayItem> loader, DisplayItem data, int index, int count) {
            // The loaded item is re-parented to this card's item before the list or empty view
            // binds it.
            data.parent = mDisplayHelper.getDisplayItem();
            updateData(data, index, count);
            if (mOutLoaderListener != null) {
                mOutLoaderListener.onLoadData(loader, data, index, count);
            }
        }

        @Override
        public void onLoadStateChanged(Loader<DisplayItem> loader) {
            MusicLog.i(TAG, "mLoader.onLoadStateChagned " + loader.getState());
            updateLoaderState(loader.getState());
            if (mOutLoaderListener != null) {
                mOutLoaderListener.onLoadStateChanged(loader);
            }
        }
    };
    /**
     * Back-event handler that is registered only between onResume and onPause.
     */
    private EventBus.DispatchedEventHandler mDispatchedEventHandlers = new EventBus.DispatchedEventHandler() {

        @Override
        public boolean handle(String name, Object params) {
            if ("dispatched_event_back".equals(name) && mFilterView != null) {
                // A running fade is cancelled first, so a filter that is still fading in counts as
                // visible and is hidden, and one that is fading out stays hidden.
                mFilterView.animate().cancel();
                if (mFilterView.getVisibility() == View.VISIBLE) {
                    hideFilterView();
                    // Returning true consumes the back event only when the filter was visible.
                    return true;
                }
            }

            return false;
        }
    };

    public LoaderContainer(Context context) {
        this(context, null);
    }

    public LoaderContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoaderContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only this view's own state is frozen, not its children's; the list's state travels inside
     * the Bundle from onSaveInstanceState.
     */
    @Override // From View
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    @Override // From View
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    /**
     * Returns a Bundle with the superclass state under KEY_SELF and the list's hierarchy state
     * under KEY_LIST.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        Bundle b = new Bundle();
        b.putParcelable(KEY_SELF, superState);

        if (mRecyclerView != null && mLoader != null) {
            SparseArray<Parcelable> container = new SparseArray<Parcelable>();
            // Saving is normally off for the list, so it is turned on only around this explicit
            // save.
            mRecyclerView.setSaveEnabled(true);
            mRecyclerView.saveHierarchyState(container);
            mRecyclerView.setSaveEnabled(false);
            Bundle list = new Bundle();
            // Bundle keys must be strings, so each view id key becomes its decimal text; restore
            // parses it back with Integer.parseInt.
            for (int i = 0, count = container.size(); i < count; i++) {
                list.putParcelable(String.valueOf(container.keyAt(i)), container.valueAt(i));
            }

            b.putParcelable(KEY_LIST, list);
        } else {
            // With no live list, state that was restored but never applied is saved again, so it
            // survives another save and restore cycle.
            b.putParcelable(KEY_LIST, mListData);
        }

        return b;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcel) {
        // The parcel is assumed to be the Bundle built by onSaveInstanceState; the class loader is
        // needed to unparcel the nested view states.
        Bundle b = (Bundle) parcel;
        b.setClassLoader(this.getClass().getClassLoader());
        super.onRestoreInstanceState(b.getParcelable(KEY_SELF));

        Bundle list = b.getParcelable(KEY_LIST);
        // The list state is applied now if the list exists; otherwise it is stashed in mListData
        // for updateData.
        if (list != null) {
            if (mRecyclerView != null) {
                SparseArray<Parcelable> container = new SparseArray<Parcelable>();
                for (String key : list.keySet()) {
                    container.put(Integer.parseInt(key), list.getParcelable(key));
                }
                mRecyclerView.setSaveEnabled(true);
                mRecyclerView.restoreHierarchyState(container);

                mRecyclerView.setSaveEnabled(false);

                mListData = null;
            } else {
                mListData = list;
            }
        }
    }

    @Override
    public void onBindItem(DisplayItem item, int index, Bundle data) {
        MusicTrace.beginTrace(TAG, "onBindItem");
        if (item.parent != null && "root_tshape".equals(item.parent.uiType.type)) {
            mInTShape = true;
        }

        mNeedRefresh = item.uiType.getParamInt("clientside_need_refresh") == 1;
        mExposureItemPosition = item.uiType.getParamInt("exposure_item_position") == 1;
        // The remote value is in minutes and replaces the four-hour default; for example, 240
        // becomes 60 * 1000 * 240 = 14,400,000 ms.
        mNeedRefreshDurtime = 60 * 1000 * RemoteConfigHelper.getLong("key_need_refresh_interval_in_minutes");

        mClientSideEmptyViewImageUrl = item.uiType.getParamString("clientside_empty_view_image_url");
        mHideSoftKeyboardWhenScroll =
                item.uiType.getParamInt("clientside_hide_softkeyboard_when_scroll") == 1;
        // The detector is created once; its callback checks the flag again, so a later bind with
        // the flag off stops hiding the keyboard.
        if (mHideSoftKeyboardWhenScroll && mGestureDetector == null) {
            mGestureDetector = new GestureDetector(getContext(),
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                                float distanceY) {
                            if (mHideSoftKeyboardWhenScroll) {
                                UIHelper.hideSoftKeyBoard(getContext(), LoaderContainer.this);
                            }
                            return true;
                        }
                    });
        }

        mLoadingViewPaddingTop = item.uiType.getClientSideLoadViewPaddingTop();

        mDisableRecyclerViewAnimation = item.uiType.getParamInt("disable_recyclerview_animation") == 1;

        super.onBindItem(item, index, data);


        // The previous loader is stopped and detached so its callbacks can no longer reach this
        // card.
        if (mLoader != null) {
            mLoader.stop();
            mLoader.removeListener(mLoaderListener);
            mLoader = null;
        }

        if (item != null) {
            // The loader is obtained by the item's reference and next_url, and the auto-load flag
            // is passed through to the manager.
            boolean autoLoad = item.uiType.getParamInt("clientside_load_auto") == 1;
            mLoader = getDisplayContext().getLoaderManager()
                    .obtain(DisplayItemUtils.ref(item), item.next_url, autoLoad);
            mLoader.addListener(mLoaderListener);
            mLoader.start();
            // From STATE_INIT this schedules the loading view after SHOW_DELAY instead of showing
            // it at once.
            changeState(STATE_LOADING);

            // Quality monitoring starts here and is cleared in onPause.
            if (mLoader instanceof QualityMonitor.MonitorListener) {
                QualityMonitor.MonitorListener listener = (QualityMonitor.MonitorListener) mLoader;
                listener.monitorStart();
            }
        }
        MusicTrace.endTrace();
    }

    /**
     * Builds the list on the first load that has children, or that is marked
     * still_show_when_empty; otherwise builds the empty view. Either child is created GONE and
     * revealed only through changeState.
     */
    private void updateData(DisplayItem dataItem, int index, int count) {
        boolean hasData = dataItem.children != null && dataItem.children.size() != 0;
        if (hasData || dataItem.still_show_when_empty) {
            if (mRecyclerView == null) {
                mRecyclerView = (LoaderRecyclerView) DisplayFactory.create(
                        LayoutInflater.from(getContext()), LoaderContainer.this, dataItem.uiType.getTypeId(),
                        getDisplayContext());

                if (mDisableRecyclerViewAnimation) {
                    mRecyclerView.setItemAnimator(null);
                }
                // 列表沿用本容器的paddingtop和paddingbottom
                UIType parentUIType = getDisplayItem().uiType;
                int clientsidePaddingTop = parentUIType.getClientSidePaddingTop();
                int clientsidePaddingBottom = parentUIType.getClientSidePaddingBottom();
                dataItem.uiType.setClientSidePaddingTop(clientsidePaddingTop);
                dataItem.uiType.setClientSidePaddingBottom(clientsidePaddingBottom);
                mRecyclerView.setSaveEnabled(false);

                exposureItemPositionIfNeed(dataItem, index, count);
                mRecyclerView.bindItem(dataItem, 0, null);
                mRecyclerView.setLoader(mLoader);
                setupChild(CHILD_LIST, mRecyclerView);
                // Each buffered listener is attached and removed from the buffer, so none is
                // attached twice.
                if (mScrollListeners != null) {
                    Iterator<RecyclerView.OnScrollListener> i = mScrollListeners.iterator();
                    while (i.hasNext()) {
                        RecyclerView.OnScrollListener listener = i.next();
                        mRecyclerView.addOnScrollListener(listener);
                        i.remove();
                    }
                }

                // The stashed list state is applied only to a newly created list, then cleared.
                if (mListData != null) {
                    mRecyclerView.setSaveEnabled(true);
                    SparseArray<Parcelable> container = new SparseArray<Parcelable>();
                    for (String key : mListData.keySet()) {
                        container.put(Integer.parseInt(key), mListData.getParcelable(key));
                    }
                    mRecyclerView.restoreHierarchyState(container);
                    mRecyclerView.setSaveEnabled(false);
                    mListData = null;
                }
                mRecyclerView.setVisibility(GONE);
            }

            // The list can be created after onResume has run, so it is resumed here to match the
            // container.
            if (isResumed()) {
                mRecyclerView.resume();
            }

            changeState(STATE_NORMAL);
        } else {
            // The empty view is built once; an item with no UI type, or one whose type id is -1,
            // falls back to the "emptyview" type.
            if (mEmptyView == null) {
                if (dataItem.uiType == null) {
                    dataItem.uiType = new UIType("emptyview");
                }
                int type = dataItem.uiType.getTypeId();
                if (type == -1) {
                    dataItem.uiType.type = "emptyview";
                    type = UIType.getTypeId("emptyview");
                }

                // The image URL from the bound item's parameters is copied onto the empty item so
                // the empty view can show it.
                if (mClientSideEmptyViewImageUrl != null) {
                    dataItem.uiType.setParamString("clientside_empty_view_image_url", mClientSideEmptyViewImageUrl);
                }

                mEmptyView = (EmptyView) DisplayFactory.create(LayoutInflater.from(getContext()),
                        LoaderContainer.this, type, getDisplayContext());
                mEmptyView.bindItem(dataItem, 0, null);
                setupChild(CHILD_EMPTY, mEmptyView);
                mEmptyView.setVisibility(GONE);
            }
            changeState(STATE_EMPTY);
        }

        // Once a list exists, every load, including an empty one, is also forwarded to it.
        if (mRecyclerView != null) {
            exposureItemPositionIfNeed(dataItem, index, count);
            mRecyclerView.updateData(dataItem, index, count);
        }
    }

    //刷新时，如果needExposureItemPosition为1，上报曝光。
    private void exposureItemPositionIfNeed(DisplayItem dataItem, int index, int count) {

        if (mExposureItemPosition) {
            int pos;
            DisplayItem child;
            JSONObject bucket;
            for (int i = 0; i < count; i++) {
                pos = index + i;
                child = dataItem.children.get(pos);
                if (child.stat_info == null) {
                    bucket = new JSONObject();
                    bucket.put("position", "_" + pos);
                    DisplayItemUtils.subscriptionExposureStatEvent(child, "exposure_bucket_v1", MusicTrackEvent.TO_FIREBASE, bucket);
                }
            }
        }

    }

    /**
     * Loader state 3 shows the error view only while no list exists; a list, once created,
     * receives every loader state.
     */
    private void updateLoaderState(int state) {
        // 只处理第一次
        if (state == 3 && (mRecyclerView == null)) {
            if (mErrorView == null) {
                mErrorView = (ViewGroup) LayoutInflater.from(getContext())
                        .inflate(R.layout.loadercontainer_errorview, LoaderContainer.this, false);
                setLoadingViewPaddingTop(mErrorView);
                mErrorView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mLoader.reset();
                        mLoader.start();
                        changeState(STATE_LOADING);
                    }
                });
                setupChild(CHILD_ERROR, mErrorView);
                mErrorView.setVisibility(GONE);
            }

            changeState(STATE_ERROR);
        }

        if (mRecyclerView != null) {
            mRecyclerView.updateLoaderState(state);
        }
    }

    /**
     * A pending show message is not queued again, so repeated calls keep the first delay.
     */
    private void showLoadingView(boolean immediately) {
        if (!mHandler.hasMessages(MSG_SHOW_LOADING_VIEW)) {
            mHandler.sendEmptyMessageDelayed(MSG_SHOW_LOADING_VIEW, immediately ? 0 : SHOW_DELAY);
        }
    }

    /**
     * The hide is delayed by 1000 minus the elapsed time; shown 300 ms ago gives 700 ms. When more
     * than 1000 ms have passed, the delay is negative and the Handler delivers the message at
     * once.
     */
    private void hideLoadingView() {
        if (!mHandler.hasMessages(MSG_HIDE_LOADING_VIEW)) {
            long duration = System.currentTimeMillis() - mTimeLoadingStart;
            //即时完成加载，也保证loading提示这展现1000毫秒
            mHandler.sendEmptyMessageDelayed(MSG_HIDE_LOADING_VIEW, SHOW_LOADING_MIN_INTERVAL - duration);
        }
    }

    /**
     * Maps mState to exactly one visible child; the other children are set GONE, and the loading
     * animation runs only while the loading view is visible.
     */
    private void refreshUIVisiable() {
        boolean showList = false;
        boolean showError = false;
        boolean showLoading = false;
        boolean showEmpty = false;
        switch (mState) {
            case STATE_INIT:
                break;
            case STATE_LOADING:
                showLoading = true;
                break;
            case STATE_NORMAL:
                showList = true;
                break;
            case STATE_EMPTY:
                showEmpty = true;
                break;
            case STATE_ERROR:
                showError = true;
                break;
            default:
                MusicLog.e(TAG, "refreshUIVisiable  should not reach here " + mState);
                break;
        }

        if (mLoadingView != null) {
            if (mLoadingGif != null) {
                if (showLoading) {
                    mLoadingGif.playAnimation();
                } else {
                    mLoadingGif.cancelAnimation();
                }
            }

            mLoadingView.setVisibility(showLoading ? VISIBLE : GONE);
        }

        if (mRecyclerView != null) {
            // The list adapter is notified each time the list is hidden.
            if (!showList && mRecyclerView.getAdapter() != null)
                mRecyclerView.getAdapter().notifyRawDataSetChanged();
            mRecyclerView.setVisibility(showList ? VISIBLE : GONE);
        }
        if (mEmptyView != null) {
            mEmptyView.setVisibility(showEmpty ? VISIBLE : GONE);
        }
        if (mErrorView != null) {
            mErrorView.setVisibility(showError ? VISIBLE : GONE);
        }
    }

    /**
     * mState becomes STATE_LOADING only when the delayed show message runs. For example, INIT to
     * LOADING to NORMAL within 400 ms: the show message is removed, mState is still INIT, so
     * NORMAL is applied directly and no spinner appears. Once the spinner is visible, NORMAL waits
     * behind hideLoadingView.
     */
    private void changeState(int state) {
        if (state != STATE_LOADING) {
            mHandler.removeMessages(MSG_SHOW_LOADING_VIEW);
        }
        // A pending hide is cancelled before the equality check, so a LOADING request that arrives
        // while the spinner waits to hide keeps it visible.
        mHandler.removeMessages(MSG_HIDE_LOADING_VIEW);

        if (mState == state) {
            return;
        }

        if (state == STATE_LOADING) {
            if (mState == STATE_INIT || mState == STATE_ERROR) {
                boolean immediately = mState == STATE_ERROR;
                mPendingState = STATE_LOADING;
                showLoadingView(immediately);
            } else {
                mHandler.removeMessages(MSG_SHOW_LOADING_VIEW);
            }
        } else if (state == STATE_INIT) {
            setState(state);
            refreshUIVisiable();
        } else {
            if (mState == STATE_LOADING) {
                mPendingState = state;
                hideLoadingView();
            } else {
                setState(state);
                refreshUIVisiable();
            }
        }
    }

    /**
     * Padding is changed only when it is non-zero, so the layout's own top padding stays
     * otherwise.
     */
    private void setLoadingViewPaddingTop(View view) {
        if (mLoadingViewPaddingTop != 0) {
            view.setPaddingRelative(view.getPaddingStart(), mLoadingViewPaddingTop,
                    view.getPaddingEnd(), view.getPaddingBottom());
        }
    }

    @Override
    public void onRecycle() {
        MusicLog.d(TAG, "recycle");
        super.onRecycle();
        changeState(STATE_INIT);

        if (mRecyclerView != null) {
            mRecyclerView.recycle();
            if (mRecyclerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mRecyclerView.getParent()).removeView(mRecyclerView);
            }
            mRecyclerView = null;
        }

        if (mFilterView != null) {
            mFilterView.recycle();
        }

        if (mLoader != null) {
            mLoader.stop();
            mLoader.removeListener(mLoaderListener);
            mLoader = null;
        }
    }

    @Override
    public void onResume() {
        MusicTrace.beginTrace(TAG, "onResume");
        super.onResume();

        if (mRecyclerView != null) {
            mRecyclerView.resume();
        }

        if (mFilterView != null && mFilterView.getVisibility() == View.VISIBLE) {
            mFilterView.resume();
        }

        // Computed before the loader check because needRefresh also resets mBackgroundTime.
        boolean needRefreshInner = needRefresh();

        if (mLoader != null) {
            String url = null;
            // A pending URL from changeUrl takes priority over a background refresh; with neither,
            // the loader is simply started again.
            if (mPendingUrl != null) {
                url = mPendingUrl;
                mPendingUrl = null;
            } else if (getDisplayItem() != null && needRefreshInner) {
                url = getDisplayItem().next_url;
            }
            if (url != null) {
                changeUrlInternal(url);
            } else {
                mLoader.start();
            }
        }

        // The animation cancelled in onPause is restarted if the spinner is still showing.
        if (mState == STATE_LOADING && mLoadingGif != null) {
            mLoadingGif.playAnimation();
        }

        getDisplayContext().getEventBus().addDispatchedEventHandler(mDispatchedEventHandlers);
        MusicTrace.endTrace();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mRecyclerView != null) {
            mRecyclerView.pause();
        }

        if (mFilterView != null && mFilterView.getVisibility() == View.VISIBLE) {
            mFilterView.pause();
        }

        // The loader is stopped while paused, and onResume starts it again or changes its URL.
        if (mLoader != null) {
            mLoader.stop();
            if (mLoader instanceof QualityMonitor.MonitorListener) {
                QualityMonitor.MonitorListener listener = (QualityMonitor.MonitorListener) mLoader;
                listener.monitorClear();
            }
        }

        if (mLoadingGif != null) {
            mLoadingGif.cancelAnimation();
        }

        getDisplayContext().getEventBus().removeDispatchedEventHandler(mDispatchedEventHandlers);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mRecyclerView != null) {
            mRecyclerView.stop();
        }

        if (mFilterView != null && mFilterView.getVisibility() == View.VISIBLE) {
            mFilterView.stop();
        }

        // The background time is recorded only when refresh checking is on, so needRefresh sees 0
        // otherwise.
        if (mNeedRefresh) {
            mBackgroundTime = System.currentTimeMillis();
        }
    }

    /**
     * Before the list exists, listeners are buffered and attached in updateData.
     */
    public void addOnScrollListener(RecyclerView.OnScrollListener listener) {
        if (mRecyclerView != null) {
            mRecyclerView.addOnScrollListener(listener);
        } else {
            if (mScrollListeners == null) {
                mScrollListeners = new ArrayList<RecyclerView.OnScrollListener>();
            }
            mScrollListeners.add(listener);
        }
    }

    /**
     * The listener is removed from both the live list and the buffer, since it may be in either
     * one.
     */
    public void removeOnScrollListener(RecyclerView.OnScrollListener listener) {
        if (mRecyclerView != null) {
            mRecyclerView.removeOnScrollListener(listener);
        }

        if (mScrollListeners != null) {
            mScrollListeners.remove(listener);
        }
    }

    public void clearOnScrollListeners() {
        if (mRecyclerView != null) {
            mRecyclerView.clearOnScrollListeners();
        }

        if (mScrollListeners != null) {
            mScrollListeners.clear();
        }
    }

    /**
     * Works only in STATE_NORMAL and while resumed. The filter view is created and bound only on
     * the first call, so later items passed in are ignored.
     */
    public void showFilterView(DisplayItem item) {
        if (mState != STATE_NORMAL) {
            MusicLog.e(TAG, "showFilterView  state invalid:" + mState);
            return;
        }

        if (!isResumed()) {
            MusicLog.e(TAG, "showFilterView  not resumed");
            return;
        }

        postStat(EVENT_SHOW_FILTER);

        if (mFilterView == null) {
            mFilterView = (FilterView) DisplayFactory.create(LayoutInflater.from(getContext()),
                    LoaderContainer.this, item.uiType.getTypeId(), getDisplayContext());
            setupChild(CHILD_FILTER, mFilterView);
            mFilterView.bindItem(item, 0, null);
        }

        mFilterView.resume();
        mFilterView.animate().cancel();
        mFilterView.setVisibility(VISIBLE);
        // Fades from 0 to 1 over 250 ms; the listener sets the final alpha on end or cancel, so an
        // interrupted fade still leaves the view opaque.
        mFilterView.setAlpha(0);
        mFilterView.animate().alpha(1)
                .setDuration(FILTER_VIEW_ANIMATION_DURATION)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mFilterView.setAlpha(1);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        mFilterView.setAlpha(1);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .start();
    }

    /**
     * The filter is paused and stopped at once, then faded out and left INVISIBLE rather than
     * GONE.
     */
    public void hideFilterView() {
        if (mFilterView != null) {
            postStat(EVENT_HIDE_FILTER);

            mFilterView.pause();
            mFilterView.stop();
            mFilterView.animate().cancel();
            mFilterView.animate().alpha(0)
                    .setDuration(FILTER_VIEW_ANIMATION_DURATION)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mFilterView.setAlpha(0);
                            mFilterView.setVisibility(INVISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            mFilterView.setAlpha(0);
                            mFilterView.setVisibility(INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    })
                    .start();
        }
    }

    /**
     * Subclasses can override this to position children by the CHILD_ kind.
     */
    protected void setupChild(int type, View view) {
        addView(view);
    }

    public Loader<DisplayItem> getLoader() {
        return mLoader;
    }

    /**
     * Posts a count event with the action name and this card's page name.
     */
    private void postStat(String action) {
        JSONObject jsonObject = new JSONObject();
        String page = DisplayItemUtils.pageName(getDisplayItem());
        jsonObject.put("name", action);
        jsonObject.put("page", page);
        MusicTrackEvent.buildCount("event_click", MusicTrackEvent.TO_MI_STAT)
                .setCategory("运营数据")
                .putAll(JSON.toJSONObject(jsonObject))
                .apply();
    }

    public LoaderRecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    /**
     * onStateChange runs only when the state actually changes.
     */
    private void setState(int state) {
        if (mState != state) {
            mState = state;
            onStateChange(mState);
        }
    }

    protected void onStateChange(int state) {

    }

    protected int getState() {
        return mState;
    }

    /**
     * Does nothing when the adapter has no items; otherwise it expects the list to have an
     * adapter.
     */
    private void scrollToTop() {
        if (mRecyclerView != null) {
            if (mRecyclerView.getAdapter().getItemCount() == 0) {
                return;
            }
            mRecyclerView.scrollToPosition(0);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mHideSoftKeyboardWhenScroll && mGestureDetector != null) {
            mGestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * While not resumed, only the latest URL is kept and applied on the next onResume.
     */
    public void changeUrl(String url) {
        if (getLoader() == null) {
            MusicLog.e(TAG, "changeUrl  the loader should not be null");
            return;
        }

        if (isResumed()) {
            changeUrlInternal(url);
        } else {
            mPendingUrl = url;
        }
    }

    /**
     * Going to INIT first hides the old content, and the following LOADING request then takes the
     * INIT path that schedules the delayed loading view; from NORMAL it would show nothing.
     */
    private void changeUrlInternal(String url) {
        scrollToTop();
        if (mRecyclerView instanceof IndexableDynamicList) {
            ((IndexableDynamicList) mRecyclerView).detachIndexerView();
        }
        changeState(STATE_INIT);
        getLoader().changeUrl(url);
        changeState(STATE_LOADING);
    }

    @Override
    public void scrollToHeader() {
        if (mRecyclerView == null) {
            MusicLog.e(TAG, "scrollToHeader,mRecyclerView is null");
            return;
        }
        mRecyclerView.scrollToHeader();
    }

    public void stopScroll() {
        if (mRecyclerView != null) {
            mRecyclerView.stopScroll();
        }
    }

    /**
     * Example: with a 240-minute interval, stopping at T and resuming at T + 5 h gives 18,000,000
     * > 14,400,000, so this returns true and resets the time, which allows at most one refresh per
     * stop.
     */
    private boolean needRefresh() {
        //如果控件开启了，needRefresh功能且记录的上次进入后台的时间不为0，则判断是否需要刷新页面
        if (mNeedRefresh && mBackgroundTime > 0) {
            long tvoLong = System.currentTimeMillis() - mBackgroundTime;
            if (tvoLong > mNeedRefreshDurtime) {
                mBackgroundTime = 0;
                return true;
            }
        }

        return false;
    }

    /**
     * Holds a single outer listener, replaced on each call, which receives loader callbacks after
     * this card has handled them.
     */
    public void setOutLoaderListener(Loader.LoaderCallbacks<DisplayItem> loaderListener) {
        this.mOutLoaderListener = loaderListener;
    }
}
