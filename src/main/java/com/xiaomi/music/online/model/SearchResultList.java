/*
 * A page of search hits with its session. PARSER() returns the same static SearchResultListParser
 * instance on every call rather than making a new parser.
 */
package com.xiaomi.music.online.model;

import com.xiaomi.music.online.model.parser.SearchResultListParser;
import com.xiaomi.music.parser.Parser;

import java.util.List;

public class SearchResultList extends MetaList<SearchResult> {
    private static final long serialVersionUID = 1L;

    public SearchResultList(List<SearchResult> content, String session) {
        setContent(content);
        setSession(session);
    }

    /**
     * Parses a search response.
     */
    public static Parser<SearchResultList, String> PARSER() {
        return SearchResultListParser.INSTANCE;
    }
}
