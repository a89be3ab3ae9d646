/*
 * A process-wide singleton that decides whether a placement may show ads, loads them per placement
 * and hands back loaded ads. isNativeAdBlocked is the gate for both loading and fetching. It
 * checks, in order, the region flag, an empty id, a new-user protection window kept in
 * preferences, a global preference switch and a per-placement remote config switch. Managers are
 * cached one per placement id and reused. Listeners are kept one per id, and manager callbacks
 * look them up by id at the moment they fire. The expected order is loadNativeAd with a listener,
 * then getNativeAd once onSuccess arrives, then GlobalAdHelper to build the view.
 */
package com.miui.player.recommend;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.preference.PreferenceCache;
import com.miui.player.recommend.adapters.AdmobNativeAdapter;
import com.miui.player.recommend.adapters.FacebookNativeAdapter;
import com.miui.player.util.FirebaseRemoteConfigWrapper;
import com.miui.player.util.recommend.AssetUtil;
import com.xiaomi.miglobaladsdk.MiAdManager;
import com.xiaomi.miglobaladsdk.nativead.api.INativeAd;
import com.xiaomi.miglobaladsdk.nativead.api.LoadConfigBean;
import com.xiaomi.miglobaladsdk.nativead.api.NativeAdManager;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.RemoteConfigHelper;

public class GlobalAdLoader {
    private static final String TAG = "GlobalAdLoader";

    /**
     * At most one listener is kept per placement id; registering another replaces it.
     */
    public interface NativeAdLoadListener {
        void onSuccess(String posId);

        void onFailed(String posId);
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final GlobalAdLoader sInstance = new GlobalAdLoader();

    public static GlobalAdLoader getInstance() {
        return sInstance;
    }

    /**
     * Starts true, and while it stays true every placement counts as blocked, PV reports are
     * skipped and applicationInit returns early.
     */
    private boolean mIsInEURegion = true;
    /**
     * Guarded by its own lock. Entries are only added, never removed; release does not clear them,
     * so each placement keeps one manager for the life of the process.
     */
    private final ArrayMap<String, NativeAdManager> mNativeManagerMap = new ArrayMap<>();
    /**
     * Guarded by its own lock and cleared by release; a null listener may be stored and is then
     * treated as no listener.
     */
    private final ArrayMap<String, NativeAdLoadListener> mListenersMap = new ArrayMap<>();

    private GlobalAdLoader() {
    }

    public void init() {
    }

    public boolean isInEURegion() {
        return mIsInEURegion;
    }

    /**
     * The adapter keys "fb" and "ab" are the same substrings GlobalAdHelper matches against ad
     * type names. The asset config is applied only when it is non-empty, and any exception during
     * setup is printed and swallowed.
     */
    private static void applicationInit() {
        if (getInstance().isInEURegion()) {
            return;
        }

        Context context = ApplicationHelper.instance().getContext();
        try {
            MusicLog.d(TAG, "applicationInit build");
            if (FirebaseRemoteConfigWrapper.IS_TEST_MODE) {
                MusicLog.d(TAG, "open global enableDebug");
                MiAdManager.enableDebug();
            }
            String defaultConfig = AssetUtil.readStringFromAsset(context, "default_config");
            if (!TextUtils.isEmpty(defaultConfig)) {
                MusicLog.d(TAG, "default config is not null:" + defaultConfig);
                MiAdManager.setDefaultConfig(defaultConfig, false);
            }
            MiAdManager.addAdapterClass("fb", FacebookNativeAdapter.class.getName());
            MiAdManager.addAdapterClass("ab", AdmobNativeAdapter.class.getName());
            MiAdManager.applicationInit(context, NativeAdConst.APP_ID, NativeAdConst.APP_CONFIG_KEY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty id is ignored, so its listener is never stored.
     */
    public void addLoadAdListener(String posId, NativeAdLoadListener listener) {
        if (TextUtils.isEmpty(posId)) {
            return;
        }
        synchronized (mListenersMap) {
            mListenersMap.put(posId, listener);
        }
    }

    public void release() {
        synchronized (mListenersMap) {
            mListenersMap.clear();
        }
    }

    /**
     * 获取对应广告位的管理器，已存在时复用
     *
     * @param posId 广告位
     * @return NativeAdManager
     */
    private NativeAdManager obtain(String posId) {
        // Returns null when there is no context or the id is empty. The whole lookup and creation
        // runs under the map lock, so concurrent callers for the same id share one manager; the
        // banner load config is set only at creation.
        Context context = ApplicationHelper.instance().getContext();
        if (context == null || TextUtils.isEmpty(posId)) {
            return null;
        }
        synchronized (mNativeManagerMap) {
            if (mNativeManagerMap.containsKey(posId)) {
                return mNativeManagerMap.get(posId);
            }

            NativeAdManager manager = new NativeAdManager(context, posId);
            if(GlobalAdHelper.isNativeBannerAd(posId)){ //NativeBanner广告,与Native区分开
                manager.setLoadConfig(new LoadConfigBean.Builder().setNativeBannerAd(true).build());
            }

            mNativeManagerMap.put(posId, manager);
            return manager;
        }
    }

    public void loadNativeAd(String posId, NativeAdLoadListener listener) {
        // The listener is stored even if the load is then blocked, so it simply never fires in
        // that case.
        addLoadAdListener(posId, listener);
        loadNativeAd(posId);
    }

    public void loadNativeAd(String posId) {
        if (isNativeAdBlocked(posId)) {
            return;
        }
        MusicLog.i(TAG, "to load native ad " + posId);
        NativeAdManager manager = obtain(posId);
        if (manager == null) {
            return;
        }
        // A new manager listener is set on every call. The callbacks report through onLoadSuccess
        // and onLoadFailed, which read the listener map when they fire, so a listener registered
        // after the load started still receives the result.
        manager.setNativeAdManagerListener(new NativeAdManager.NativeAdManagerListener() {
            @Override
            public void adLoaded() {
                MusicLog.i(TAG, "native ad loaded, placeId:" + posId + " success.");
                onLoadSuccess(posId);
            }

            @Override
            public void adFailedToLoad(int errorCode) {
                MusicLog.i(TAG, "native ad load placeId:" + posId + " fail:" + errorCode);
                onLoadFailed(posId);
            }

            @Override
            public void adClicked(INativeAd iNativeAd) {

            }

            @Override
            public void adImpression(INativeAd iNativeAd) {

            }
        });
        manager.loadAd();
    }

    /**
     * 区分各个位置开关
     * 推广 开关ad_recommend  true:广告开关只打开：可以走到单个位置开关
     *
     * @param posId 位置代号
     * @return    true：广告开关打开，ab打开  ；false：任一广告关闭
     */
    private static boolean isNativeAdOpen(String posId) {
        boolean isOpen = PreferenceCache.getBoolean(ApplicationHelper.instance().getContext(), "ad_recommend");
        if (!isOpen) { //总开关
            MusicLog.i(TAG, "ad recommend close");
            return false;
        }
        
        //开始执行单个位置开关
        if (TextUtils.equals(posId, NativeAdConst.POS_ID_MAIN_PAGE)) {//主页
            isOpen = RemoteConfigHelper.getBoolean("main_page_list");
            printSwitchLog("KEY_IS_MAIN_PAGE_AD_OPEN", isOpen);
        } else if(TextUtils.equals(posId, NativeAdConst.POS_ID_ALBUM)) {//专辑页
            isOpen = RemoteConfigHelper.getBoolean("nowplaying_album_ad");
            printSwitchLog("KEY_IS_NOWPLAYING_ALBUM_AD_OPEN", isOpen);
        } else if(TextUtils.equals(posId, NativeAdConst.POS_ID_LOCAL_SONG_LIST)) {//本地页面列表
            isOpen = RemoteConfigHelper.getBoolean("local_song_list_ad");
            printSwitchLog("KEY_IS_LOCAL_SONG_LIST_AD_OPEN", isOpen);
        } else if (TextUtils.equals(posId, NativeAdConst.POS_ID_DOWNLOADING)) {
            isOpen = RemoteConfigHelper.getBoolean("downloading_ad");
            printSwitchLog("KEY_IS_DOWNLOADING_AD_OPEN", isOpen);
        } else if (TextUtils.equals(posId, NativeAdConst.POS_ID_BANNER_FIRST)) {
            isOpen = RemoteConfigHelper.getBoolean("banner_first_ad");
            printSwitchLog("KEY_IS_BANNER_FIRST_AD_OPEN", isOpen);
        } else if (TextUtils.equals(posId, NativeAdConst.POS_ID_BANNER_SECOND)) {
            isOpen = RemoteConfigHelper.getBoolean("banner_second_ad");
            printSwitchLog("KEY_IS_BANNER_SECOND_AD_OPEN", isOpen);
        } else if (TextUtils.equals(posId, NativeAdConst.POS_ID_FEED_FLOW_FIRST)) {
            isOpen = RemoteConfigHelper.getBoolean("feed_flow_first_ad");
            printSwitchLog("KEY_IS_FEED_FLOW_FIRST_AD_OPEN", isOpen);
        } else if (TextUtils.equals(posId, NativeAdConst.POS_ID_FEED_FLOW_SECOND)) {
            isOpen = RemoteConfigHelper.getBoolean("feed_flow_second_ad");
            printSwitchLog("KEY_IS_FEED_FLOW_SECOND_AD_OPEN", isOpen);
        } else {//未知位置视为关闭
            isOpen = false;
        }

        return isOpen;
    }
    
    /**
     * 打印每个广告的开关
     * @param key    广告key
     * @param isOpen  广告开关，t开，f关闭
     */
    private static void printSwitchLog(String key, boolean isOpen){
        MusicLog.i(TAG, "ad "+key+" : "+isOpen);
    }

    public boolean isNativeAdBlocked(String posId) {
        // isNewUserProtection writes to preferences as a side effect, so it runs only after the
        // cheap region and empty-id checks. Because it comes before the switch check, the
        // protection clock starts even while a placement's switch is off.
        if (isInEURegion() || TextUtils.isEmpty(posId)) {
            return true;
        }
        if (isNewUserProtection(posId)) {
            MusicLog.i(TAG, "Ad " + posId + " is in new user protection");
            return true;
        }
        return !isNativeAdOpen(posId);
    }

    private boolean isNewUserProtection(String posId) {
        // Each placement has its own first-seen key, except the main page, which uses the shared
        // first-open key. A missing time (0 or less) or one later than now is reset to now, and
        // the call returns blocked. Otherwise, with an interval of 24 hours, the window is
        // 24*60*60*1000 = 86,400,000 ms, so a first time T stays blocked until T + 86,400,000.
        String key = "prefix_protection_" + posId;
        if (TextUtils.equals(NativeAdConst.POS_ID_MAIN_PAGE, posId)) {//主页使用统一的首次打开时间
            key = "new_user_protection_first_open";
        }

        Context context = ApplicationHelper.instance().getContext();
        long firstOpenTime = PreferenceCache.getLong(context, key);
        if (firstOpenTime <= 0 || firstOpenTime > System.currentTimeMillis()) {
            PreferenceCache.setLong(context, key, System.currentTimeMillis());
            return true;
        }
        return firstOpenTime + RemoteConfigHelper.getLong(
                "new_user_protection_interval") * 60 * 60 * 1000
                > System.currentTimeMillis();
    }

    private void onLoadSuccess(String posId) {
        if (TextUtils.isEmpty(posId)) {
            return;
        }
        // The listener runs while the map lock is held, so other threads adding or clearing
        // listeners wait until it returns; the same thread may re-enter because Java monitors are
        // reentrant.
        synchronized (mListenersMap) {
            NativeAdLoadListener listener = mListenersMap.get(posId);
            if (listener == null) {
                return;
            }
            listener.onSuccess(posId);
        }
    }

    private void onLoadFailed(String posId) {
        if (TextUtils.isEmpty(posId)) {
            return;
        }
        synchronized (mListenersMap) {
            NativeAdLoadListener listener = mListenersMap.get(posId);
            if (listener == null) {
                return;
            }
            listener.onFailed(posId);
        }
    }

    /**
     * Re-checks the gate, so an ad loaded earlier is not returned once its placement becomes
     * blocked. It also goes through obtain, which creates a manager if none exists yet.
     */
    public INativeAd getNativeAd(String posId) {
        if (isNativeAdBlocked(posId)) {
            return null;
        }
        NativeAdManager loader = obtain(posId);
        if (loader == null) {
            return null;
        }
        return loader.getAd();
    }
}
