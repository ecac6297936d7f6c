package com.jalvinex.sf.client.util;

import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedOutput;
import com.jalvinex.sf.client.common.Feed;
import com.jalvinex.sf.client.common.FeedFactory;
import com.jalvinex.sf.client.common.util.RssFeedUtil;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Generate RSS/ATOM XML document according to the feed URL.
 * Provide the Entry point of RSS.
 * delegate the main logic process into implementation of Feed,
 * and this servlet pass the request parameters into the implementation.
 * 
 */
public class RssFeedServlet extends BasicAuthServlet {

    private static final long serialVersionUID = -6807575692019287546L;

    /**
     * The feed type in the URL must match an entry exactly, including case.
     */
    public static final Set<String> SUPPORT_FEED_TYPES = new HashSet<String>();

    static {
        SUPPORT_FEED_TYPES.add("rss_1.0");
        SUPPORT_FEED_TYPES.add("rss_2.0");
        SUPPORT_FEED_TYPES.add("rss_0.9");
        SUPPORT_FEED_TYPES.add("rss_0.91");
        SUPPORT_FEED_TYPES.add("rss_0.92");
        SUPPORT_FEED_TYPES.add("rss_0.93");
        SUPPORT_FEED_TYPES.add("atom_1.0");
        SUPPORT_FEED_TYPES.add("atom_0.3");
    }

    /**
     * The URL to an RSS Feed is of the form: /rss/<Feed-Type>/<Feed-Component>/<projectId>
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // "/rss/rss_2.0/comp/proj1001" splits into "", "rss", "rss_2.0", "comp", "proj1001". That
        // is five parts, with the feed type at index 2 and the component at index 3.
        String requestUri = request.getRequestURI();

        // URL is of the form /rss/<Feed-Type>/<Feed-Component>/<projectID>
        String[] urlSplit = requestUri.split("/");

        // The 0th element will be blank, while
        // the 1st element will be "rss"
        if (urlSplit.length < 4) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST); // 400 Bad request
            return;
        }

        // The second element indicates the feed type
        String feedType = urlSplit[2];

        if (!SUPPORT_FEED_TYPES.contains(feedType)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST); // 400 Bad request. Feed type is not supported
            return;
        }

        // The third element indicates the feed component
        String feedComponent = urlSplit[3];

        // The optional fourth element gives the projectId
        String projectId = null;
        // Only exactly five parts carry a project id. With six or more, the extra parts are
        // ignored and the project id stays null.
        if (urlSplit.length == 5) {
            projectId = urlSplit[4];
            // A project id that does not start with "proj" is rejected before any feed work or
            // configuration lookup.
            if (projectId == null || !projectId.startsWith("proj")) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST); // 400 Bad request
                return;
            }
        }

        // obtain the session key
        UserSessionKey sessionKey = getUserSessionKey(request);
        ConfigurationDO configDO = SfConfiguration.getConfiguration();
        Feed feedImpl = null;
        SyndFeed feed = null;
        // With RSS disabled the client still gets a well-formed feed of the requested type, not an
        // error status.
        if (!configDO.getEnableRss()) {
            feed = RssFeedUtil.getPermissionDeniedFeed(feedType, request);
        } else {
            feedImpl = FeedFactory.getInstance(feedComponent);

            // delegate the feed objects creation into feedImpl
            feed = feedImpl.getFeedEntries(request, response, projectId, feedType, sessionKey);
        }
        // no feed was produced, nothing to write
        if (feed == null) {
            return;
        }

        SyndFeedOutput output = new SyndFeedOutput();

        // The writer is closed even when output fails. A FeedException is only logged, so no error
        // status reaches the client.
        Writer writer = response.getWriter();
        try {
            output.output(feed, writer);
        } catch (FeedException e) {
            smLogger.error("Failed to generate feed", e);
        } finally {
            writer.close();
        }
    }

    @Override
    protected boolean ignoreFailedBasicAuth() {
        return false;
    }

    @Override
    protected boolean doRealLogin() {
        return false;
    }
}
