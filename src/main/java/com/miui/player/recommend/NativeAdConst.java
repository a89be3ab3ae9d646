/*
 * Constants for the ad SDK: the app id and config key passed to MiAdManager.applicationInit, and
 * the placement ids. Each placement id serves as the key for its cached manager, its listener, its
 * remote config switch and its new-user protection preference.
 */
package com.miui.player.recommend;

/**
 * 广告相关常量
 */
public class NativeAdConst {

    public final static String APP_ID = "YOUR_APP_ID";
    public final static String APP_CONFIG_KEY = "miglobaladsdk_miuimusic";

    public final static String POS_ID_MAIN_PAGE = "1.310.1.1";   //  主页列表位广告posId
    public final static String POS_ID_ALBUM = "1.310.1.3";  //  专辑页广告posId
    public final static String POS_ID_LOCAL_SONG_LIST = "1.310.1.6";  //  本地页面歌曲列表广告posId
    public final static String POS_ID_DOWNLOADING = "1.310.1.7";  //   下载中页面广告posId
    public final static String POS_ID_BANNER_FIRST = "1.310.1.8";  //   第一个banner广告位posId
    public final static String POS_ID_BANNER_SECOND = "1.310.1.9";  //   第二个banner广告位posId
    public final static String POS_ID_FEED_FLOW_FIRST = "1.310.1.10";  //   信息流第一个广告位
    public final static String POS_ID_FEED_FLOW_SECOND = "1.310.1.11";  //   信息流第二个广告位
}
