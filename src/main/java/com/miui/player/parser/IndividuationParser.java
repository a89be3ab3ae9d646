/*
 * Builds the individuation page. Each bucket in the JSON data array goes through BucketParser, and
 * the ones it accepts are listed under a dynamic list root, with paging set by the inherited
 * BucketListParser helpers. Empty or bucketless input still returns the root, but without a next
 * URL.
 */
package com.miui.player.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.UIType;

import java.util.ArrayList;

public class IndividuationParser extends BucketListParser {
    @Override
    public DisplayItem parse(String remote) throws Throwable {
        DisplayItem root = new DisplayItem();
        root.uiType = new UIType("list_dynamic");
        root.uiType.setParamInt("blank_divider", 1);
        root.children = new ArrayList<>();

        if (TextUtils.isEmpty(remote)) {
            return root;
        }

        BucketListJson json = JSON.parseObject(remote, BucketListJson.class);

        if (json == null || json.data == null || json.data.isEmpty()) {
            return root;
        }

        for (Bucket bucket : json.data) {
            DisplayItem go = BucketParser.PARSER.parse(bucket);
            if (go != null) {
                // The bucket's name field replaces the title BucketParser took from bucket_name.
                go.title = bucket.name;
                root.children.add(go);
            }
        }

        root.next_url = super.generateNextUrl(json.current_page, json.total_page);

        if (needHandlePage()) {
            handlePage(root, json.current_page);
        }

        return root;
    }
}
