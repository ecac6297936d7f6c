/*
 * Implements the news post repository on JPA. Most lookups run named queries with bound
 * parameters, while the cross-project and REST lookups build native SQL at run time. The native
 * queries join the item, folder, project, user and news_post tables and keep only undeleted items
 * in undeleted folders whose path is 'news'. They sort newest first and map rows through named
 * result-set mappings. Large project-path sets are split into chunks of at most 1000, inlined as
 * quoted literals and joined by OR. Both public REST overloads turn their arguments into an
 * integer source code and hand off to one private builder.
 */
package com.galroto.ctf.news.repository.impl;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.dataobject.news.NewsPostData;
import com.galroto.ctf.news.model.NewsPost;
import com.galroto.ctf.news.repository.NewsPostRepository;
import com.google.common.collect.Lists;
import com.jalvinex.sf.server.types.NewsPostKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import javax.enterprise.context.Dependent;
import javax.persistence.Query;

@Dependent
public class NewsPostRepositoryImpl extends BaseRepositoryImpl<NewsPost>
        implements NewsPostRepository {

    public NewsPostRepositoryImpl() {
        super(NewsPost.class);
    }

    @Override
    public NewsPost create(NewsPostKey id, String title, String body) {
        // Builds a NewsPost whose id is the key's GUID and stores the body, then persists it
        // through the base create; the same instance is returned to the caller.
        NewsPost newsPost = new NewsPost();
        newsPost.setId(id.getGuid());
        newsPost.setBody(body);
        super.create(newsPost);
        return newsPost;
    }

    @Override
    public List<NewsPostData> findNewsForWorkspace(String userName) {
        // Binds only the user name and applies no row cap, while findNewsPostsFeed runs this same
        // named query with a limit.
        final Query query = getEntityManager().createNamedQuery("NewsPost.findNewsForWorkspace");
        query.setParameter("username", userName);
        return query.getResultList();
    }

    @Override
    public List<NewsPostData> findNews(String projectPath) {
        // Bound to a single project path; findNewsForSOAP differs only in the named query it runs.
        Query query = getEntityManager().createNamedQuery("NewsPost.findNewsForGivenProject");
        query.setParameter("projectPath", projectPath);
        return query.getResultList();
    }
    
    @Override
    public List<NewsPostData> findNewsForSOAP(String projectPath) {
        Query query = getEntityManager().createNamedQuery("NewsPost.findNewsForGivenProjectForSOAP");
        query.setParameter("projectPath", projectPath);
        return query.getResultList();
    }
    
    @Override
    public List<NewsPostData> findCommunityNews(String folderPath, String folderParentPath) {
        Query query = getEntityManager().createNamedQuery("NewsPost.listCommunityNewsPosts");
        // Community news is capped at ten rows whatever the caller wants, and folderParentPath is
        // bound to the query's projectPath parameter.
        query.setMaxResults(10);
        query.setParameter("folderPath", folderPath);
        query.setParameter("projectPath", folderParentPath);
        return query.getResultList();
    }

    @Override
    public int findRecentNewsCount(Date lowerEndDate, Date upperEndDate, String userName) {
        Query query = getEntityManager().createNamedQuery("NewsPost.findRecentNewsCount");
        query.setParameter("lowerEndDate", lowerEndDate);
        query.setParameter("upperEndDate", upperEndDate);
        query.setParameter("username", userName);
        // The count comes back as a Number and is narrowed with intValue, so it works whether the
        // provider returns Long, Integer or BigDecimal; a value beyond int range is truncated.
        return ((Number) query.getSingleResult()).intValue();
    }
    
    
    @Override
    public List<NewsPostData> findNews(Set<String> projectPaths, int maxResults) {
        
        // A null or empty set returns an immutable empty list without touching the database;
        // otherwise the joiner below would emit only its prefix and suffix, an IN list with
        // nothing in it.
        if (projectPaths == null || projectPaths.size() == 0) {
            return Collections.emptyList();
        }
        
        // PROJECT-PATHS-QUERY-STRING is a token that is replaced textually below; the select
        // aliases are the column names the result-set mapping sees, and dateCreated is the alias
        // the ordering uses.
        StringBuilder queryBuilder = new StringBuilder(" select  i.id        as itemId,          p.path           as projectPath,"
                + "          p.title          as projectTitle,          i.title          as title,"
                + "          i.date_created   as dateCreated,          u.full_name      as createdByFullName,"
                + "          np.body          as body"
                + "  from    folder f,"
                + "          item i,"
                + "          sfuser u,"
                + "          project p,"
                + "          news_post np"
                + "  where   np.id = i.id"
                + "          and i.folder_id = f.id"
                + "          and f.project_id = p.id"
                + "          and i.created_by_id = u.id"
                + "          and f.path = 'news'"
                + "          and i.is_deleted <> '1'"
                + "          and f.is_deleted <> '1'"
                + "          and ( PROJECT-PATHS-QUERY-STRING ) "
                + " order by dateCreated desc ");
        
        String baseQueryString = queryBuilder.toString();
                
        // Splits the paths into consecutive chunks of at most 1000, so 2500 paths give chunks of
        // 1000, 1000 and 500; partition needs a List, and the set's iteration order decides which
        // chunk each path lands in.
        List<List<String>> partitions = Lists.partition(new ArrayList<>(projectPaths), 1000);
        
        // Each chunk becomes its own IN list and the lists are joined by OR: chunks [a, b] and [c]
        // give " p.path in ( 'a', 'b' ) or p.path in ( 'c' ) ".
        StringJoiner sj = new StringJoiner(" ) or p.path in ( ", " p.path in ( ", " ) ");
        
        partitions.forEach( (part) -> {
            StringJoiner pathsString = new StringJoiner("', '", "'", "'");
            // quotes are doubled so a path cannot end the SQL literal
            part.forEach( (s) -> {pathsString.add(s.replace("'", "''"));} );            
            
            sj.add(pathsString.toString());
            
        });
        
        // The token sits inside parentheses in the base query, so the OR chain stays grouped and
        // cannot loosen the AND conditions around it.
        String finalQueryString = baseQueryString.replace("PROJECT-PATHS-QUERY-STRING", sj.toString());
        
        Query query = getEntityManager().createNativeQuery(finalQueryString, "NewsPost.newsPostDataAcrossProjects");
        // The limit applies after the descending order, so callers get the newest posts; JPA
        // rejects a negative value with IllegalArgumentException.
        query.setMaxResults(maxResults);
        return query.getResultList();
    }

    
    
	@Override
	public List<NewsPostData> findSiteNewsForAdmin(int numRows) {
		// numRows goes straight to setMaxResults, without the positive check that the REST builder
		// applies.
		Query query = getEntityManager().createNamedQuery("NewsPost.findSiteNewsForAdmin");
        query.setMaxResults(numRows);
        return query.getResultList();
	}


	@Override
	public List<NewsPostData> findNewsPostsFeed(String userName, int numRows) {
		// Same named query as findNewsForWorkspace, limited to numRows.
		Query query = getEntityManager().createNamedQuery("NewsPost.findNewsForWorkspace");
        query.setParameter("username", userName);
        query.setMaxResults(numRows);
        return query.getResultList();
	}


	@Override
	public List<NewsPostData> findAllProjectNewsPostsForSoap(String userName) {
		Query query = getEntityManager().createNamedQuery("NewsPost.findAllNewsPostsForSoap");
        query.setParameter("username", userName);        
        return query.getResultList();
	}


	@Override
	public List<NewsPostData> getNewsPostsForRest(String userName,
			boolean onlyMyGroups, int numRows) {
		// onlyMyGroups true selects source 1 (membership or group-role projects) and false selects
		// source 0 (direct project membership); no path set is passed.
		int newsPostSource = onlyMyGroups? 1 : 0;
		return getNewsPostsForRest(newsPostSource, numRows, userName, null);
	}


	@Override
	public List<NewsPostData> getNewsPostsForRest(Set<String> projectPaths,
			int numRows) {
		// Source 2 restricts results to explicit paths; the builder treats a null or empty set as
		// every project at or under 'projects'.
		int newsPostSource = 2;
		return getNewsPostsForRest(newsPostSource, numRows, null, projectPaths);
	}
	

	@SuppressWarnings("unchecked")
	private List<NewsPostData> getNewsPostsForRest(int newsPostSource, int numRows, String userName, Set<String> projectPaths) {
		
		Map<String, String> parameters = new HashMap<String, String>();
		StringBuilder selectBuilder = new StringBuilder();
		selectBuilder.append(" select i.id as itemId, ");
		selectBuilder.append(" f.path as folderPath, ");
		selectBuilder.append(" p.id as projectId, ");
		selectBuilder.append(" p.path as projectPath, ");
		selectBuilder.append(" p.title as projectTitle, ");
		selectBuilder.append(" i.title as title, ");
		selectBuilder.append(" i.date_created as dateCreated, ");
		selectBuilder.append(" u1.username as createdByUserName, ");
		selectBuilder.append(" u1.full_name as createdByFullName, ");
		selectBuilder.append(" i.date_last_modified as dateModified, ");
		selectBuilder.append(" u2.username as modifiedByUserName, ");
		selectBuilder.append(" u2.full_name as modifiedByFullName, ");
		selectBuilder.append(" np.body as body ");
		StringBuilder fromBuilder = new StringBuilder();
		fromBuilder.append(" from folder f, item i, project p, sfuser u1, sfuser u2, news_post np ");
		StringBuilder whereBuilder = new StringBuilder();
		whereBuilder.append(" where np.id=i.id ");
		whereBuilder.append(" and i.folder_id=f.id ");
		whereBuilder.append(" and f.project_id=p.id ");
		whereBuilder.append(" and i.created_by_id=u1.id ");
		whereBuilder.append(" and i.last_modified_by_id=u2.id ");
		whereBuilder.append(" and f.path='news' ");
		whereBuilder.append(" and i.is_deleted <>'1' ");
		whereBuilder.append(" and f.is_deleted <> '1' ");
		
		if (newsPostSource == 0) {
			if (!StringUtil.isEmpty(userName)) {
				parameters.put("username", userName);
			}
			
			// Source 0 adds a third user alias and projectmembership, so only projects where the
			// named user is a member remain, and it also drops deleted projects.
			fromBuilder.append(", sfuser u3, projectmembership pm ");
			whereBuilder.append(" and p.is_deleted <> '1' ");
			whereBuilder.append(" and pm.member_id=u3.id ");
			whereBuilder.append(" and u3.username=:username ");
			whereBuilder.append(" and p.id=pm.project_id ");
		} else if (newsPostSource == 1) {
			if (!StringUtil.isEmpty(userName)) {
				parameters.put("username", userName);
			}
			// Source 1 requires the path to be in the union of two subqueries: projects where the
			// user is a direct member, and projects that have a role group for a group containing
			// the user or the 'system' account. Both subqueries count only undeleted paths under
			// 'projects.' and share one :username binding.
			StringBuilder u1Builder = new StringBuilder();
			u1Builder.append(" ( select p1.path from sfuser u3, project p1, projectmembership pm ");
			u1Builder.append(" where pm.member_id = u3.id ");
			u1Builder.append(" and u3.username=:username ");
			u1Builder.append(" and p1.path like 'projects.%' ");
			u1Builder.append(" and p1.is_deleted <> '1' ");
			u1Builder.append(" and p1.id=pm.project_id) ");
			StringBuilder u2Builder = new StringBuilder();
			u2Builder.append(" ( select p2.path from role_group rg, sfuser u4, project p2, groupmembership gm ");
			u2Builder.append(" where gm.member_id = u4.id ");
			u2Builder.append(" and (u4.username = :username or u4.username ='system') ");
			u2Builder.append(" and p2.path like 'projects.%' ");
			u2Builder.append(" and p2.is_deleted <> '1' ");
			u2Builder.append(" and p2.id=rg.project_id ");
			u2Builder.append(" and gm.group_id=rg.group_id) ");
			whereBuilder.append(" and p.path in (");
			whereBuilder.append(u1Builder);
			whereBuilder.append(" union ");
			whereBuilder.append(u2Builder);
			whereBuilder.append(" ) ");
		} else if (newsPostSource == 2) {
			if (projectPaths != null && !projectPaths.isEmpty()) {
				// A single path is bound as a parameter rather than inlined; with more paths, the
				// same chunked IN-list scheme as findNews is used, wrapped in parentheses so the
				// OR chain stays inside the AND conditions.
				if (projectPaths.size() == 1) {
					parameters.put("projectPath", projectPaths.iterator().next());
					whereBuilder.append(" and p.path = :projectPath ");
				} else {
					
					List<List<String>> partitions = Lists.partition(new ArrayList<>(projectPaths), 1000);
			        
			        StringJoiner sj = new StringJoiner(" ) or p.path in ( ", " p.path in ( ", " ) ");
			        
			        partitions.forEach( (part) -> {
			            StringJoiner pathsString = new StringJoiner("', '", "'", "'");
			            // quotes are doubled so a path cannot end the SQL literal
			            part.forEach( (s) -> {pathsString.add(s.replace("'", "''"));} );            
			            
			            sj.add(pathsString.toString());			            
			        });
			        
			        whereBuilder.append(" and ( " + sj.toString() + ") ");
				}
			} else {
				// With no paths, the filter admits the root 'projects' path and every path beneath
				// it.
				whereBuilder.append(" and ( p.path = 'projects' or p.path like 'projects.%' ) ");
			}
		}
		
		// Ordering by the dateCreated alias puts the newest posts first, and rows go through the
		// NewsPost.restNewsPostData mapping, whose column names the select aliases must match.
		final Query query = getEntityManager().createNativeQuery((selectBuilder.toString() + fromBuilder.toString() + whereBuilder.toString() + " order by dateCreated desc "), "NewsPost.restNewsPostData");
		// Zero or a negative numRows means no row limit, which also keeps setMaxResults from
		// rejecting a negative value.
		if (numRows > 0) {
			query.setMaxResults(numRows);
		}
		// Map keys are the placeholder names used in the SQL, so each entry fills one :name in the
		// text.
		if (!parameters.isEmpty()) {
			for (String key:parameters.keySet()) {
				query.setParameter(key, parameters.get(key));
			}
		}
        return query.getResultList();
	}

}
