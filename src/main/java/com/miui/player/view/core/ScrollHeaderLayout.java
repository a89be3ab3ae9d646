/*
 * Keeps a header view (the decor) and a scrolling detail view in step by holding one vertical
 * scroll value, clamped between a top and bottom limit, and handing every change to subclasses
 * through dispatchScrollToChild and to registered listeners. The value changes from three sources:
 * nested scrolling and flings reported by a child RecyclerView, direct drags intercepted on this
 * layout, and a ValueAnimator or ScrollerCompat that settles it afterwards. A shared scroll state
 * (idle, dragging, settling) decides whether input is damped, whether a fling may be handed on,
 * and whether a release snaps back. Limits come from layout attributes at construction and are
 * reloaded from the decor during measure whenever its height changes.
 */
package com.miui.player.view.core;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.NestedScrollingParent;
import android.support.v4.view.NestedScrollingParentHelper;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ScrollerCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import com.miui.player.R;
import com.xiaomi.music.util.MusicTrace;

import java.util.ArrayList;
import java.util.List;

/**
 * 同步两个View的scroll事件.
 *
 */
public abstract class ScrollHeaderLayout extends LinearLayout implements
        NestedScrollingParent, IScrollToHeader {
    private static final String TAG = "ScrollHeaderLayout";

    private static final String KEY_SELF = "self";
    private static final String KEY_SCROLL_Y = "scrollY";


    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private static final int SMOOTH_SCROLL_DURTION = 250;
    private static final int INVALID_POINTER = -1;

    /**
     * Position restored from saved state and applied in onMeasure once the decor has a height;
     * zero means nothing is pending.
     */
    private int mSavedTranslationY;
    /**
     * Current scroll value; scrollTo keeps it inside [mScrollTop, mScrollBottom], and smaller
     * values mean the header is pushed further up.
     */
    private int mTranslationY = 0;
    private boolean mCanScroll = false;
    private int mScrollTop = 0;
    private int mScrollBottom = 0;
    private int mScrollInit = 0;
    private NestedScrollingParentHelper mNestedParentHelper;
    ScrollerCompat mScroller;
    private RecyclerView mFlingTargetView = null;
    /**
     * Velocity of the header's own fling; computeScroll reads its sign to decide whether leftover
     * motion goes to mFlingTargetView.
     */
    private int mFlingVelocity = 0;
    private int mScrollState = SCROLL_STATE_IDLE;
    /**
     * Vertical distance summed since a nested scroll started, compared against the touch slop
     * before the header starts moving.
     */
    private int mTotalDy = 0;

    private ValueAnimator mSmoothScrollAnimator;
    private SmoothScrollAnimatorListener mAnimatorListener = new SmoothScrollAnimatorListener();
    private View mDecor = null;

    List<OnScrollListener> mScrollListeners;


    /**
     * Last measured decor height; a difference triggers a reload of the limits and a position
     * adjustment in onMeasure.
     */
    private int mOldDecorHeight = 0;
    private int mActivePointerId = INVALID_POINTER;
    /**
     * Copy of the last ACTION_DOWN, kept so later events of the same gesture can be tested against
     * the detail view's bounds.
     */
    private MotionEvent mDownMotionEvent;
    private int mLastMotionY;
    private VelocityTracker mVelocityTracker;
    private boolean mIsBeingDragged = false;
    private int mTouchSlop;
    /**
     * Touch boundary in pixels, computed lazily as decor height plus mScrollTop; downs at or above
     * it are ignored.
     */
    private int mHeaderBarHeight;
    private final Rect mDetailRect = new Rect();

    public interface IScrollHeader {

        int getScrollTop();

        int getScrollBottom();

        int getScrollInit();
    }

    public interface OnScrollListener {
        void onScroll(int scrollY, int scrollInit, int scrollTop, int scrollBottom);
    }


    /**
     * Ease-out curve f(t) = (t - 1)^5 + 1, so f(0) = 0, f(1) = 1 and f(0.5) = 0.96875, meaning
     * most of a fling's distance is covered early.
     */
    private static final Interpolator QUINTIC_INTERPOLATOR = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1.0f;
        }
    };

    public ScrollHeaderLayout(Context context) {
        this(context, null);
    }

    public ScrollHeaderLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollHeaderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            // Index 0 feeds the enable flag, index 3 the top limit, index 1 the bottom limit and
            // index 2 the starting value, each defaulting to false or 0.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TShapeLayout);
            boolean canScroll = a.getBoolean(0, false);
            int top = a.getDimensionPixelSize(3, 0);
            int bottom = a.getDimensionPixelSize(1, 0);
            int intermediate = a.getDimensionPixelSize(2, 0);

            // Scrolling must be enabled first, because setScrollConfig only creates the
            // smooth-scroll animator when mCanScroll is already true.
            enableScroll(canScroll);
            setScrollConfig(intermediate, top, bottom);
            // With mTranslationY still 0, this moves the layout to the starting value clamped into
            // the limits and notifies the subclass.
            scrollTo(intermediate);

            a.recycle();
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable s = super.onSaveInstanceState();
        // The superclass state is nested under KEY_SELF so the restore side can unwrap it; the
        // scroll value travels next to it.
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_SELF, s);
        bundle.putInt(KEY_SCROLL_Y, mTranslationY);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Assumes the state is the Bundle built by onSaveInstanceState.
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable(KEY_SELF));
        // 记录保存的滚动位置, 在 measure 时恢复.

        mSavedTranslationY = bundle.getInt(KEY_SCROLL_Y, 0);
    }

    /**
     * Enabling creates the nested-scroll helper and the scroller only once; disabling drops both,
     * so nested callbacks and computeScroll rely on mCanScroll being checked first.
     */
    public void enableScroll(boolean enable) {
        MusicTrace.beginTrace(TAG, "enableScroll");
        mCanScroll = enable;
        if (mCanScroll) {
            if (mScroller == null) {
                mNestedParentHelper = new NestedScrollingParentHelper(this);
                mScroller = ScrollerCompat.create(getContext(), QUINTIC_INTERPOLATOR);
            }
        } else {
            mNestedParentHelper = null;
            mScroller = null;
        }
        MusicTrace.endTrace();
    }

    /**
     * Each call with scrolling enabled replaces the smooth-scroll animator with a new one wired to
     * the shared listener, which also runs again from onMeasure when the decor height changes.
     */
    private void setScrollConfig(int intermediate, int top, int bottom) {
        mScrollInit = intermediate;
        mScrollTop = top;
        mScrollBottom = bottom;
        if (mCanScroll) {
            mSmoothScrollAnimator = new ValueAnimator();
            mSmoothScrollAnimator.setDuration(SMOOTH_SCROLL_DURTION);
            mSmoothScrollAnimator.addListener(mAnimatorListener);
            mSmoothScrollAnimator.addUpdateListener(mAnimatorListener);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The detail view is measured again with exactly mScrollTop fewer pixels of height, so it
        // fits below a header collapsed to the top limit.
        if (mCanScroll && mScrollTop != 0) {
            if (getDetailView() != null) {
                getDetailView().getMeasuredWidthAndState();
                int widthSpec = MeasureSpec.makeMeasureSpec(getDetailView().getMeasuredWidth(), MeasureSpec.EXACTLY);
                int heightSpec = MeasureSpec.makeMeasureSpec(getDetailView().getMeasuredHeight() - mScrollTop, MeasureSpec.EXACTLY);
                getDetailView().measure(widthSpec, heightSpec);
            }
        }
        if (mDecor != null) {
            // 根据 decor 的实际高度刷新 scroll 相关设置
            int height = mDecor.getMeasuredHeight();
            // Signed change in decor height, used below to shift the current position by the same
            // amount.
            int incremental = height - mOldDecorHeight;

            if (height != mOldDecorHeight) {
                mOldDecorHeight = height;
                if (mDecor instanceof IScrollHeader) {
                    IScrollHeader decor = (IScrollHeader) mDecor;
                    setScrollConfig(decor.getScrollInit(), decor.getScrollTop(), decor.getScrollBottom());

                    /**
                     * 所有 view measure & layout 完成后才能对子 view 进行 scroll.
                     */
                    if (mSavedTranslationY != 0) {
                        // A restored position wins over everything else, and is consumed so it is
                        // applied once.
                        scrollTo(mSavedTranslationY);
                        mSavedTranslationY = 0;
                    } else if (mTranslationY == 0) {
                        // A zero position is treated as never scrolled, so the layout starts at
                        // the starting value.
                        scrollTo(mScrollInit);
                    } else {
                        // decor 尺寸改变后，保持当前位置不变
                        scrollTo(mTranslationY - incremental);
                    }
                }
            }
        }
    }

    /**
     * Hook called from setDecor with the current scroll value before the new header is added;
     * empty by default.
     */
    protected  void initChildView(int scrollY) {

    }


    public void setDecor(int layoutId) {
        setDecor(LayoutInflater.from(getContext()).inflate(layoutId, this, false));
    }

    public void setDecor(View decor) {
        // Setting the same view again does nothing, so listeners are not notified twice.
        if (mDecor == decor) {
            return;
        }

        if (mDecor != null) {
            // 移除旧的header view
            removeView(mDecor);

        }
        mDecor = decor;

        if (mDecor != null) {
            initChildView(mTranslationY);

            // 添加新的 header view
            ViewGroup.LayoutParams lp = mDecor.getLayoutParams();
            // Only width and height are kept from the decor's own params; missing params mean full
            // width and wrap-content height.
            int width = (lp != null) ? lp.width : LinearLayout.LayoutParams.MATCH_PARENT;
            int height = (lp != null) ? lp.height : LinearLayout.LayoutParams.WRAP_CONTENT;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);

            // The header always goes in at index 0, above any existing children.
            addView(mDecor, 0, params);
        }
        // Listeners get the current value and limits even when the decor was set to null.
        dispatchScrollTo();
        invalidate();
    }

    public View getDecor() {
        return mDecor;
    }

    public void addOnScrollListener(OnScrollListener listener) {
        if (mScrollListeners == null) {
            mScrollListeners = new ArrayList<OnScrollListener>();
        }
        mScrollListeners.add(listener);
    }

    public void removeOnScrollListener(OnScrollListener listener) {
        if (mScrollListeners != null) {
            mScrollListeners.remove(listener);
        }
    }

    /**
     * Unlike removeOnScrollListener, this also drops the list, so a later add creates a new one.
     */
    public void clearOnScrollListener(){
        if (mScrollListeners != null) {
            mScrollListeners.clear();
            mScrollListeners = null;
        }
    }

    public int getCurrentScrollY() {
        return mTranslationY;
    }

    @Override
    public void scrollToHeader() {
        // Goes through correctScroll, so when mScrollTop is above 0 the layout actually lands on
        // mScrollTop.
        scrollTo(0);
        View detailView = getDetailView();
        if (detailView instanceof IScrollToHeader) {
            ((IScrollToHeader) detailView).scrollToHeader();
        }
    }

    private void dispatchScrollTo() {
        if (mScrollListeners != null) {
            for (OnScrollListener listener : mScrollListeners) {
                listener.onScroll(mTranslationY, mScrollInit, mScrollTop, mScrollBottom);
            }
        }
    }

    /**
     * Clamps into [mScrollTop, mScrollBottom], then during a drag slows any downward move past the
     * starting value, shrinking it by sqrt((scroll - bottom) / (init - bottom)).
     */
    private int correctScroll(int scroll) {
        if (scroll < mScrollTop) {
            scroll = mScrollTop;
        } else if (scroll > mScrollBottom) {
            scroll = mScrollBottom;
        }

        // 拖动情况下，可能超出中级位置需留在中级位置的，适当减速.
        if (mScrollState == SCROLL_STATE_DRAGGING
                && scroll > mScrollInit
                && scroll > mTranslationY) {
            // Example with init 100, bottom 300 and current 150, dragged to 170: t = -130, p =
            // 0.65, sqrt gives about 0.806, so the 20-pixel move becomes 16 and the result is 166.
            double t = scroll - mScrollBottom;
            double p = t * 1.0 / (mScrollInit - mScrollBottom);
            p = Math.sqrt(p);
            double distance = scroll - mTranslationY;
            scroll = (int) (distance * p) + mTranslationY;
        }

        return scroll;
    }

    public void scrollTo(int scroll) {
        scroll = correctScroll(scroll);
        // An unchanged value stops here, so neither the subclass nor listeners hear about it.
        if (mTranslationY == scroll) {
            return;
        }

        mTranslationY = scroll;
        // Children are moved before listeners are told, so listeners see the children already
        // placed.
        dispatchScrollToChild(mTranslationY);
        dispatchScrollTo();
    }

    private void smoothScrollTo(int scroll) {
        // The animator exists only when scrolling was enabled while setScrollConfig ran; otherwise
        // the request is ignored.
        if (mSmoothScrollAnimator != null) {
            mSmoothScrollAnimator.cancel();
            mSmoothScrollAnimator.setIntValues(mTranslationY, scroll);
            mSmoothScrollAnimator.start();
        }
    }

    void fling(int velocityY) {
        setScrollState(SCROLL_STATE_SETTLING);
        mFlingVelocity = velocityY;
        if (mScroller != null) {
            // The fling is limited to [mScrollTop, mScrollInit], so a fling can never push the
            // header past the starting value.
            mScroller.fling(0, mTranslationY, 0, velocityY, 0, 0, mScrollTop, mScrollInit);
        }
        // Invalidation makes the system call computeScroll, which advances the scroller frame by
        // frame.
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Returning early here keeps the null scroller of a disabled layout from being used below.
        if (!mCanScroll) {
            return;
        }

        ScrollerCompat scroller = mScroller;
        // While the scroller runs, each frame applies its position and asks for another frame.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrY());
            invalidate();

        } else if (mScrollState != SCROLL_STATE_DRAGGING) {
            // header 已滚到顶部时，把剩余的流速交给 detail view 继续滚动
            if (mFlingVelocity < 0
                    && mTranslationY == mScrollTop
                    && mFlingTargetView instanceof RecyclerView) {
                RecyclerView recyclerList = mFlingTargetView;
                // 如果返回了 NaN，则取原流速的一半.
                float velocity = scroller.getCurrVelocity();
                // A float is unequal to itself only when it is NaN.
                if (velocity != velocity) {
                    // Integer division happens first: a fling velocity of -3001 gives 1500.
                    velocity = -mFlingVelocity / 2;
                }
                recyclerList.fling(0, (int) velocity);
            }

            // Any fling is finished after this point, so both the velocity and the state are
            // reset.
            mFlingVelocity = 0;
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    private void setScrollState(int state) {
        // 状态未改变则忽略
        if (state == mScrollState) {
            return;
        }
        mScrollState = state;
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        if (!mCanScroll) {
            return false;
        }

        // A new nested gesture stops any running fling and clears the slop counter and fling
        // target from the previous one.
        setScrollState(SCROLL_STATE_IDLE);
        mScroller.abortAnimation();
        mFlingTargetView = null;
        mTotalDy = 0;

        // Only vertical nested scrolling is accepted; horizontal-only requests are refused.
        return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int nestedScrollAxes) {
        mNestedParentHelper.onNestedScrollAccepted(child, target,
                nestedScrollAxes);
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        // 在拖动状态下消耗掉所有的横向滚动距离.
        if (mScrollState == SCROLL_STATE_DRAGGING) {
            // During a drag every horizontal pixel is claimed so the child cannot scroll sideways
            // at the same time.
            consumed[0] = dx;
        }

        // 如果header已经处于top状态,则列表的滚动不需要做任何处理.
        if (isHeaderScrollTop()) {
            // With the header collapsed, the list handles the scroll alone and nothing is consumed
            // here.
            return;
        }

        /**
         * 这里需要记录距离press down的滚动距离,首次触发滚动的位置容差
         * 为mTouchSlop,超过容差后开始执行header移动
         */
        boolean canDispatch = false;
        // Until a drag starts, movement is swallowed up to the slop. Example with slop 8: a dy of
        // 5 gives a total of 5, all consumed; a following dy of 6 gives a total of 11, 3 is
        // consumed and the remaining 3 moves the header.
        if (mScrollState != SCROLL_STATE_DRAGGING) {
            mTotalDy += dy;
            if (Math.abs(mTotalDy) > mTouchSlop) {
                canDispatch = true;
                int remainDy;
                if (mTotalDy > 0) {
                    remainDy = mTotalDy - mTouchSlop;
                } else {
                    remainDy = mTotalDy + mTouchSlop;
                }
                consumed[1] = dy - remainDy;
                dy = remainDy;
            } else {
                consumed[1] = dy;
            }

            if (canDispatch) {
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps ancestors from taking the gesture once the header has started moving.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                setScrollState(SCROLL_STATE_DRAGGING);
            }
        }

        // 如果当前是滚动状态,则进行header的滚动
        if (mScrollState == SCROLL_STATE_DRAGGING) {
            // 当前滚动位置-滚动距离
            int scroll = mTranslationY;
            // Header moves opposite to dy; the difference read back after clamping and damping is
            // what the header actually took.
            scrollTo(mTranslationY - dy);
            // consumed 累加 header 实际消耗的滚动距离
            consumed[1] += (scroll - mTranslationY);
        }
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed,
            int dxUnconsumed, int dyUnconsumed) {

        // Only negative leftover distance, which the child could not scroll, is taken; this pulls
        // the header down once the list has no more room.
        if (dyUnconsumed < 0) {
            // Forcing the dragging state turns on the damping in correctScroll for this movement.
            setScrollState(SCROLL_STATE_DRAGGING);

            scrollTo(mTranslationY - dyUnconsumed);
        }
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY,
            boolean consumed) {
        // Post-fling never moves the header; flings are decided in onNestedPreFling before the
        // child flings.
        return false;
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        // At or below the starting value the header leaves the fling to the child.
        if (mTranslationY >= mScrollInit) {
            return false;
        }

        // Velocity is negated so the sign matches this layout's scroll value: positive lowers the
        // header.
        final int dir = (int) (-velocityY);
        // 向下 fling 时先让列表自己滚动，列表到顶后再由 header 继续 fling.
        if (dir > 0) {
            if (target instanceof RecyclerView) {
                RecyclerView rv = (RecyclerView) target;
                // The list flings first; the listener flings the header with half this velocity
                // once the list comes to rest at its top.
                rv.addOnScrollListener(new MyScrollListener(rv, dir));
            }
            return false;
        }

        // header 已处于顶部时不处理
        if (isHeaderScrollTop()) {
            return false;
        }
        // Remembered so computeScroll can pass on leftover velocity when the header reaches the
        // top limit.
        mFlingTargetView = (RecyclerView) target;


        // Returning true keeps the child from flinging while the header collapses.
        fling(dir);
        return true;
    }

    @Override
    public void onStopNestedScroll(View target) {
        // A release outside a fling snaps any overshoot beyond the starting value back to it;
        // otherwise the state just goes idle.
        if (mScrollState != SCROLL_STATE_SETTLING) {
            if (mTranslationY > mScrollInit) {
                smoothScrollTo(mScrollInit);
            } else {
                setScrollState(SCROLL_STATE_IDLE);
            }
        }

        mNestedParentHelper.onStopNestedScroll(target);
    }

    @Override
    public int getNestedScrollAxes() {
        return mNestedParentHelper.getNestedScrollAxes();
    }


    protected abstract View getDetailView();



    protected abstract void dispatchScrollToChild(int scroll);


    /**
     * True only for a RecyclerView with no children, or whose first child is adapter position 0
     * with its top at or below the list's top; any other view gives false.
     */
    public boolean isViewTop(View view) {
        boolean viewScrollTop = false;
        if (view != null && view instanceof RecyclerView) {
            RecyclerView viewScrollContainer = (RecyclerView) view;
            View firstView = viewScrollContainer.getChildAt(0);
            if (firstView == null) {
                viewScrollTop = true;
            } else {
                int posOfFirstView = viewScrollContainer
                        .getChildAdapterPosition(firstView);
                if (posOfFirstView == 0
                        && firstView.getTop() >= viewScrollContainer.getTop()) {
                    viewScrollTop = true;
                } else {
                    viewScrollTop = false;
                }
            }
        }
        return viewScrollTop;
    }

    public boolean isHeaderScrollTop() {
        return mTranslationY <= mScrollTop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Downs in the header area are refused, so the rest of that gesture is not delivered to
        // this method.
        if (event.getAction() == MotionEvent.ACTION_DOWN && !isTouchDownEnable(event)) {
            return false;
        }

        initVelocityTrackerIfNotExists();
        int action = event.getAction();
        switch (action) {

            case MotionEvent.ACTION_DOWN:
                mActivePointerId = event.getPointerId(0);
                // Touching during a fling stops the header where it is.
                if (mScroller != null && !mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mLastMotionY = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                int pointerIndex = event.findPointerIndex(mActivePointerId);
                if (pointerIndex == -1) {
                    break;
                }
                int y = (int) event.getY(pointerIndex);
                int dy = mLastMotionY - y;
                mLastMotionY = y;
                // The first move beyond the slop starts the drag and takes the slop off the
                // distance: a dy of 30 with slop 8 moves the header by 22.
                if (!mIsBeingDragged && Math.abs(dy) > mTouchSlop) {
                    final ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }

                    mIsBeingDragged = true;
                    setScrollState(SCROLL_STATE_DRAGGING);

                    if (dy > 0) {
                        dy -= mTouchSlop;
                    } else {
                        dy += mTouchSlop;
                    }
                }
                if (mIsBeingDragged) {
                    scrollTo(getCurrentScrollY() - dy);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    velocityTracker.computeCurrentVelocity(1, 0.01f);
                    // Velocity is in pixels per second; a positive value, finger moving down,
                    // flings the header down.
                    velocityTracker.computeCurrentVelocity(1000);
                    final int initialVelocity = (int) velocityTracker
                            .getYVelocity();
                    fling(initialVelocity);
                    mActivePointerId = INVALID_POINTER;
                    mIsBeingDragged = false;
                }
                // Setting idle right after fling overwrites the settling state that fling set.
                setScrollState(SCROLL_STATE_IDLE);
                releaseVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                setScrollState(SCROLL_STATE_IDLE);
                releaseVelocityTracker();
                break;
            default:
                break;
        }
        // The event is added after the switch, so ACTION_UP and ACTION_CANCEL arrive after the
        // tracker is released and are not recorded.
        if (mVelocityTracker != null) {
            mVelocityTracker.addMovement(event);
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (mDownMotionEvent != null) {
                mDownMotionEvent.recycle();
            }
            // The down is copied before the header-area check so later events test against this
            // gesture's down, not an older one.
            mDownMotionEvent = MotionEvent.obtain(ev);
            if (!isTouchDownEnable(ev)) {
                return false;
            }
        }

        // detail view抢占事件.
        if (mDownMotionEvent != null && isEventInDetailRect(mDownMotionEvent)) {
            return false;
        }

        // Once a drag is recognised, every further move is taken without rechecking the slop.
        if (ev.getAction() == MotionEvent.ACTION_MOVE && mIsBeingDragged) {
            return true;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                final int activePointerId = mActivePointerId;
                if (activePointerId == INVALID_POINTER) {
                    break;
                }

                final int pointerIndex = ev.findPointerIndex(activePointerId);
                if (pointerIndex == -1) {
                    break;
                }

                final int y = (int) ev.getY(pointerIndex);
                if (Math.abs(y - mLastMotionY) > mTouchSlop) {
                    mIsBeingDragged = true;
                    mLastMotionY = y;
                    initVelocityTrackerIfNotExists();
                    mVelocityTracker.addMovement(ev);
                }
                break;

            case MotionEvent.ACTION_DOWN: {
                /*
                 * Remember location of down touch. ACTION_DOWN always refers to
                 * pointer index 0.
                 */
                mLastMotionY = (int) mDownMotionEvent.getY();
                mActivePointerId = mDownMotionEvent.getPointerId(0);
                initOrResetVelocityTracker();
                mVelocityTracker.addMovement(mDownMotionEvent);

                // A down during a running fling is intercepted at once, so the user catches the
                // moving header.
                mIsBeingDragged = mScroller != null && !mScroller.isFinished();
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Release the drag.
                mIsBeingDragged = false;
                mActivePointerId = INVALID_POINTER;
                releaseVelocityTracker();
                break;
            default:
                break;
        }

        return mIsBeingDragged;
    }

    /**
     * Keeps an existing tracker and its samples, unlike initOrResetVelocityTracker which clears
     * them for a new gesture.
     */
    private void initVelocityTrackerIfNotExists() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
    }

    private void initOrResetVelocityTracker() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else {
            mVelocityTracker.clear();
        }
    }

    private void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.clear();
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private boolean isEventInDetailRect(MotionEvent ev) {
        if (getDetailView() != null) {
            getDetailView().getHitRect(mDetailRect);
            return mDetailRect.contains((int) ev.getX(), (int) ev.getY());
        }
        return false;
    }

    private boolean isTouchDownEnable(MotionEvent ev) {
        // Computed only while still zero, so a decor measured at 0 and a top of 0 keep it unset
        // and retried on the next down.
        if (mHeaderBarHeight == 0) {
            if (getDecor() != null) {
                mHeaderBarHeight = getDecor().getMeasuredHeight() + mScrollTop;
            }
        }
        // Touches at or above the boundary return false, meaning no touch on the visible header
        // starts a drag here.
        return !(ev.getY() <= mHeaderBarHeight);
    }

    /**
     * Drives smoothScrollTo: each animated value goes through scrollTo, and the state is settling
     * while the animation runs, so onStopNestedScroll does not restart it.
     */
    private class SmoothScrollAnimatorListener implements Animator.AnimatorListener,
            ValueAnimator.AnimatorUpdateListener {
        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            int scroll = (Integer) animation.getAnimatedValue();
            scrollTo(scroll);
        }

        @Override
        public void onAnimationStart(Animator animation) {
            setScrollState(SCROLL_STATE_SETTLING);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    /**
     * Registered on a list for one downward fling; it removes itself as soon as the list leaves
     * the settling state.
     */
    private class MyScrollListener extends RecyclerView.OnScrollListener {

        private final RecyclerView mView;
        private final int mVelocityY;

        public MyScrollListener(RecyclerView rv, int dir) {
            mView = rv;
            mVelocityY = dir;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // The listener is dropped on any state other than settling, so it acts at most once
            // per fling.
            if (newState != RecyclerView.SCROLL_STATE_SETTLING) {
                mView.removeOnScrollListener(this);
            }
            if (newState == RecyclerView.SCROLL_STATE_IDLE
                    && ScrollHeaderLayout.this.isViewTop(mView)) {
                // Half the list's starting velocity moves the header down, capped at the starting
                // value by fling's bounds.
                ScrollHeaderLayout.this.fling(mVelocityY / 2);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

}
