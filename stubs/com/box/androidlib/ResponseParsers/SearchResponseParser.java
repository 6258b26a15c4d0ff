// Stand-in for the Box Android library v1: the reply to search.
package com.box.androidlib.ResponseParsers;

import com.box.androidlib.DAO.SearchResult;

public class SearchResponseParser extends DefaultResponseParser
{
    private final SearchResult searchResult;

    public SearchResponseParser(String status, SearchResult searchResult)
    {
        super(status);
        this.searchResult = searchResult;
    }

    public SearchResult getSearchResult()
    {
        return searchResult;
    }
}
