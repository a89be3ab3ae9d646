/*
 * Contract for parsers that build each next page URL from a start URL.
 */
package com.miui.player.parser;

public interface PageableUrl {

    public void setStartUrl(String url);

    public String generateNextUrl(int start, int total);
}
