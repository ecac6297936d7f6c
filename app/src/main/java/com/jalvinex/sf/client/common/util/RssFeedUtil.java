package com.jalvinex.sf.client.common.util;

import com.galroto.ctf.base.text.StringUtil;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndFeedImpl;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.types.DiscussionApplication;
import com.jalvinex.sf.server.types.NewsApplication;

import javax.servlet.http.HttpServletRequest;

/**
 * Marks pages so that RSS feeds are linked to the pages for which they provide information
 */
public class RssFeedUtil
{
    /** Attribute name that keeps the RSS feed title */
    public static final String RSS_TITLE = "rss_title";

    /** Attribute name that keeps the RSS feed URI */
    public static final String RSS_URI = "rss_uri";

    /**
     * Link a page to an RSS feed.
     * @param request the HTTP request being processed
     * @param title the title of the RSS feed
     * @param uri the URI of the RSS feed
     */
    public static void linkPage(HttpServletRequest request, String title, String uri) {
        // Anonymous users get the anonymous feed
        if (SessionManager.getUserData(request) == null) {
            // The marker joins with '?' or '&' depending on whether a query exists. For example,
            // "/feed" becomes "/feed?~anon=true" and "/feed?x=1" becomes "/feed?x=1&~anon=true".
            if (uri.indexOf('?') == -1) {
                uri += "?~anon=true";
            } else {
                uri += "&~anon=true";
            }
        }
        // title() and uri() read these back. They return null if linkPage was not called for this
        // request.
        request.setAttribute(RSS_TITLE, title);
        request.setAttribute(RSS_URI, uri);
    }

    /**
     * Return the title of the RSS feed associated with this page, if any.
     * Should be called only after linkPage.
     * @param request the HTTP request being processed
     */
    public static String title(HttpServletRequest request) {
        return (String)request.getAttribute(RSS_TITLE);
    }

    /**
     * Return the URI of the RSS feed associated with this page, if any.
     * Should be called only after linkPage.
     * @param request the HTTP request being processed
     */
    public static String uri(HttpServletRequest request) {
        return (String)request.getAttribute(RSS_URI);
    }
    /**
     * Builds a feed telling the user that access was denied.
     *
     * @param feedType the type of the feed
     * @param request the HTTP request being processed
     * @return the feed
     */
    public static SyndFeed getPermissionDeniedFeed(String feedType, HttpServletRequest request) {
		String  permissionDenied = MessageUtil.renderCommonString(request, "feed.permision.denied");
		SyndFeed feed             = new SyndFeedImpl();
	    feed.setFeedType(feedType);
	    feed.setEncoding("UTF-8");
	    feed.setTitle(permissionDenied);
	    feed.setLink("");
	    feed.setDescription(permissionDenied);
		return feed;
	}

    /**
     * Builds a feed telling the user that there is no data for the module.
     *
     * @param feedType the type of the feed
     * @param module the module the feed belongs to
     * @param request the HTTP request being processed
     * @return the feed
     */
    public static SyndFeed getNoFeedData(String feedType, String module, HttpServletRequest request) {
	    String msg = "No data present";
		// Modules other than "post" and "news" keep the fixed English text. The module must not be
		// null.
		if(module.equals("post")) {
			msg = MessageUtil.renderString(request, DiscussionApplication.getName(), "feed.no.data");
		} else if(module.equals("news")) {
			msg = MessageUtil.renderString(request, NewsApplication.getName(),"feed.no.data");
		}
		SyndFeed feed             = new SyndFeedImpl();
	    feed.setFeedType(feedType);
	    feed.setEncoding("UTF-8");
	    feed.setTitle(msg);
	    feed.setLink("");
	    feed.setDescription(msg);
		return feed;
	}

    /**
     * Escapes the content for HTML, turning line breaks into br tags and
     * spaces into non-breaking spaces.
     *
     * @param content the text to escape
     * @return the escaped text, or an empty string for empty content
     */
    public static String htmlEscape(String content) {
	    // Null and empty content both give an empty string.
	    if (StringUtil.isEmpty(content)) {
			return "";
		}
		// '&' must be escaped first, or the entities added by later steps would be escaped again.
		// Each '\r' and '\n' becomes its own tag. For example, "a<b\r\n" becomes
		// "a&lt;b<br/><br/>".
		return 	content.replaceAll("&", "&amp;").
							 replaceAll("<", "&lt;").
							 replaceAll(">","&gt;").
							 replaceAll("[\n\r]","<br/>").
							 replaceAll(" ", "&#160;");
	}
}
