/*
 * Reads optional ad-load options from a string-keyed map. Every getter returns a fallback of
 * false, 0 or null when the map is null or the key is absent. Otherwise it returns the stored
 * value, converting it only for the boolean options.
 */
package com.xiaomi.miglobaladsdk;

import java.util.Map;

@SuppressWarnings("unused")
public class AdLoadParams {

    /**
     * May be null; each getter checks for that before reading.
     */
    private Map<String, Object> params;

    public boolean getReportShowIgnoreView() {
        if (params == null) {
            return false;
        }
        Object value = params.get("report_show_ignore_view");
        if (value != null) {
            // Parsing through toString accepts either a Boolean or a string. "true" in any case
            // gives true, so "TRUE" yields true while "yes" or "1" yields false.
            return Boolean.valueOf(value.toString());
        } else {
            return false;
        }
    }

    /**
     * 是否过滤admob应用安装广告
     */
    public boolean isFilterAdmobInstallAd() {
        if (params == null) {
            return false;
        }
        if (params.containsKey("filer_admob_install_ad")) {
            // Unlike getReportShowIgnoreView, the value is cast directly, so it must be stored as
            // a Boolean and not as a string.
            return (Boolean) params.get("filer_admob_install_ad");
        }
        return false;
    }

    /**
     * 针对admob内容广告是否进行过滤
     */
    public boolean isFilterAdmobContentAd() {
        if (params == null) {
            return false;
        }
        if (params.containsKey("filer_admob_content_ad")) {
            return (Boolean) params.get("filer_admob_content_ad");
        }
        return false;
    }

    /**
     * 获取外部传入的对象
     */
    public Object getExtraObject() {
        if (params == null || !params.containsKey("key_extra_object")) {
            return null;
        }
        return params.get("key_extra_object");
    }

    /**
     * 是否为内流视频
     */
    public boolean isInstreamVideo() {
        if (params == null || !params.containsKey("is_instream")) {
            return false;
        }
        return (Boolean) params.get("is_instream");
    }

    /**
     * 内流视频窗口的宽度
     */
    public Object getInstreamVideoWidth() {
        if (params == null || !params.containsKey("isv_width")) {
            // The fallback is an autoboxed Integer 0; a stored value is returned as stored, with
            // no conversion to a number.
            return 0;
        }
        return params.get("isv_width");
    }

    /**
     * 内流视频窗口的高度
     */
    public Object getInstreamVideoHeight() {
        if (params == null || !params.containsKey("isv_height")) {
            return 0;
        }
        return params.get("isv_height");
    }

    /**
     * 内流视频的容器界面
     */
    public Object getInstreamVideoContainerView() {
        if (params == null || !params.containsKey("isv_container_view")) {
            return null;
        }
        return params.get("isv_container_view");
    }
}
