/*
 * Adds no state of its own. The overrides only rebind MetaList's content and session accessors to
 * the JSON keys "list" and "trace_id", and storage stays in MetaList.
 */
package com.xiaomi.music.online.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

import java.util.List;

/**
 * 带翻页标记的歌曲列表
 */
@JSONType
public class SongList extends MetaList<Song> {
    private static final long serialVersionUID = 1L;

    /**
     * Getter and setter carry the same name, so "list" is used both when reading and when writing
     * JSON.
     */
    @JSONField(name = "list")
    @Override
    public List<Song> getContent() {
        return super.getContent();
    } // getContent

    @JSONField(name = "list")
    @Override
    public void setContent(List<Song> content) {
        super.setContent(content);
    } // setContent

    /**
     * The session token is read from and written to the key "trace_id".
     */
    @JSONField(name = "trace_id")
    @Override
    public String getSession() {
        return super.getSession();
    } // getSession

    @JSONField(name = "trace_id")
    @Override
    public void setSession(String session) {
        super.setSession(session);
    } // setSession
}
