package com.galroto.ctf.news.ejb.impl;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.core.model.Item;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.news.NewsPostData;
import com.galroto.ctf.news.model.NewsPost;
import com.galroto.ctf.news.repository.NewsPostRepository;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.apps.news.NewsPostListQuery;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.core.ProjectMemberList;
import com.jalvinex.sf.server.services.core.ProjectMemberRow;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.news.NewsPostDO;
import com.jalvinex.sf.server.services.news.NewsPostList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.NewsAppFolderKey;
import com.jalvinex.sf.server.types.NewsAppFolderType;
import com.jalvinex.sf.server.types.NewsApplication;
import com.jalvinex.sf.server.types.NewsPostKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

/**
 * A news post is stored twice under one key: as a core item holding title, folder, creator and
 * dates, and as a NewsPost row holding only the body. Methods that change posts also evict each
 * project member's "NewsFeed" cache entry so feeds are rebuilt.
 */
@Dependent
public class NewsHelperBean {

	@Inject
	private NewsPostRepository newsPostRepository;

	@EJB
	private CoreService coreService;

	@EJB
	private CacheService cacheService;

	@EJB
	private AuthenticationService authenticationService;

	/**
	 * Creates the News folder hierarchy
	 * 
	 * @param projectId
	 * @param rootFolderId
	 */
	public void initialize(ProjectKey projectId, FolderKey rootFolderId) {
		// The existence check makes repeated calls a no-op, so initializing a project that already
		// has a news folder does not fail. Checked errors are rethrown unchecked as
		// SfSystemException.
		try {
			// create a folder for the News Postings
			String folderName = NewsApplication.getApplicationFolderName();
			// check if a news application already exists (idempotency)
			if (!coreService.doesFolderExist(rootFolderId, folderName)) {
				coreService.createFolderExtension((FolderKey) TfKeyGenerator.generateOldWay(NewsAppFolderKey.class),
						rootFolderId, folderName, "News Postings",
						"News Postings associated with this project", (FolderType) NewsAppFolderType.getType());
			}

		}
		catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
		catch (ObjectAlreadyExistsException e) {
			throw new SfSystemException(e);
		}
		catch (InvalidNameException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * Creates a new news post in the desired folder. The news post has the
	 * passed title and content.
	 * 
	 * @param folderPath
	 *            the full path of the news application folder where the news
	 *            posting is to be created
	 * @param title
	 *            the title of the news posting
	 * @param body
	 *            the content of the news posting
	 * @return the data for the newly created NewsPosting
	 */
	public NewsPostDO createNewsPost(FolderPath folderPath, String title, String body) {
		// Both records share newsPostKey. The NewsPost row is created first and the item second,
		// and the create event fires only once both exist, because building the data object reads
		// the item. Returns null if the folder path or project cannot be resolved.
		try {
			Folder folder = (Folder) coreService.getFolderHandle(folderPath);
			NewsPostKey newsPostKey = TfKeyGenerator.generateOldWay(NewsPostKey.class);
			NewsPost newsPost = newsPostRepository.create(newsPostKey, title, body);
			coreService.createItemExtension(newsPostKey, folder, title);
			NewsPostDO newsPostData = this.getNewsPostData(newsPost);
			ItemEvent.notifyCreate(newsPostData);
			// Any member's feed may include this post, so each member's cached feed is dropped.
			ProjectMemberList projectMemberList = this.coreService.getProjectMembers(this.coreService
					.getProjectKey(folderPath.getProjectPath()), false, new UserSessionKey[0]);
			Iterator iterator = projectMemberList.iterator();
			while (iterator.hasNext()) {
				ProjectMemberRow projectMemberRow = (ProjectMemberRow) iterator.next();
				this.clearCache(projectMemberRow.getUsername());
			}
			return getNewsPostData(newsPost);
		}
		catch (NoSuchObjectException e) {
			return null;
		}
	}

	/**
	 * This method updates the news posts
	 * 
	 * @param itemPath
	 * @param title
	 * @param body
	 */
	public void setNewsPost(ItemPath itemPath, String title, String body) {
		// Captured before any change so the update event carries both the old and the new state.
		NewsPostDO originalDO = getNewsPostData(itemPath);

		try {
			ItemKey item = coreService.getItemKey(itemPath, new UserSessionKey[0]);
			ItemDO itemData = coreService.getItemData(item, new UserSessionKey[0]);
			itemData.setTitle(title);
			// The title lives on the item and the body on the NewsPost row, so both records are
			// updated.
			coreService.setItemData(itemData);
			NewsPost newsPost = newsPostRepository.find(item.getGuid());
			newsPost.setBody(body);
			ProjectMemberList projectMemberList = coreService.getProjectMembers(
					coreService.getProjectKey(itemPath.getProjectPath()), false, new UserSessionKey[0]);

			Iterator iterator = projectMemberList.iterator();
			while (iterator.hasNext()) {
				ProjectMemberRow projectMemberRow = (ProjectMemberRow) iterator.next();
				this.clearCache(projectMemberRow.getUsername());
			}
		}
		catch (InvalidPathException e) {
			throw new SfSystemException(e);
		}
		catch (FieldValueLengthException e) {
			throw new SfSystemException(e);
		}
		catch (VersionMismatchException e) {
			throw new SfSystemException(e);
		}
		catch (NoSuchObjectException e) {
		}

		NewsPostDO updateDO = getNewsPostData(itemPath);
		ItemEvent.notifyUpdate(originalDO, updateDO);
	}

	/**
	 * clear the cache
	 * 
	 * @param username
	 *            cache belongs to the username
	 */
	public void clearCache(String username) {
		// A no-op when the user has no cached feed.
		Object cachedObjObject = cacheService.getCachedObject("NewsFeed", username);
		if (cachedObjObject != null) {
			cacheService.removeCachedObject("NewsFeed", username);
		}
	}

	/**
	 * Constructs news data object corresponding to the given news post
	 * 
	 * @param newsPost
	 * 
	 */
	private NewsPostDO getNewsPostData(NewsPost newsPost) {
		// The item is looked up with a key built from the entity id, which is also the item id. A
		// missing item is rethrown as SfSystemException.
		try {
			NewsPostDO newsPostData = new NewsPostDO();
			Item item = (Item) coreService.getItemHandle(new NewsPostKey(newsPost.getId()));
			coreService.copyItemData(newsPostData, item);
			copyNewsPostData(newsPostData, newsPost);
			return newsPostData;
		}
		catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * The item is read first, and its id then locates the NewsPost row. A missing row
	 * (NoResultException) is rethrown as SfSystemException.
	 */
	public NewsPostDO getNewsPostData(ItemPath newsPostPath) {
		try {
			NewsPostDO newsPostData = new NewsPostDO();
			Item item = (Item) coreService.getItemHandle(newsPostPath);
			coreService.copyItemData(newsPostData, item);
			NewsPost newsPost = newsPostRepository.find(newsPostData.getId().getGuid());
			copyNewsPostData(newsPostData, newsPost);
			return newsPostData;
		}
		catch (NoResultException e) {
			throw new SfSystemException(e);
		}
	}

	private void copyNewsPostData(NewsPostDO newsPostData, NewsPost newsPost) {
		newsPostData.setBody(newsPost.getBody());
	}

	/**
	 * Returns list of all the news for the given projectPath
	 * 
	 * @param projectPath
	 * @return
	 */
	public List<NewsPostData> getNews(ProjectPath projectPath) {
		return newsPostRepository.findNews(projectPath.getProjectPathString());
	}

	/**
	 * finds the news for the workspace
	 * 
	 * @param username
	 * @return
	 */
	public List<NewsPostData> getNewsForWorkspace(String username) {
		return newsPostRepository.findNewsForWorkspace(username);
	}

	public List<NewsPostData> getNewsForSOAP(ProjectPath projectPath) {
		return newsPostRepository.findNewsForSOAP(projectPath.getProjectPathString());
	}

	/**
	 * returns filtered news posts for the given filter
	 * 
	 * @param projectPath
	 * @param filters
	 * @param recursive
	 * @return filtered news post
	 * @throws SearchQuerySyntaxException
	 * @throws RBACPermissionDeniedException
	 */
	public NewsPostList listNewsPosts(ProjectPath projectPath, Filter filters, boolean recursive)
			throws SearchQuerySyntaxException, RBACPermissionDeniedException {
		return NewsPostListQuery.executeQuery(projectPath, filters, recursive);
	}

	/**
	 * Returns list of all the news associated with the community projects
	 * 
	 * @return
	 */
	public List<NewsPostData> getCommunityNews() {
		return newsPostRepository.findCommunityNews(NewsApplication.getApplicationFolderName(),
				ProjectPath.LOOK_PROJECT_PATH.getProjectPathString());
	}

	public List<NewsPostData> getNewsFeed(String username, int numRows)
			throws SearchQuerySyntaxException, RBACPermissionDeniedException {
		return newsPostRepository.findNewsPostsFeed(username, numRows);
	}

	/**
	 * used to fetch the user news for direct projects.
	 * 
	 * @param username
	 * @return
	 * @throws SearchQuerySyntaxException
	 * @throws RBACPermissionDeniedException
	 */
	public List<NewsPostData> getDirectProjectNewsForSoap(String username) throws SearchQuerySyntaxException,
			RBACPermissionDeniedException {
		return newsPostRepository.findAllProjectNewsPostsForSoap(username);
	}

	/**
	 * returns the news post count.
	 * 
	 * @param numDays
	 * @param username
	 * @return
	 */
	public int getRecentNewsCount(int numDays, String username) {
		// Calendar is lenient by default, so a day below 1 rolls back into earlier months. For
		// example, on 5 March with numDays 10 the day becomes -5, which normalizes to 23 February.
		// Time of day is kept, so the window spans numDays calendar days ending now. A negative
		// numDays puts the lower bound after now, and BETWEEN then matches nothing.
		GregorianCalendar oldDateCalendar = new GregorianCalendar();
		oldDateCalendar.set(Calendar.DAY_OF_MONTH, oldDateCalendar.get(Calendar.DAY_OF_MONTH)
				- numDays);
		Date lowerDateBound = oldDateCalendar.getTime();
		Date upperDateBound = new Date();
		return newsPostRepository.findRecentNewsCount(lowerDateBound, upperDateBound, username);
	}

	/**
	 * Create news post delete entry in audit table in delete stage if already
	 * delete news post then delete entry is not created
	 * 
	 * @param newsPost
	 * @param projectDeleteContext
	 */
	public void prepareForDeleteNewsPost(Item newsPost, boolean projectDeleteContext) {
		// The post's data is read before deletion, since the delete event needs its current state.
		ItemPath newsPostPath = coreService.getItemPath(newsPost);
		NewsPostDO newsPostDO = getNewsPostData(newsPostPath);
		ItemEvent.notifyDelete(newsPostDO, projectDeleteContext);
		// If the project cannot be resolved, the caches are left as they are and no error is
		// raised.
		try {
			ProjectMemberList projectMemberList = coreService.getProjectMembers(coreService
					.getProjectKey(newsPostPath.getProjectPath()), false, new UserSessionKey[0]);
			Iterator iterator = projectMemberList.iterator();
			while (iterator.hasNext()) {
				ProjectMemberRow projectMemberRow = (ProjectMemberRow) iterator.next();
				String memberName = projectMemberRow.getUsername();
				this.clearCache(memberName);
			}
		}
		catch (NoSuchObjectException e) {
		}

	}

	/**
	 * we need to create delete entry in audit table for newsapp folder while
	 * deleting a project.
	 * 
	 * @param newsAppFolderKey
	 * @param projectDeleteContext
	 */
	public void prepareForDeleteNewsApp(FolderKey newsAppFolderKey, boolean projectDeleteContext) {
		// This only emits the delete event for the folder and removes nothing itself. A missing
		// folder is rethrown as SfSystemException.
		try {
			FolderDO newsAppFolderDO = this.coreService.getFolderData(newsAppFolderKey, new UserSessionKey[0]);
			FolderEvent.notifyDelete(newsAppFolderDO, projectDeleteContext);
		}
		catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * Returns news by a set of project paths, with a limit to the number
	 */
	public List<NewsPostData> getNews(Set<String> projectPaths, int limit) {
		return newsPostRepository.findNews(projectPaths, limit);
	}

	public List<NewsPostData> getSiteNewsForAdmin(int limit) {
		return newsPostRepository.findSiteNewsForAdmin(limit);
	}

	public List<NewsPostData> getNewsPostsForRest(String username, boolean includeGroupMembership, int limit) {
		return newsPostRepository.getNewsPostsForRest(username, includeGroupMembership, limit);
	}

	public List<NewsPostData> getNewsPostsForRest(Set<String> projectPaths, int limit) {
		return newsPostRepository.getNewsPostsForRest(projectPaths, limit);
	}
}
