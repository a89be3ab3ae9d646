/*
 * Maps a server page of artists onto MetaList. The overridden accessors only carry fastjson names,
 * so "list" fills the content and "trace_id" fills the session that the base class holds.
 */
package com.xiaomi.music.online.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

import java.util.List;

/**
 * A page of online artists, keyed in JSON like SongList.
 */
@JSONType
public class ArtistList extends MetaList<Artist> {
    private static final long serialVersionUID = 1L;

    @JSONField(name = "list")
    @Override
    public List<Artist> getContent() {
        return super.getContent();
    }

    @JSONField(name = "list")
    @Override
    public void setContent(List<Artist> content) {
        super.setContent(content);
    }

    @JSONField(name = "trace_id")
    @Override
    public String getSession() {
        return super.getSession();
    }

    @JSONField(name = "trace_id")
    @Override
    public void setSession(String session) {
        super.setSession(session);
    }
}
