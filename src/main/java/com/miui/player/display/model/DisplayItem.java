/*
 * Models one node of a server-driven UI tree that fastjson fills from JSON: a UI type, text
 * fields, media data, and nested headers, children and footers. After parsing, buildLink walks the
 * tree to set each nested node's parent and to point every subscription target back at the node
 * that owns it, so getRoot and target lookups work. Copies are made by a JSON round trip and are
 * relinked the same way, which leaves out nativeAd and the parent link.
 */
package com.miui.player.display.model;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.xiaomi.miglobaladsdk.nativead.api.INativeAd;
import com.xiaomi.music.parser.JSON;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * UI展现的元数据．
 *
 */
@JSONType
public final class DisplayItem {
    static final String TAG = "DisplayItem";

    @JSONField
    public String title;

    @JSONField
    public String next_url;

    @JSONField(name = "ui_type")
    public UIType uiType;

    @JSONField
    public String subtitle;

    @JSONField
    public String thridtitle;

    @JSONField
    public String summary;

    @JSONField
    public String from;

    @JSONField
    public String id;

    @JSONField
    public String page_type;

    /**
     * 列表中的Header
     */
    @JSONField
    public ArrayList<DisplayItem> headers;

    /**
     * 列表中的子项
     */
    @JSONField
    public ArrayList<DisplayItem> children;

    /**
     * 列表中的footers
     */
    @JSONField
    public ArrayList<DisplayItem> footers;

    /**
     * This field is excluded from JSON, so only buildLink or direct assignment sets it; without
     * it, getRoot stops at the node itself.
     */
    @JSONField(deserialize = false, serialize = false)
    public DisplayItem parent;

    /**
     * 页面业务的数据，比如这可能是一个歌手，可能是一个专辑
     */
    @JSONField
    public MediaData data;

    @JSONField
    public Image img;

    @JSONField
    public Filter filter;

    @JSONField
    public JSONObject stat_info;

    @JSONField
    public boolean still_show_when_empty = false;

    @JSONField
    public int exposure_count = 0;

    @JSONField
    public int max_exposure = 1;

    @JSONField(deserialize = false, serialize = false)
    public Subscription subscription;

    @JSONField
    public boolean isAdClose;

    @JSONField(deserialize = false, serialize = false)
    public INativeAd nativeAd;

    @JSONField
    public String mAdTagId;

    /**
     * 是否追踪页面显示时间
     */
    @JSONField
    public boolean trackPageTime;

    /**
     * fastjson routes the subscription key through this setter and the matching getter because the
     * field itself is excluded. A null map clears the subscription; otherwise an existing
     * Subscription is reused and refilled.
     */
    @JSONField(name = "subscription")
    public void setSubscription(Map<String, List<Subscription.Target>> subscriptionMap) {
        if (subscriptionMap == null) {
            subscription = null;
        } else {
            if (subscription == null) {
                subscription = new Subscription();
            }
            subscription.setSubscription(subscriptionMap);
        }
    }

    @JSONField(name = "subscription")
    public Map<String, List<Subscription.Target>> getSubscription() {
        return subscription != null ? subscription.getSubscription() : null;
    }

    /**
     * Serializes this node and parses it back, so the copy has its own subtree with links rebuilt,
     * a null parent and no nativeAd.
     */
    @JSONField(deserialize = false, serialize = false)
    public DisplayItem getCopy() {
        return DisplayItem.parse(JSON.toJSONObject(this));
    }

    public static final class Image {
        public static final int STRATEGY_RESOURCE_SEARCH_INFO = 1;
        public static final int STRATEGY_URL = 0;

        public int strategy = STRATEGY_URL;
        public String url;
    }

    /**
     * Sets item on each subscription target of this node to the node itself. When recursive is
     * set, it repeats this for children, footers and headers in that order, skipping null nodes
     * and null lists.
     */
    private static void linkTarget(DisplayItem display, boolean recursive) {
        if (display == null) {
            return;
        }

        if (display.subscription != null) {
            for (Iterator<List<Subscription.Target>> it = display.subscription
                    .getSubscription().values().iterator(); it.hasNext();) {
                for (Iterator<Subscription.Target> targets = it.next().iterator(); targets
                        .hasNext();) {
                    targets.next().item = display;
                }
            }
        }

        if (recursive && display.children != null) {
            for (DisplayItem item : display.children) {
                linkTarget(item, recursive);
            }
        }

        if (recursive && display.footers != null) {
            for (DisplayItem footer : display.footers) {
                linkTarget(footer, recursive);
            }
        }

        if (recursive && display.headers != null) {
            for (DisplayItem head : display.headers) {
                linkTarget(head, recursive);
            }
        }

    }

    /**
     * Links the node's children, footers and headers to it in turn; the node must be non-null
     * because its lists are read before any check.
     */
    private static void linkParent(DisplayItem display, boolean recursive) {
        linkParent(display, display.children, recursive);
        linkParent(display,display.footers,recursive);
        linkParent(display,display.headers,recursive);
    }

    private static void linkParent(DisplayItem parent, ArrayList<DisplayItem> children,boolean recursive) {
        if (parent == null || children == null) {
            return;
        }

        for (DisplayItem item : children) {
            // With recursive set, each child's own lists are linked right after it, so the walk is
            // depth first.
            item.parent = parent;

            if (recursive) {
                linkParent(item, recursive);
            }
        }
    }

    /**
     * Targets are linked before parents, but the two passes touch different fields, so their order
     * does not change the result.
     */
    public void buildLink(boolean recursive) {
        linkTarget(this, recursive);
        linkParent(this, recursive);
    }


    /**
     * 工厂方法，以给定的ui type名称创建DisplayItem.
     */
    public static DisplayItem createDisplayItem(String name) {
        DisplayItem item = new DisplayItem();
        item.uiType = new UIType(name);
        return item;
    }

    /**
     * Both parse overloads link the whole tree recursively, so the returned item is ready for
     * getRoot.
     */
    public static DisplayItem parse(String str) {
        DisplayItem item = JSON.parseObject(str, DisplayItem.class);
        item.buildLink(true);
        return item;
    }

    public static DisplayItem parse(JSONObject json) {
        DisplayItem item = JSON.parseObject(json, DisplayItem.class);
        item.buildLink(true);
        return item;
    }

    /**
     * Follows parent links up to a node without a parent; for a tree from parse, a grandchild node
     * returns the parsed top item.
     */
    public static DisplayItem getRoot(DisplayItem item) {
        if (item == null) {
            return null;
        }

        DisplayItem temp = item;
        while (temp.parent != null) {
            temp = temp.parent;
        }

        return temp;
    }

    /**
     * False for both a null headers list and an empty one.
     */
    public boolean hasHeader() {
        return headers != null && headers.size() != 0;
    }

    /**
     * Creates the list on first use. The header's parent is not set here, so call buildLink to
     * link it.
     */
    public void addHeader(DisplayItem header) {
        if (headers == null){
            headers = new ArrayList<>();
        }
        headers.add(header);
    }

}
