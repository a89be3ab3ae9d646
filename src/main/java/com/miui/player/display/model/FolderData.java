package com.miui.player.display.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

/**
 * One music folder row. path ends with a separator; match_path is path without its storage root,
 * used to look up a friendlier display_name. count is the number of tracks that pass the scan
 * filters, and selected is false for a folder the user excluded.
 */
@JSONType
public class FolderData {

    @JSONField
    public String path;

    @JSONField
    public String name;

    @JSONField
    public String display_name;

    @JSONField
    public boolean selected;

    @JSONField
    public int count;

    @JSONField
    public String match_path;
}
