/*
 * Holds one advertisement description as fastjson binds it: display text and image URLs, action
 * and deeplink targets, arrays of monitor URLs, and a nested Parameter block. It has no logic, and
 * because no @JSONField gives a name, each JSON key is the field name exactly as written.
 */
package com.xiaomi.music.online.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
@SuppressWarnings("deprecation")
@Deprecated
public class AdInfo implements DataInterface {
    private static final long serialVersionUID = 1L;

    /**
     * Model for the parameters key; its keys mix snake_case and camelCase because each one is
     * taken from its field name as written.
     */
    @JSONType
    public static class Parameter {
        @JSONField
        public String type;

        @JSONField
        public String name;

        @JSONField
        public String package_name;

        @JSONField
        public String iconUrl;

        @JSONField
        public String downloadUrl;

        @JSONField
        public String landingPageH5Url;

        @JSONField
        public String landingPageDeeplinkUrl;

        @JSONField
        public String prompt_install;

        @JSONField
        public String startDownload;

        @JSONField
        public String description;

        @JSONField
        public String category;
    }

    @JSONField
    public String actionUrl;

    @JSONField
    public String template;

    @JSONField
    public String id;

    /**
     * Each monitor array is left null, not empty, when its key is absent from the JSON.
     */
    @JSONField
    public String[] viewMonitorUrls;

    @JSONField
    public String[] clickMonitorUrls;

    @JSONField
    public String[] downloadMonitorUrls;

    @JSONField
    public String title;

    @JSONField
    public String summary;

    @JSONField
    public String[] imgUrls;

    @JSONField
    public String ex;

    /**
     * Primitive fields such as targetType and showAdMark read as 0 and false when their keys are
     * missing.
     */
    @JSONField
    public int targetType;

    @JSONField
    public String packageName;

    @JSONField
    public Parameter parameters;

    @JSONField
    public String tagId;

    @JSONField
    public String deeplink;

    @JSONField
    public String iconUrl;

    @JSONField
    public boolean showAdMark;

    @JSONField
    public String landingPageUrl;
}
