// Stand-in for the Box Android library v1: the status of a reply.
package com.box.androidlib.ResponseParsers;

public class DefaultResponseParser
{
    private final String status;

    public DefaultResponseParser(String status)
    {
        this.status = status;
    }

    public String getStatus()
    {
        return status;
    }
}
