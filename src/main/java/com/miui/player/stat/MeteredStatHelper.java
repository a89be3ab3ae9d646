/*
 * Records mobile-data statistics events. Each method fills a fastjson JSONObject with the current
 * time in ms, the hour-of-day bucket, the remaining traffic in whole MB and a 50 MB bucket, then
 * adds its own fields. It sends the object as a count event with the category "运营数据" to
 * TO_MI_STAT. The play-alert events bucket with computeTraffic; the toast and download events use
 * computeFixedTraffic, whose labels are zero-padded and capped at 9999 MB.
 */
package com.miui.player.stat;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.miui.player.traffic.TrafficDataUtils;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.Strings;

/**
 * 流量数据统计
 */
public class MeteredStatHelper {
    /**
     * The key names under which the values go into each event; renaming one changes what is
     * recorded.
     */
    public final static String KEY_CURRENT_TIME_MS = "event_track_time_ms";
    public final static String KEY_TIME_DISTRIBUTION = "time_distribution";
    public final static String KEY_REMAIN_TRAFFIC = "remain_traffic";
    public final static String KEY_REMAIN_TRAFFIC_DISTRIBUTION = "remain_traffic_distribution";
    public final static String KEY_OPTION = "option";
    public final static String KEY_NETWORK = "network";
    public final static String KEY_NAME = "name";

    //调用运营数据接口，流量alert页面显示触发。
    public final static String EVENT_TRAFFIC_ALERT = "traffic_alert";
    //调用运营数据接口，流量alert页面点击触发。
    public final static String EVENT_TRAFFIC_ALERT_CLICK = "traffic_alert_click";

    /**
     * Sent by statDirectAction when isPlaying is true; the download variant below is sent when it
     * is false.
     */
    public final static String EVENT_TOAST_TRAFFIC_PLAY = "toast_traffic_play";

    public final static String EVENT_TOAST_TRAFFIC_DOWNLOAD = "toast_traffic_download";

    public final static String EVENT_TRAFFIC_DOWNLOAD_START = "traffic_download_start";

    public final static String EVENT_TRAFFIC_DOWNLOAD_ALERT_CLICK = "traffic_download_alert_click";

    /**
     * leftTraffic is in bytes. Example: 125829120 bytes gives "120MB" and the computeTraffic
     * bucket "101MB-150MB".
     */
    public static void statShowPlayAlert(long leftTraffic,Context context) {
        long currentTime=System.currentTimeMillis();
        JSONObject jsonObject=new JSONObject();
        jsonObject.put(KEY_NETWORK,NetworkUtil.getNetState(context));
        jsonObject.put(KEY_CURRENT_TIME_MS,currentTime);
        jsonObject.put(KEY_TIME_DISTRIBUTION,StatDistributionHelper.computeHour(currentTime,1));
        // Integer division truncates, so 1.9 MB shows as "1MB". Negative traffic gives a negative
        // MB value, while the bucket becomes the fixed below-zero label.
        jsonObject.put(KEY_REMAIN_TRAFFIC, Strings.formatStd("%dMB", leftTraffic / 1024/1024));
        jsonObject.put(KEY_REMAIN_TRAFFIC_DISTRIBUTION,StatDistributionHelper.computeTraffic(leftTraffic,50));
        MusicTrackEvent.buildCount(EVENT_TRAFFIC_ALERT, MusicTrackEvent.TO_MI_STAT)
                .setCategory("运营数据")
                .putAll(jsonObject)
                .apply();
    }

    /**
     *
     * @param option   用户的选择(要么继续播放，要么停止播放)
     */
    public static void statTrafficPlayAlertClick(long leftTraffic, boolean option ) {
        // Unlike the alert display, this event has no network field; option is recorded as "Y" or
        // "N".
        long currentTime=System.currentTimeMillis();
        JSONObject jsonObject=new JSONObject();
        jsonObject.put(KEY_CURRENT_TIME_MS,currentTime);
        jsonObject.put(KEY_TIME_DISTRIBUTION,StatDistributionHelper.computeHour(currentTime,1));
        jsonObject.put(KEY_REMAIN_TRAFFIC, Strings.formatStd("%dMB", leftTraffic / 1024/1024));
        jsonObject.put(KEY_REMAIN_TRAFFIC_DISTRIBUTION,StatDistributionHelper.computeTraffic(leftTraffic,50));
        jsonObject.put(KEY_OPTION,option?"Y":"N");
        MusicTrackEvent.buildCount(EVENT_TRAFFIC_ALERT_CLICK, MusicTrackEvent.TO_MI_STAT)
                .setCategory("运营数据")
                .putAll(jsonObject)
                .apply();
    }


    /**
     * isPlaying picks the event name, play toast or download toast. The other fields match the
     * alert event, except that the bucket uses the padded form.
     */
    public static void statDirectAction(Context context,boolean isPlaying ,long leftTraffic) {
        long currentTime=System.currentTimeMillis();
        JSONObject jsonObject=new JSONObject();
        jsonObject.put(KEY_NETWORK,NetworkUtil.getNetState(context));
        jsonObject.put(KEY_CURRENT_TIME_MS,currentTime);
        jsonObject.put(KEY_TIME_DISTRIBUTION,StatDistributionHelper.computeHour(currentTime,1));
        jsonObject.put(KEY_REMAIN_TRAFFIC, Strings.formatStd("%dMB", leftTraffic / 1024/1024));
        // Example: 120 MB left gives "0101MB-0150MB"; more than 9999 MB gives the open-ended
        // label.
        jsonObject.put(KEY_REMAIN_TRAFFIC_DISTRIBUTION,StatDistributionHelper.computeFixedTraffic(leftTraffic,50));
        MusicTrackEvent.buildCount(isPlaying?EVENT_TOAST_TRAFFIC_PLAY:EVENT_TOAST_TRAFFIC_DOWNLOAD, MusicTrackEvent.TO_MI_STAT)
                .setCategory("运营数据")
                .putAll(jsonObject)
                .apply();
    }

    /**
     * 在线音乐直接下载，弹出toast界面，用户点击继续或者停止下载
     */
    public static void statTrafficDownloadAlertClick(long leftTraffic, boolean option ,String name) {
        // Records the same fields as statTrafficPlayAlertClick, with the padded bucket, plus the
        // item name.
        long currentTime=System.currentTimeMillis();
        JSONObject jsonObject=new JSONObject();
        jsonObject.put(KEY_CURRENT_TIME_MS,currentTime);
        jsonObject.put(KEY_TIME_DISTRIBUTION,StatDistributionHelper.computeHour(currentTime,1));
        jsonObject.put(KEY_REMAIN_TRAFFIC, Strings.formatStd("%dMB", leftTraffic / 1024/1024));
        jsonObject.put(KEY_REMAIN_TRAFFIC_DISTRIBUTION,StatDistributionHelper.computeFixedTraffic(leftTraffic,50));
        jsonObject.put(KEY_OPTION,option?"Y":"N");
        jsonObject.put(KEY_NAME,name);
        MusicTrackEvent.buildCount(EVENT_TRAFFIC_DOWNLOAD_ALERT_CLICK, MusicTrackEvent.TO_MI_STAT)
                .setCategory("运营数据")
                .putAll(jsonObject)
                .apply();
    }

    /**
     * 用户确认下载，开始后流量记录
     */
    public static void statTrafficDownloadStart(Context context) {
        // Remaining traffic is this month's total minus what was used. With no detail it stays 0,
        // giving "0MB" and "0000MB-0050MB"; use beyond the total gives the below-zero label.
        TrafficDataUtils.DataUsageDetail mUserDetail = TrafficDataUtils.getUserDataUsageDetail(context);
        long leftTraffic = 0;
        if (mUserDetail != null) {
            leftTraffic = mUserDetail.mMonthTotal - mUserDetail.mMonthUsed;
        }
        long currentTime=System.currentTimeMillis();
        JSONObject jsonObject=new JSONObject();
        jsonObject.put(KEY_CURRENT_TIME_MS,currentTime);
        jsonObject.put(KEY_TIME_DISTRIBUTION,StatDistributionHelper.computeHour(currentTime,1));
        jsonObject.put(KEY_REMAIN_TRAFFIC, Strings.formatStd("%dMB", leftTraffic / 1024/1024));
        jsonObject.put(KEY_REMAIN_TRAFFIC_DISTRIBUTION,StatDistributionHelper.computeFixedTraffic(leftTraffic,50));
        MusicTrackEvent.buildCount(EVENT_TRAFFIC_DOWNLOAD_START, MusicTrackEvent.TO_MI_STAT)
                .setCategory("运营数据")
                .putAll(jsonObject)
                .apply();
    }
}
