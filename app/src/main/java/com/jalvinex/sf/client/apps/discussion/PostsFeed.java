/*
 * Builds a syndication feed of recent posts for one forum, named by the forumId request parameter.
 * getFeedEntries returns a permission-denied feed when RSS or the discussion feed is switched off,
 * or when the caller lacks view permission. Otherwise it looks up the forum folder, forum and
 * project and fetches the feed posts. It turns each row into an entry whose title and text have
 * been escaped and checked to parse as XML. The size parameter limits how many entries are
 * written, and service lookup and permission failures are answered with an HTTP error status
 * instead of a feed.
 */
package com.jalvinex.sf.client.apps.discussion;

import com.galroto.ctf.base.xml.XmlHelper;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndFeedImpl;
import com.jalvinex.sf.client.common.Feed;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.util.RssFeedUtil;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.services.discussion.PostList;
import com.jalvinex.sf.server.services.discussion.PostRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.DiscussionApplication;
import com.jalvinex.sf.server.types.ForumKey;
import com.jalvinex.sf.server.types.ForumType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * RSS feed of the posts in a discussion forum.
 * 
 */
public class PostsFeed implements Feed {

    public static final String POST_LIST = "postList";

    // maximum number of entries to be displayed in the feed
    public static final int MAX_POSTFEED_COUNT = 1000;
    // default number of entries to be displayed in the feed
    public static final int DEFAULT_POSTFEED_COUNT = 250;

    @Override
    public SyndFeed getFeedEntries(HttpServletRequest request, HttpServletResponse response, String projectId, String feedType,
            UserSessionKey sessionKey) throws IOException {

        ConfigurationDO configDO = SfConfiguration.getConfiguration();
        if (configDO.getEnableRss() && configDO.getEnableDiscussionFeed()) {
            SyndFeed feed = null;
            String forumId = request.getParameter("forumId");
            try {
                ForumKey forumKey = new ForumKey(forumId);
                DiscussionService discussion = ServiceUtil.getDiscussionService();
                // The forum key from the request is resolved to its folder first, because the
                // forum data, the permission check and the feed link all use the folder's path.
                FolderDO forumFolder = getCoreService().getFolderData(forumKey, new UserSessionKey[] { sessionKey });
                ForumDO forumDO = discussion.getForumData(forumFolder.getPath(), new UserSessionKey[] { sessionKey });
                ProjectDO projectDO = getCoreService().getProjectData(new ProjectKey(projectId), new UserSessionKey[] { sessionKey });

                // check permissions
                try {
                    // Stores the caller's session key on the HTTP session under theUserSessionKey
                    // before the permission check. The attribute stays on the session afterwards.
                    request.getSession().setAttribute("theUserSessionKey", sessionKey);
                    // A private forum needs the private view permission and a public one the
                    // ordinary view permission, both checked against the forum folder's path. A
                    // denial here returns the permission-denied feed rather than an HTTP error.
                    Operation operation = forumDO.getPrivateForum() ? ForumType.CATEGORY_VIEW.VIEW_PRIVATE_FORUM : ForumType.CATEGORY_VIEW.VIEW;
                    AccessControl.checkPermission(request, operation, forumFolder.getPath());
                } catch (RBACPermissionDeniedException rbacEx) {
                    return RssFeedUtil.getPermissionDeniedFeed(feedType, request);
                }

                // get the size of the feed
                int postFeedEntries = DEFAULT_POSTFEED_COUNT;
                // Examples: size=50 gives 50 and size=5000 gives 1000. size=0, size=-3, a
                // non-numeric value or no parameter keeps the default of 250.
                String postFeedCount = request.getParameter("size");
                if (postFeedCount != null) {
                    try {
                        int count = Integer.parseInt(postFeedCount);
                        if (count > 0 && count <= MAX_POSTFEED_COUNT) {
                            postFeedEntries = count;
                        } else if (count > MAX_POSTFEED_COUNT) {
                            postFeedEntries = MAX_POSTFEED_COUNT;
                        }
                    } catch (NumberFormatException nfe) {
                    }
                }

                PostList postList = null;
                // Posts are requested with MAX_POSTFEED_COUNT and a null third argument. The loop
                // below stops after postFeedEntries rows, so size=50 writes at most 50 entries.
                postList = discussion.listFeedPosts(forumFolder.getPath().getProjectPath(), forumId, null, MAX_POSTFEED_COUNT,
                        new UserSessionKey[] { sessionKey });

                String rootUrl = configDO.getRootUrl();
                feed = new SyndFeedImpl();
                feed.setFeedType(feedType);
                feed.setEncoding("UTF-8");
                String feedTitle = MessageUtil.renderString(request, DiscussionApplication.getName(), "feed_title",
                        new String[] { forumFolder.getTitle(), projectDO.getTitle() });
                String feedDescription = MessageUtil.renderString(request, DiscussionApplication.getName(), "feed_desc") + " "
                        + forumFolder.getTitle();
                // The feed's link points at the forum's topic listing page, built from the
                // configured root URL and the folder path.
                String feedLink = rootUrl + "/discussion/do/listTopics/" + forumFolder.getPath();
                feed.setTitle(feedTitle);
                feed.setLink(feedLink);
                feed.setDescription(feedDescription);

                List<SyndEntry> entries = new ArrayList<SyndEntry>();
                String escapedString = null;
                InputStream inputStream = null;
                int count = 0;
                Iterator itt = postList.iterator();
                // The loop ends at whichever comes first, the end of the fetched rows or the
                // chosen entry count.
                while (itt.hasNext() && (count < postFeedEntries)) {
                    PostRow row = (PostRow) itt.next();

                    // escape markup in the title and content and check that the result parses as XML
                    String postTitle = row.getId() + ": ";
                    SyndContent description = new SyndContentImpl();
                    description.setType("text/plain");

                    // The escaped title, then the escaped content, are each wrapped in a small XML
                    // document and parsed. If the title fails, the entry gets the invalid-title
                    // text and the invalid description. If only the content fails, the title keeps
                    // the real post title with the invalid-title text appended after it.
                    try {
                        escapedString = RssFeedUtil.htmlEscape(row.getTitle());
                        inputStream = new ByteArrayInputStream(("<xml><data>" + escapedString + "</data></xml>").getBytes());
                        XmlHelper.parseXml(inputStream);
                        postTitle += row.getTitle();
                        escapedString = RssFeedUtil.htmlEscape(row.getContent());
                        inputStream = new ByteArrayInputStream(("<xml><data>" + escapedString + "</data></xml>").getBytes());
                        XmlHelper.parseXml(inputStream);
                        description.setValue(escapedString);
                    } catch (Exception ex) {
                        postTitle += MessageUtil.renderString(request, DiscussionApplication.getName(), "feed_invalid_title");
                        description.setValue(MessageUtil.renderString(request, DiscussionApplication.getName(), "feed_invalid"));
                    }

                    // Each entry links to the post through the "/go/<post id>" path, used as both
                    // its link and its URI.
                    String goLink = rootUrl + "/go/" + row.getId();
                    SyndEntry entry = new SyndEntryImpl();
                    entry.setTitle(postTitle);
                    entry.setLink(goLink);
                    entry.setUri(goLink);
                    entry.setPublishedDate(row.getCreatedDate());
                    entry.setAuthor(row.getCreatedByFullName());
                    entry.setDescription(description);
                    entries.add(entry);
                    count++;
                }
                feed.setEntries(entries);
                return feed;
            } catch (SearchQuerySyntaxException sqsex) {
                // A bad search query becomes 500, a missing forum, folder or project becomes 404,
                // and either kind of permission denial becomes 401.
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } catch (NoSuchObjectException nsoex) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            } catch (RBACPermissionDeniedException rbacEx) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            } catch (PermissionDeniedException pdex) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            }
            // On these error paths feed is returned as it stands, which is null when the failure
            // happened before the feed was created.
            return feed;
        } else {
            return RssFeedUtil.getPermissionDeniedFeed(feedType, request);
        }
    }

    private static CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }
}
