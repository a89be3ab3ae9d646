/*
 * Turns the language list JSON into a checkable list. Each LanguageData in the response array
 * becomes one language cell, whose id is its language code and whose data carries the LanguageData
 * object itself. Empty input, a missing array or an empty array each return the root with no
 * children.
 */
package com.miui.player.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.LanguageData;
import com.miui.player.display.model.MediaData;
import com.miui.player.display.model.UIType;
import com.xiaomi.music.parser.Parser;

import java.util.ArrayList;

/**
 * 语言列表界面
 */
public class LanguageListParser implements Parser<DisplayItem, String> {
    /**
     * Raw-typed factory that returns a new parser.
     */
    public static Parser create(){
        return new LanguageListParser();
    }

    @Override
    public DisplayItem parse(String remote) throws Throwable {
        DisplayItem root = new DisplayItem();
        root.uiType = new UIType("list_dynamic_language_checkable");
        root.uiType.setParamInt("blank_divider", 1);
        root.children = new ArrayList<>();

        if (TextUtils.isEmpty(remote)) {
            return root;
        }

        LanguageJson json = JSON.parseObject(remote, LanguageJson.class);
        if (json == null || json.response == null || json.response.isEmpty()) {
            return root;
        }

        for (LanguageData musicLanguage : json.response) {
            parseLanguageCell(root, musicLanguage);
        }

        return root;
    }

    /**
     * Appends one cell per language in input order; duplicate language codes are kept.
     */
    private void parseLanguageCell(DisplayItem root, LanguageData musicLanguage) {
        DisplayItem cell = DisplayItem.createDisplayItem("cell_listitem_language");
        cell.id = musicLanguage.mLangCode;

        MediaData data = new MediaData();
        data.setObject(musicLanguage);
        data.type = "language";
        cell.data = data;

        root.children.add(cell);
    }

    @JSONType()
    static class LanguageJson {
        /**
         * Filled by fastjson from the response key, matched by field name.
         */
        @JSONField()
        public ArrayList<LanguageData> response;
    }
}
