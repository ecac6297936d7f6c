/*
 * Declares the news operations of the session bean: creating, changing, reading and deleting posts
 * addressed by project or item path, and listing posts for a project, the workspace, the site, the
 * community, feeds, SOAP and REST. Most methods end in a UserSessionKey varargs so callers may
 * pass none, while the two prepare-for-delete methods and clearCache take no key. The listing
 * methods return NewsPostData lists, apart from listNewsPosts, which returns a NewsPostList;
 * getNewsPostData returns a single NewsPostDO.
 */
package com.galroto.ctf.news.service;

import com.galroto.ctf.core.model.Item;
import com.galroto.ctf.dataobject.news.NewsPostData;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.news.NewsPostDO;
import com.jalvinex.sf.server.services.news.NewsPostList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;

/**
 * Local business interface of the NewsServiceImpl session bean.
 */
public interface NewsService {

    NewsPostDO createNewsPost(ProjectPath projectPath, String title, String body, UserSessionKey... userSessionKey);

    void setNewsPost(ItemPath itemPath, String title, String body, UserSessionKey... userSessionKey);

    NewsPostDO getNewsPostData(ItemPath newsPostPath, UserSessionKey... userSessionKey);

    List<NewsPostData> getNews(ProjectPath projectPath, UserSessionKey... userSessionKey);

    List<NewsPostData> getNewsForWorkspace(UserSessionKey... userSessionKey);

    List<NewsPostData> getSiteNews(int numRows, UserSessionKey... userSessionKey);

    List<NewsPostData> getNewsForSOAP(ProjectPath projectPath, UserSessionKey... userSessionKey);

    /**
     * The only method taking a Filter and a recursive flag. It, listFeedNewsPosts and
     * getDirectProjectNewsForSoap are the three methods that declare SearchQuerySyntaxException.
     */
    NewsPostList listNewsPosts(ProjectPath projectPath, Filter filters, boolean recursive,
            UserSessionKey... userSessionKey) throws SearchQuerySyntaxException;

    List<NewsPostData> getCommunityNews(UserSessionKey... userSessionKey);

    /**
     * Also declares RBACPermissionDeniedException, the only method here to do so.
     */
    List<NewsPostData> listFeedNewsPosts(int numRows, UserSessionKey... userSessionKey)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException;

    /**
     * Returns a count rather than a list, and takes a userName explicitly besides the session key.
     */
    int getRecentNewsCount(int numDays, String userName, UserSessionKey... userSessionKey);

    List<NewsPostData> getDirectProjectNewsForSoap(UserSessionKey... userSessionKey) throws SearchQuerySyntaxException;

    /**
     * Values of newsSourceSet: 0 is the user's member projects. 1 adds projects reached through
     * groups. 2 is the community project's news. 3 is all projects for superusers and the user's
     * own projects otherwise. Any other value gives an empty list.
     */
    List<NewsPostData> getNewsForRest(int newsSourceSet, int numRows, UserSessionKey... userSessionKey);

    void deleteNewsPost(ItemPath newsPostPath, UserSessionKey... userSessionKey);

    /**
     * Takes the project and root folder keys directly rather than paths.
     */
    void initialize(ProjectKey projectId, FolderKey rootFolderId, UserSessionKey... userSessionKey);

    /**
     * Takes the Item entity itself rather than a path, and no session key.
     */
    void prepareForDeleteNewsPost(Item newsPost, boolean projectDeleteContext);

    void prepareForDeleteNewsApp(FolderKey newsAppFolderKey, boolean projectDeleteContext);

    /**
     * Keyed by entity name, not by project or post.
     */
    void clearCache(String entityName);
}
