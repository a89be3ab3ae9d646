/*
 * Holds a language code and name, read by fastjson from the JSON keys code and language.
 */
package com.miui.player.display.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class LanguageData  {

    @JSONField(name = "code")
    public String mLangCode;

    @JSONField(name = "language")
    public String mLangName;
}
