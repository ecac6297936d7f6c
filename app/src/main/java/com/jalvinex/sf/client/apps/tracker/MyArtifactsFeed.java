/*
 * Builds a syndication feed of the artifacts assigned to the session's user, taking at most 20
 * from the tracker service. Without a projectId it uses the key of ProjectPath.PROJECTS_BRANCH,
 * and with one it uses that project. When RSS or the tracker feed is disabled in the
 * configuration, a permission-denied feed is returned instead. Service errors send an HTTP error
 * status and still return whatever feed has been built so far.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndFeedImpl;
import com.jalvinex.sf.client.common.Feed;
import com.jalvinex.sf.client.common.util.RssFeedUtil;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactList;
import com.jalvinex.sf.server.services.tracker.ArtifactRow;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MyArtifactsFeed implements Feed {

    @Override
    public SyndFeed getFeedEntries(HttpServletRequest request, HttpServletResponse response, String projectId, String feedType, UserSessionKey sessionKey) throws IOException {

        ConfigurationDO config = SfConfiguration.getConfiguration();

        // Both configuration flags must be on; if either is off, the permission-denied feed is
        // returned.
        if (config.getEnableRss() && config.getEnableTrackerFeed()) {
            SyndFeed feed = null;
            try {
                TrackerService tracker = ServiceUtil.getTrackerService();

                // Show 20 entries
                int num = 20;

                // Query results
                ArtifactList query = null;
                // Get project key
                ProjectKey projectKey = projectId == null ? getCoreService().getProjectKey(ProjectPath.PROJECTS_BRANCH, new UserSessionKey[]{sessionKey}) : new ProjectKey(projectId);

                // Search
                query = tracker.listMyAssignedArtifacts(projectKey, null, num, true, new UserSessionKey[]{sessionKey});

                String baseUrl = config.getRootUrl();
                // Every entry gets this build time as its published date; no date is taken from
                // the artifacts themselves.
                Date publishDate = new Date();
                
                String feedTitle;
                String feedDesc;
                String feedLink;
                feed = new SyndFeedImpl();
                feed.setFeedType(feedType);
                feed.setEncoding("UTF-8");

                // The title, description and link depend on the scope. For example, projectId "p1"
                // gives the title "p1: My Artifacts" and a link to the project path on the myPage
                // view.
                if (projectId == null) {
                    feedTitle = "My Artifacts";
                    feedDesc = "My Assigned Artifacts";
                    feedLink = baseUrl + "/sf/sfmain/do/myPage?selectedTab=assignedToMe";
                } else {
                    feedTitle = projectId + ": My Artifacts";
                    feedDesc = "My Assigned Artifacts for " + projectId;
                    ProjectPath projectPath = getCoreService().getProjectPath(projectKey, new UserSessionKey[]{sessionKey});
                    feedLink = baseUrl + "/sf/sfmain/do/myPage/" + projectPath + "?selectedTab=assignedToMe";
                }
                feed.setTitle(feedTitle);
                feed.setLink(feedLink);
                feed.setDescription(feedDesc);

                List<SyndEntry> entries = new ArrayList<SyndEntry>();

                for (Iterator it = query.iterator(); it.hasNext();) {
                    ArtifactRow artifact = (ArtifactRow) it.next();

                    // Prefix the artifact id to the title
                    String entryTitle = artifact.getId() + ": " + artifact.getTitle();
                    // Set link
                    String link = baseUrl + "/go/" + artifact.getId();

                    // Set entry attributes
                    SyndEntry entry = new SyndEntryImpl();
                    entry.setTitle(entryTitle);
                    entry.setLink(link);
                    entry.setUri(link);
                    entry.setPublishedDate(publishDate);
                    entry.setAuthor(artifact.getSubmittedByFullname());
                    SyndContent desc = new SyndContentImpl();
                    desc.setType("text/plain");
                    // The plain-text description repeats the entry title.
                    desc.setValue(entryTitle);
                    entry.setDescription(desc);

                    // Add this entry to the feed
                    entries.add(entry);
                }

                // Set feed entries.
                feed.setEntries(entries);

            } catch (SearchQuerySyntaxException e) {
                // After the error status is sent, the method still returns feed. It is null if the
                // failure happened before the feed object was created, and has no entries if it
                // happened after.
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } catch (NoSuchObjectException e) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            } catch (RBACPermissionDeniedException e) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            }
            return feed;
        } else {
            return RssFeedUtil.getPermissionDeniedFeed(feedType, request);
        }
    }

    /**
     * Fetches the core service from ServiceUtil at each call; it is used for the project key and
     * for the project path.
     */
    private static CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }
}
