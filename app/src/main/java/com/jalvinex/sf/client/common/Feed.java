/*
 * Declares how a feed implementation builds a syndication feed for one user and role in a session,
 * with shared markup and size constants.
 */
package com.jalvinex.sf.client.common;

import com.sun.syndication.feed.synd.SyndFeed;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Feed
 *
 */
public interface Feed {
    static final String XML_HEADER = "<xml><data>";
    static final String XML_FOOTER = "</data></xml>";
    /**
     * Twenty entries is only a shared cap; the interface does not apply it, so implementations
     * must.
     */
    static final int MAX_FEED_ENTRIES = 20;

    public SyndFeed getFeedEntries(HttpServletRequest request,
                           HttpServletResponse response,
                           String user,
                           String role,
                           UserSessionKey sessionKey)
            throws IOException;
}
