package com.jalvinex.sf.client.apps.news;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.xml.XmlHelper;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.news.NewsPostData;
import com.galroto.ctf.news.service.NewsService;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndFeedImpl;
import com.jalvinex.sf.client.common.Feed;
import com.jalvinex.sf.client.common.util.RssFeedUtil;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.NewsApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Builds the RSS feed of news posts for one user from at most 20 posts. Built feeds are cached per
 * user name and feed type in the NEWS_FEED group.
 */
public class NewsFeed implements Feed {

    public static final String NEWS_LIST = "newsList";

    @Override
    public SyndFeed getFeedEntries(HttpServletRequest request, HttpServletResponse response, String projectId,
            String feedType, UserSessionKey sessionKey) throws IOException {

        ConfigurationDO configDO = SfConfiguration.getConfiguration();
        // RSS must be enabled overall and for news. If either is off, the caller gets the
        // permission-denied feed rather than an HTTP error.
        if (!configDO.getEnableRss()) {
            return RssFeedUtil.getPermissionDeniedFeed(feedType, request);
        }
        if (!configDO.getEnableNewsFeed()) {
            return RssFeedUtil.getPermissionDeniedFeed(feedType, request);
        }

        SyndFeed feed = null;
        NewsService news = ServiceUtil.getNewsService();
        String queryString = request.getQueryString();
        String userName = null;
        User currentUser = getAuthenticationService().getCurrentUserPOJO(new UserSessionKey[]{sessionKey});
        if(queryString != null && queryString.contains("userName="))
        {
            // The decoded value of the userName parameter is the name. For example,
            // "userName=abc" gives "abc".
            userName = request.getParameter("userName");
            // A user may only retrieve his or her own feed.
            if(!currentUser.getUsername().equals(userName)){
                return RssFeedUtil.getPermissionDeniedFeed(feedType, request);
            }
        }
        else
        {
            // Without a userName parameter the session's own user is used, and that name is also
            // part of the cache key.
            userName = currentUser.getUsername();
        }
        // The create, edit and delete actions clear this cache group for their session.
        feed = (SyndFeed)CacheManager.getObject(CacheGroup.NEWS_FEED, request, userName + "_" + feedType);
        if (feed == null) {
            try {
                int i = 0;

                // Get the list of news posts for the feed
                List<NewsPostData> newsPostList = news.listFeedNewsPosts(20, new UserSessionKey[] { sessionKey });

                // An empty list returns the no-data feed and caches nothing, so the next request
                // queries the posts again.
                if (!newsPostList.isEmpty()) { // We need 1 or more posts

                    // Cache often used values
                    String rootUrl = configDO.getRootUrl();

                    // Handling of RSS feed object creation
                    feed = new SyndFeedImpl();

                    feed.setFeedType(feedType);
                    feed.setEncoding("UTF-8"); // Set the encoding
                    String feedTitle = MessageUtil.renderString(request, NewsApplication.getName(), "feed_title");
                    String feedDescription = MessageUtil.renderString(request, NewsApplication.getName(),
                            "feed_desc");

                    // Write the meta-data of the RSS feed
                    String feedLink = rootUrl + "/sfmain/do/myPage?selectedTab=news"; // URL of news feed

                    feed.setTitle(feedTitle);
                    feed.setLink(feedLink);
                    feed.setDescription(feedDescription);

                    // Write the content info and main body
                    List<SyndEntry> entries = new ArrayList<SyndEntry>();
                    SyndEntry entry;
                    SyndContent description;
                    String escapedString = null;
                    InputStream inputStream = null;
                    for (NewsPostData elem : newsPostList) {

                        String newsTitle = elem.getTitle();
                        description = new SyndContentImpl();
                        description.setType("text/plain"); // Define the
                        // description /
                        // content

                        // If we cannot parse this news post, replace the title with a notice
                        try {
                            // Any failure in either check replaces both the title and the body
                            // with the invalid notices, so one bad field hides the whole post.
                            escapedString = RssFeedUtil.htmlEscape(newsTitle);
                            // Each escaped value is wrapped in a small XML document and parsed
                            // only to prove it is well formed. The parse result is discarded.
                            inputStream = new ByteArrayInputStream(("<xml><data>" + escapedString + "</data></xml>")
                                    .getBytes());
                            XmlHelper.parseXml(inputStream);

                            escapedString = RssFeedUtil.htmlEscape(elem.getNewsPostBody());
                            inputStream = new ByteArrayInputStream(("<xml><data>" + escapedString + "</data></xml>")
                                    .getBytes());
                            XmlHelper.parseXml(inputStream);
                            // Only the escaped body is kept. The entry title stays the unescaped
                            // text, and its escaping serves only the check.
                            description.setValue(escapedString);

                        }
                        catch (Exception ex) {
                            // If something errors out during parsing, set the message to "Invalid XML / Body"
                            newsTitle = MessageUtil.renderString(request, NewsApplication.getName(),
                                    "feed_invalid_title");
                            description.setValue(MessageUtil.renderString(request, NewsApplication.getName(),
                                    "feed_invalid"));
                        }

                        // The link and the URI of the entry are both the /go/ URL for the item id.
                        String goLink = rootUrl + "/go/" + elem.getItemId(); // URL of indiviaul news item

                        entry = new SyndEntryImpl();
                        entry.setTitle(newsTitle);
                        entry.setLink(goLink);
                        entry.setUri(goLink);
                        // The published date is the last modification date, and the author is
                        // whoever last modified the post.
                        entry.setPublishedDate(elem.getDateLastModified());
                        entry.setAuthor(elem.getModifiedByFullName());
                        entry.setDescription(description);
                        entries.add(entry);
                    }
                    // Only a fully built feed reaches the cache. Denied, empty and failed results
                    // are never stored.
                    feed.setEntries(entries);

                    // Put the new feed into cache, and return it
                    CacheManager.storeObject(CacheGroup.NEWS_FEED, request, userName + "_" + feedType, feed);
                    return feed;
                } else { // If we don't have news posts

                    return RssFeedUtil.getNoFeedData(feedType, "news", request);
                }

            }
            catch (SearchQuerySyntaxException e) {
                // After sendError, control falls through to the final return, which returns null
                // here.
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); // Failed (Internal error)
            } catch (RBACPermissionDeniedException e) {
                // A permission denial returns a feed instead of an HTTP error.
                return RssFeedUtil.getPermissionDeniedFeed(feedType, request);
            }
            catch (Exception e) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); // Failed (Internal error)
            }
        }
        // Reached with the cached feed, or with null after an error response has been sent.
        return feed;
    }

    private AuthenticationService getAuthenticationService() {
        return ServiceUtil.getAuthenticationService();
    }

    /**
     * Convenience method to get the <code>CoreService</code> in a single method call.
     *
     * @return the CoreService in use
     */
    private static CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }

}
