/*
 * Declares the persistence operations for news posts: one creates a post entity from a news post
 * key, and the rest are read queries that return NewsPostData rows or a count. They filter by
 * project path, folder, user or date window, and several cap the number of rows.
 */
package com.galroto.ctf.news.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.dataobject.news.NewsPostData;
import com.galroto.ctf.news.model.NewsPost;
import com.jalvinex.sf.server.types.NewsPostKey;

import java.util.Date;
import java.util.List;
import java.util.Set;

public interface NewsPostRepository extends BaseRepository<NewsPost> {

    NewsPost create(NewsPostKey id, String title, String body);

    List<NewsPostData> findNews(String projectPath);

    List<NewsPostData> findCommunityNews(String folderPath, String folderParentPath);

    /**
     * Returns a single count rather than rows; the two dates bound the time window searched.
     */
    int findRecentNewsCount(Date lowerEndDate, Date upperEndDate, String userName);

    List<NewsPostData> findNewsForWorkspace(String userName);
    
    List<NewsPostData> findNewsForSOAP(String projectPath);

	List<NewsPostData> findNews(Set<String> projectPaths, int maxResults);

	List<NewsPostData> findSiteNewsForAdmin(int maxResults);
	
	List<NewsPostData> findNewsPostsFeed(String userName, int numRows);

    List<NewsPostData> findAllProjectNewsPostsForSoap(String userName);
    
    /**
     * Two overloads: one chooses its source from the user name and a group flag, the other from an
     * explicit set of project paths.
     */
    List<NewsPostData> getNewsPostsForRest(String userName, boolean onlyMyGroups, int numRows);
    
    List<NewsPostData> getNewsPostsForRest(Set<String> projectPaths, int numRows);

}
