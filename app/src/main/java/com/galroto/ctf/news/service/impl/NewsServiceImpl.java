/*
 * Exposes news operations as a singleton session bean, reachable through local and remote views,
 * and hands the actual work to an injected news helper. Before delegating, several methods fetch
 * the current user from the authentication service. They then choose what to return by project
 * view permission, super-user status, login state or an anonymous-access setting. For some list
 * operations a permission denial from the helper becomes a new NewsPostList, and a missing item on
 * delete becomes a system exception. The bean holds no state beyond its injected services, and
 * under bean-managed concurrency the container does not serialize calls to it.
 */
package com.galroto.ctf.news.service.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.core.model.Item;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.news.NewsPostData;
import com.galroto.ctf.news.ejb.impl.NewsHelperBean;
import com.galroto.ctf.news.service.NewsService;
import com.galroto.ctf.news.service.NewsServiceRemote;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.news.NewsPostDO;
import com.jalvinex.sf.server.services.news.NewsPostList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.NewsApplication;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

@Profiled
@Singleton
@Local(NewsService.class)
@Remote(NewsServiceRemote.class)
@Interceptors(SessionInterceptor.class)
@DependsOn("CacheServiceImpl")
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class NewsServiceImpl implements NewsService {

    @Inject
    private NewsHelperBean mNewsHelper;

    @EJB
    private CoreService coreService;

    @EJB
    private CacheService cacheService;

    @EJB
    private AuthenticationService authenticationService;

    @EJB
    private AccessControlService accessControlService;

    @Override
    public NewsPostDO createNewsPost(ProjectPath projectPath, String title, String body,
            UserSessionKey... userSessionKey) {
        // Project group paths are refused with an unchecked SfSystemException; for other projects,
        // the post goes into the folder that NewsApplication derives from the project path.
        if (projectPath.isProjectGroup()) {
            throw new SfSystemException("News not supported for project Group");
        }
        return mNewsHelper.createNewsPost(NewsApplication.getApplicationFolder(projectPath), title,
                body);
    }

    @Override
    public void setNewsPost(ItemPath itemPath, String title, String body,
            UserSessionKey... userSessionKey) {
        mNewsHelper.setNewsPost(itemPath, title, body);
    }

    @Override
    public NewsPostDO getNewsPostData(ItemPath newsPostPath, UserSessionKey... userSessionKey) {
        return mNewsHelper.getNewsPostData(newsPostPath);
    }

    @Override
    public List<NewsPostData> getNews(ProjectPath projectPath, UserSessionKey... userSessionKey) {
        UserDO user = authenticationService.getCurrentUser();
        List<NewsPostData> newsPosts = Collections.emptyList();
        // Posts come back only when the caller holds VIEW on the project; otherwise the result is
        // the immutable Collections.emptyList, which callers must not modify.
        if (accessControlService.hasPermission(projectPath, ProjectType.CATEGORY_VIEW.VIEW,
                projectPath)) {
            newsPosts = mNewsHelper.getNews(projectPath);
        }
        return newsPosts;
    }

    @Override
    public List<NewsPostData> getNewsForWorkspace(UserSessionKey... userSessionKey) {
        UserDO user = authenticationService.getCurrentUser();
        // Workspace news is keyed by the current user's name, so this needs a resolved current
        // user.
        return mNewsHelper.getNewsForWorkspace(user.getUsername());
    }

    @Override
    public List<NewsPostData> getSiteNews(int numRows, UserSessionKey... userSessionKey) {
        UserDO user = authenticationService.getCurrentUser();
        List<NewsPostData> newsPosts = Collections.emptyList();
        // Super users get the site-wide admin list; everyone else gets posts from the set of
        // projects the core service reports for them, both capped at numRows.
        if (user.getIsSuperUser()) {
            newsPosts = mNewsHelper.getSiteNewsForAdmin(numRows);
        } else {
            newsPosts = mNewsHelper.getNews(coreService.getAllProjectsForUser(), numRows);
        }
        return newsPosts;
    }

    @Override
    public List<NewsPostData> getNewsForSOAP(ProjectPath projectPath,
            UserSessionKey... userSessionKey) {
        UserDO user = authenticationService.getCurrentUser();
        List<NewsPostData> newsPosts = Collections.emptyList();
        if (accessControlService.hasPermission(projectPath, ProjectType.CATEGORY_VIEW.VIEW,
                projectPath)) {
            newsPosts = mNewsHelper.getNewsForSOAP(projectPath);
        }
        return newsPosts;
    }

    @Override
    public NewsPostList listNewsPosts(ProjectPath projectPath, Filter filters, boolean recursive,
            UserSessionKey... userSessionKey) throws SearchQuerySyntaxException {
        // A permission denial from the helper yields a new NewsPostList instead of propagating, so
        // a caller without access sees no posts rather than an error.
        try {
            return mNewsHelper.listNewsPosts(projectPath, filters, recursive);
        } catch (RBACPermissionDeniedException e) {
            return new NewsPostList();
        }
    }

    @Override
    public List<NewsPostData> getCommunityNews(UserSessionKey... userSessionKey) {
        return mNewsHelper.getCommunityNews();
    }

    @Override
    public List<NewsPostData> listFeedNewsPosts(int numRows, UserSessionKey... userSessionKey)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException {
        // Same denial handling as listNewsPosts, applied to the feed for the current user's name.
        try {
            UserDO user = authenticationService.getCurrentUser();
            return mNewsHelper.getNewsFeed(user.getUsername(), numRows);
        } catch (RBACPermissionDeniedException e) {
            return new NewsPostList();
        }
    }

    @Override
    public int getRecentNewsCount(int numDays, String userName, UserSessionKey... userSessionKey) {
        return mNewsHelper.getRecentNewsCount(numDays, userName);
    }

    @Override
    public List<NewsPostData> getDirectProjectNewsForSoap(UserSessionKey... userSessionKey)
            throws SearchQuerySyntaxException {
        try {
            final UserDO user = authenticationService.getCurrentUser();
            return mNewsHelper.getDirectProjectNewsForSoap(user.getUsername());
        } catch (RBACPermissionDeniedException e) {
            return new NewsPostList();
        }
    }

    /**
     * newsSourceSet picks the feed: 0 and 1 call the helper with onlyMyGroups false and true, 2
     * reads the community project, and 3 reads all projects or the user's own. Any other value
     * gives a new NewsPostList.
     */
    @Override
    public List<NewsPostData> getNewsForRest(int newsSourceSet, int numRows,
            UserSessionKey... userSessionKey) {
        UserDO user = authenticationService.getCurrentUser();
        switch (newsSourceSet) {
        case 0 :
            return mNewsHelper.
                    getNewsPostsForRest(user.getUsername(), false, numRows);

        case 1 :
            return mNewsHelper.
                        getNewsPostsForRest(user.getUsername(), true, numRows);
        case 2 : 
                // Community news is readable by a logged-in user, or by anyone when the
                // configuration allows anonymous access to the domain home; the only path then
                // sent is ProjectPath.LOOK_PROJECT_PATH.
                final boolean canReadCommunityNews = (user != null &&
                authenticationService.isLoggedIn()) ||
                SfConfiguration.getConfiguration().getAllowAnonymousAccessToDomainHome();
                if (canReadCommunityNews) {
                    Set<String> communityProjectPaths = new HashSet<String>();
                    communityProjectPaths.add(ProjectPath.LOOK_PROJECT_PATH
                            .getProjectPathString());
                    return mNewsHelper.getNewsPostsForRest(communityProjectPaths,
                            numRows);
                }
                return new NewsPostList();
        case 3 :
            if (user.getIsSuperUser()) {
                
                // A null argument here resolves to the two-argument (Set, int) overload, since the
                // other overload takes three arguments.
                return mNewsHelper.getNewsPostsForRest(null, numRows);
                
            } else {
                Set<String> projectPaths = coreService.getAllProjectsForUser();
                
                // A null or empty project set returns a new NewsPostList without calling the
                // helper.
                return (projectPaths != null && projectPaths.size() > 0)?
                            mNewsHelper.getNewsPostsForRest(projectPaths, numRows) :
                             new NewsPostList();

            }
        default:
                
            return new NewsPostList();

        }
    }

    @Override
    public void deleteNewsPost(ItemPath newsPostPath, UserSessionKey... userSessionKey) {
        // The path is resolved to a key before deletion. A NoSuchObjectException from deleteItem
        // is rethrown wrapped in SfSystemException, which must be unchecked because this method
        // declares no exceptions.
        ItemKey newsPostId = coreService.getItemKey(newsPostPath);
        try {
            coreService.deleteItem(newsPostId);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    @Override
    public void initialize(ProjectKey projectId, FolderKey rootFolderId,
            UserSessionKey... userSessionKey) {
        mNewsHelper.initialize(projectId, rootFolderId);
    }

    @Override
    public void prepareForDeleteNewsPost(Item newsPost, boolean projectDeleteContext) {
        mNewsHelper.prepareForDeleteNewsPost(newsPost, projectDeleteContext);

    }

    @Override
    public void prepareForDeleteNewsApp(FolderKey newsAppFolderKey, boolean projectDeleteContext) {
        mNewsHelper.prepareForDeleteNewsApp(newsAppFolderKey, projectDeleteContext);
    }

    @Override
    public void clearCache(String entityName) {
        mNewsHelper.clearCache(entityName);
    }
}
