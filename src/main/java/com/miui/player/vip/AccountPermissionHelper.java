/*
 * Tracks the signed-in account's VIP permission, holding it in a lazily loaded cache backed by a
 * preference string. Network refreshes run only on one background HandlerThread. Each caller of
 * requestPermissionInfo queues a callback and blocks on a future, and a single refresh answers
 * every queued callback with the same result. Listeners are then notified on the main thread. The
 * Observable factories combine cache reads with these blocking requests, and the remaining getters
 * read the cached info or per-account bought flags from preferences.
 */
package com.miui.player.vip;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.preference.PreferenceCache;
import com.miui.player.util.EngineHelper;
import com.xiaomi.music.account.AccountUtils;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.payment.model.OrderInfo;
import com.xiaomi.music.payment.model.PermissionInfo;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrace;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.RequestFuture;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.observers.LambdaObserver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AccountPermissionHelper {
    private static final String TAG = "AccountPermissionHelper";
    private static final long MILLISECOND_OF_ONE_DAY = 1000 * 60 * 60 * 24;
    private static final String OUTPUT_DATE_FORMATE = "yyyy-MM-dd";
    /**
     * One cache instance is shared by every static method here; its load and persist are
     * synchronized on it.
     */
    private static final PermissionCache sPermissionCache = new PermissionCache();

    /**
     * Set only after requestOnlyOnce's first request emits; volatile so other threads see the
     * change.
     */
    private static volatile boolean sHasRequest = false;

    /**
     * Holds the callbacks of callers blocked in requestPermissionInfo until the next refresh
     * drains them.
     */
    private static final Queue<PermissionInfoCallback> sCallbacks = new ConcurrentLinkedQueue<>();
    private static final int MSG_REFRESH_PERMISSION = 0;
    private static final HandlerThread sBgThread = new HandlerThread("AccountPermissionHelperBgThread");

    static {
        sBgThread.start();
    }

    /**
     * Static initializers run in textual order, so the thread is already started here;
     * HandlerThread.getLooper returns null for a thread that was never started.
     */
    private static final Handler sBgHandler = new Handler(sBgThread.getLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_PERMISSION:
                    doRefreshVipPermission();
                    break;
            }
        }
    };

    public interface AccountPermissionListener {
        void onRefreshFinished();
    }

    /**
     * Guarded by synchronizing on the list itself in add, remove and notify.
     */
    private static final List<AccountPermissionListener> sListeners = new ArrayList<>();

    public static void addListener(AccountPermissionListener listener) {
        synchronized (sListeners) {
            sListeners.add(listener);
        }
    }

    public static boolean removeListener(AccountPermissionListener listener) {
        synchronized (sListeners) {
            return sListeners.remove(listener);
        }
    }

    /**
     * Because of subscribeOn, both the emission loop and every onRefreshFinished call run on the
     * main thread, while the loop holds the listener lock.
     */
    private static void notifyRefreshFinished() {
        Observable.create(new ObservableOnSubscribe<AccountPermissionListener>() {
            @Override
            public void subscribe(ObservableEmitter<AccountPermissionListener> emitter) {
                synchronized (sListeners) {
                    for (AccountPermissionListener l : sListeners) {
                        emitter.onNext(l);
                    }
                }
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<AccountPermissionListener>() {
            @Override
            public void accept(AccountPermissionListener accountPermissionListener) {
                accountPermissionListener.onRefreshFinished();
            }
        });
    }

    /**
     * Rules in order: null is invalid; a signed-out user with the INVALID constant (compared by
     * identity) is valid; the cached account must equal the current one; the request date must
     * exist and not lie ahead; a VIP entry also needs an end date not yet passed. A non-VIP entry
     * that passes these stays valid however old it is.
     */
    public static boolean isCacheValid(PermissionInfo cache) {
        if (cache == null) {
            return false;
        }
        String accountName = AccountUtils.getAccountName(ApplicationHelper.instance().getContext());
        if (accountName == null && cache == PermissionInfo.INVALID) { //none-login
            return true;
        }
        if (!TextUtils.equals(cache.mAccountName, accountName)) { //account changed or signed out
            return false;
        }
        Date now = new Date();
        if (cache.mRequestDate == null || cache.mRequestDate.after(now)) { //request date missing or in the future
            return false;
        }
        if (cache.mIsVip) {
            if (cache.mEndDate == null || cache.mEndDate.before(now)) { //vip is expired
                return false;
            }
        }
        return true;
    }

    /**
     * Emits exactly one value, the cache if valid or else INVALID, on the subscribing thread.
     */
    public static Observable<PermissionInfo> getCache() {
        return Observable.create(new ObservableOnSubscribe<PermissionInfo>() {
            @Override
            public void subscribe(ObservableEmitter<PermissionInfo> emitter) {
                PermissionInfo cache = sPermissionCache.load();
                emitter.onNext(isCacheValid(cache) ? cache : PermissionInfo.INVALID);
                emitter.onComplete();
            }
        });
    }

    /**
     * Blocks the subscribing thread until the background refresh answers.
     */
    public static Observable<PermissionInfo> request() {
        return Observable.create(new ObservableOnSubscribe<PermissionInfo>() {
            @Override
            public void subscribe(ObservableEmitter<PermissionInfo> emitter) {
                emitter.onNext(requestPermissionInfo());
                emitter.onComplete();
            }
        });
    }

    /**
     * Falls back to the blocking request only when the cache fails isCacheValid.
     */
    public static Observable<PermissionInfo> getCacheOrRequest() {
        return Observable.create(new ObservableOnSubscribe<PermissionInfo>() {
            @Override
            public void subscribe(ObservableEmitter<PermissionInfo> emitter) {
                PermissionInfo info = sPermissionCache.load();
                emitter.onNext(isCacheValid(info) ? info : requestPermissionInfo());
                emitter.onComplete();
            }
        });
    }

    /**
     * concat subscribes to request only after getCache completes, so subscribers get two values:
     * cache or INVALID first, then the fresh result.
     */
    public static Observable<PermissionInfo> getCacheThenRequest() {
        return Observable.concat(getCache(), request());
    }

    /**
     * The branch is chosen when the Observable is built, not on subscription, and the flag flips
     * only once the first request actually emits.
     */
    public static Observable<PermissionInfo> requestOnlyOnce() {
        if (sHasRequest) {
            return getCacheOrRequest();
        } else {
            return request().doOnNext(new Consumer<PermissionInfo>() {
                @Override
                public void accept(PermissionInfo permissionInfo) {
                    sHasRequest = true;
                }
            });
        }
    }

    /**
     * The callback is queued before the refresh message is posted, so the handler cannot drain the
     * queue without it. Concurrent callers share one pending refresh. Any throwable from the wait
     * is logged and INVALID is returned.
     */
    public static PermissionInfo requestPermissionInfo() {
        PermissionInfo info = PermissionInfo.INVALID;
        RequestFuture<PermissionInfo> requestFuture = RequestFuture.newFuture();
        synchronized (sCallbacks) {
            sCallbacks.offer(new PermissionInfoCallback() {
                @Override
                public void onResponse(PermissionInfo response) {
                    requestFuture.onResponse(response);
                }
            });
        }
        // Skips posting while a refresh message is still queued; that refresh will answer this
        // caller too.
        if (!sBgHandler.hasMessages(MSG_REFRESH_PERMISSION)) {
            sBgHandler.sendMessage(sBgHandler.obtainMessage(MSG_REFRESH_PERMISSION));
        }
        try {
            info = requestFuture.get();
        } catch (Throwable t) {
            MusicLog.e(TAG, "", t);
        }
        return info;
    }

    /**
     * Errors are logged and turned into an INVALID value for the consumer, so it receives a value
     * either way; completion and subscription are ignored.
     */
    public static Observer<PermissionInfo> getObserver(final Consumer<PermissionInfo> consumer) {
        return new LambdaObserver<>(consumer, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                MusicLog.e(TAG, "", throwable);
                consumer.accept(PermissionInfo.INVALID);
            }
        }, Functions.EMPTY_ACTION, Functions.emptyConsumer());
    }

    /**
     * Unlike isCacheValid, this checks only the VIP flag and that the cached account matches the
     * signed-in one, not the request or end dates.
     */
    public static boolean isVip() {
        PermissionInfo cache = sPermissionCache.load();
        return cache != null && cache.mIsVip
                && cache.mAccountName != null
                && TextUtils.equals(cache.mAccountName, AccountUtils.getAccountName(ApplicationHelper.instance().getContext()));
    }

    /**
     * Runs only on sBgThread via MSG_REFRESH_PERMISSION. Only error code 1 updates the cache and
     * flags; on any other code the cache is left as is and callbacks receive INVALID.
     */
    private static void doRefreshVipPermission() {
        MusicTrace.beginTrace(TAG, "doRefreshVipPermission");
        MusicLog.i(TAG, "Refresh vip permission");

        OrderStateManager.instance().reset();
        Context context = ApplicationHelper.instance().getContext();
        Result<PermissionInfo> result = EngineHelper.get(context).getPaymentEngine().requestPermission(context);
        boolean isVip = false;
        PermissionInfo info = PermissionInfo.INVALID;
        if (result.mErrorCode == 1) {
            // Stamping the request date here is what later lets isCacheValid accept this entry.
            if (result.mData != null) {
                result.mData.mRequestDate = new Date();
            }
            setPermissionValue(result.mData);
            isVip = result.mData.mIsVip;
            if (result.mData.mIsVip) {
                OrderStateManager.instance().add(OrderInfo.create(result.mData.mVipType, 1));
                PreferenceCache.setBoolean(context, "vip_time_out", false);
                if (result.mData.mCount > 0) {
                    PreferenceCache.setBoolean(context, "show_vip_update", true);
                }
            }
            info = result.mData;
        }

        // The bought flag is only ever set to true here, never cleared.
        if (isVip) {
            AccountPermissionHelper.setBought(true);
        }

        // Every callback queued by this point, including ones added while the request ran,
        // receives this same info.
        synchronized (sCallbacks) {
            while (!sCallbacks.isEmpty()) {
                sCallbacks.poll().onResponse(info);
            }
        }
        // Listeners are notified only after all blocked callers have been released.
        notifyRefreshFinished();

        MusicLog.i(TAG, "Refresh vip permission end: isVip=" + isVip);
        MusicTrace.endTrace();
    }

    /**
     * A null value clears the stored preference and resets the tracked VIP type to 0.
     */
    private static void setPermissionValue(PermissionInfo permissionInfo) {
        if (permissionInfo != null) {
            MusicLog.i(TAG, "isVip=" + permissionInfo.mIsVip
                    + ", start_time=" + permissionInfo.mStartDate
                    + ", end_time=" + permissionInfo.mEndDate);
            MusicTrackEvent.setVipType(permissionInfo.mVipType);
        } else {
            MusicLog.i(TAG, "set sPermissionInfo=null");
            MusicTrackEvent.setVipType(0);
        }
        sPermissionCache.persist(permissionInfo);
    }

    /**
     * A new formatter is made on each call, using the default locale and time zone, giving a
     * four-digit year, month and day joined by hyphens.
     */
    private static String getOutputDate(Date date) {
        String ret = null;
        if (date != null) {
            DateFormat formatter = new SimpleDateFormat(OUTPUT_DATE_FORMATE);
            ret = formatter.format(date);
        }
        return ret;
    }

    public static String getVipStartDate() {
        PermissionInfo cache = sPermissionCache.load();
        if (cache != null && cache.mStartDate != null) {
            return getOutputDate(cache.mStartDate);
        }
        return null;
    }

    public static String getVipEndDate() {
        PermissionInfo cache = sPermissionCache.load();
        if (cache != null && cache.mEndDate != null) {
            return getOutputDate(cache.mEndDate);
        }
        return null;
    }

    /**
     * The milliseconds remaining are divided by one day and rounded up: 36 hours left gives 1.5,
     * so 2; 1 ms left gives 1; expired by 12 hours gives -0.5, which rounds up to 0; expired by 36
     * hours gives -1.
     */
    public static int getVipRemainDays() {
        int ret = 0;
        PermissionInfo cache = sPermissionCache.load();
        if (cache != null && cache.mIsVip) {
            Date now = new Date();
            ret = (int) Math.ceil((cache.mEndDate.getTime() - now.getTime()) * 1.0 / MILLISECOND_OF_ONE_DAY);
        }
        return ret;
    }

    /**
     * The current account name is stored with the flag so hasBought can tie the flag to that
     * account.
     */
    public static void setBought(boolean bought) {
        Context context = ApplicationHelper.instance().getContext();
        PreferenceCache.setBoolean(context, "vip_bought", bought);
        PreferenceCache.setString(context, "vip_bought_account", AccountUtils.getAccountName(context));
    }

    /**
     * True only when signed in, the stored account equals the current one and the flag is set;
     * switching accounts makes it false without clearing anything.
     */
    public static boolean hasBought() {
        Context context = ApplicationHelper.instance().getContext();
        String account = AccountUtils.getAccountName(context);
        return account != null && account.equals(PreferenceCache.getString(context, "vip_bought_account"))
                && PreferenceCache.getBoolean(context, "vip_bought");
    }

    public static boolean isAutoPayment() {
        PermissionInfo cache = sPermissionCache.load();
        return cache != null && cache.mAutoPayment;
    }

    /**
     * Keeps one in-memory copy, parsed from the preference JSON on first load; while the
     * preference is empty, load returns null and reads it again on each call.
     */
    private static class PermissionCache {
        PermissionInfo mPermissionInfo = null;

        public synchronized PermissionInfo load() {
            if (mPermissionInfo == null) {
                String json = PreferenceCache.getString(ApplicationHelper.instance().getContext(), "vip_permission_v1");
                if (!TextUtils.isEmpty(json)) {
                    mPermissionInfo = JSON.parseObject(json, PermissionInfo.class);
                }
            }
            return mPermissionInfo;
        }

        /**
         * Updates memory and the preference together; null removes the stored JSON.
         */
        public synchronized void persist(PermissionInfo permissionInfo) {
            mPermissionInfo = permissionInfo;
            PreferenceCache.setString(ApplicationHelper.instance().getContext(),
                    "vip_permission_v1",
                    permissionInfo != null ? JSON.stringify(permissionInfo) : null);
        }
    }

    private interface PermissionInfoCallback {
        void onResponse(PermissionInfo permissionInfo);
    }
}
