// Stands in for the search client's query: text, page (from 0), hits per page and a filter string.
package com.algolia.search.saas;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Query {
    private final String text;
    private Integer hitsPerPage;
    private Integer page;
    private String filters;

    public Query(String text) {
        this.text = text;
    }

    public Query setHitsPerPage(Integer hitsPerPage) {
        this.hitsPerPage = hitsPerPage;
        return this;
    }

    public Query setPage(Integer page) {
        this.page = page;
        return this;
    }

    public Query setFilters(String filters) {
        this.filters = filters;
        return this;
    }

    String toQueryString() {
        StringBuilder b = new StringBuilder("query=").append(encode(text == null ? "" : text));
        if (page != null) b.append("&page=").append(page);
        if (hitsPerPage != null) b.append("&hitsPerPage=").append(hitsPerPage);
        if (filters != null) b.append("&filters=").append(encode(filters));
        return b.toString();
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
