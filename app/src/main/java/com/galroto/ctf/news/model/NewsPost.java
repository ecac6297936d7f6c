/*
 * Maps the news_post table, which keeps only a post's body under the id of its core item, and
 * declares the queries that join it back to item, folder, project and user rows to build
 * NewsPostData results. The JPQL named queries build results through constructor expressions. The
 * native queries name their columns with aliases, and the SqlResultSetMapping entries pass those
 * columns, matched by name and in the listed order, to NewsPostData constructors. Every listing
 * query drops deleted items and returns the most recent posts first, while the recent-count query
 * returns a single count. Queries and mappings are looked up by their name strings, so renaming
 * one means changing every place that refers to it.
 */
package com.galroto.ctf.news.model;

import com.galroto.ctf.dataobject.news.NewsPostData;

import java.io.Serializable;

import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.SqlResultSetMappings;
import javax.persistence.Table;

/**
 * In the native SQL, deletion is a flag compared with '1', and each listing query also skips posts
 * in deleted folders. Project scope uses LIKE 'projects.%', which matches projects.alpha but not
 * projects itself, and the admin site query adds p.path = 'projects' so that path is also
 * included. The workspace and recent-count queries accept a project when the user is a direct
 * member, or when a group holding the user, or the user named system, is tied to it through
 * role_group. UNION yields each path once, and BETWEEN includes both date bounds. The inner p in
 * the count subquery is scoped to that subquery.
 */
@Entity
@Table(name = "news_post")
@NamedQueries({
		// JPQL constructor expressions pass values by position, so each select list must match a
		// NewsPostData constructor in order and type; the two queries here use different orders.
		// The community query takes the folder path as a parameter. The SOAP query fixes it to
		// 'news', limits results to non-deleted projects below 'projects' where the user is a
		// direct member, and joins u2 only to match the username. Both return the most recently
		// modified posts first and skip deleted items.
		@NamedQuery(
				name = "NewsPost.listCommunityNewsPosts",
				query = "SELECT new com.galroto.ctf.dataobject.news.NewsPostData(" +
						"       i.id," +
						"       i.folder.id," +
						"       f.project.id," +
						"       f.path," +
						"       p.path," +
						"       i.name," +
						"       i.title," +
						"       i.dateCreated," +
						"       i.dateLastModified," +
						"       u.username," +
						"       u.fullName," +
						"       u1.username," +
						"       u1.fullName," +
						"       p.title," +
						"       np.body) FROM" +
						"        Folder f," +
						"       Item i," +
						"       JPAUser u," +
						"       Project p," +
						"       NewsPost np," +
						"       JPAUser u1 WHERE" +
						"         np.id = i.id" +
						"        AND i.folder.id = f.id" +
						"        AND f.project.id = p.id" +
						"        AND i.createdBy = u.id" +
						"        AND i.lastModifiedBy =u1.id" +
						"        AND f.path = :folderPath" +
						"        AND i.deleted = false" +
						"        AND p.path = :projectPath ORDER BY" +
						"       i.dateLastModified DESC"),
		@NamedQuery(name = "NewsPost.findAllNewsPostsForSoap", query = "       SELECT new com.galroto.ctf.dataobject.news.NewsPostData(" +
						"       i.id," +
						"       f.path," +
						"       f.project.id," +
						"       p.path," +
						"       p.title," +
						"       i.title," +
						"       i.dateCreated," +
						"       u.username," +
						"       u.fullName," +
						"       i.dateLastModified," +
						"       u1.username," +
						"       u1.fullName," +
						"       np.body) FROM" +
						"       Folder f," +
						"       Item i," +
						"       JPAUser u," +
						"       JPAUser u1," +
						"       Project p," +
						"       NewsPost np," +
						"       JPAUser u2," +
						"       ProjectMembership pm WHERE" +
						"       np.id = i.id" +
						"        AND i.folder.id = f.id" +
						"        AND f.project.id = p.id" +
						"        AND i.createdBy = u.id" +
						"        AND i.lastModifiedBy = u1.id" +
						"        AND f.path='news'" +
						"        AND i.deleted = false" +
						"        AND pm.member = u2.id" +
						"        AND u2.username=:username" +
						"        AND p.path LIKE 'projects.%'" +
						"        AND p.deleted = false" +
						"        AND p.id = pm.project ORDER BY" +
						"       i.dateLastModified DESC") })
@NamedNativeQueries(value = {
		@NamedNativeQuery(name = "NewsPost.findNewsForGivenProject",
				query = "select "
						+ " i.id                  as itemId, "
						+ "        f.path                as folderPath, "
						+ "        p.path                as projectPath, "
						+ "        p.title               as projectTitle, "
						+ "        i.title               as title, "
						+ "        i.date_last_modified  as dateLastModified, "
						+ "        u.full_name           as lastModifiedByFullName, "
						+ "        np.body               as body from "
						+ "   folder f, "
						+ "        item i, "
						+ "        sfuser u, "
						+ "        project p, "
						+ "        news_post np where "
						+ "  np.id = i.id "
						+ "         and i.folder_id = f.id "
						+ "        and f.project_id = p.id "
						+ "        and i.last_modified_by_id = u.id "
						+ "        and f.path='news' "
						+ "        and i.is_deleted <> '1' "
						+ "        and f.is_deleted <> '1' "
						+ "        and p.path = :projectPath order by i.date_last_modified desc", resultSetMapping = "NewsPost.projectNewsPostData"),
		@NamedNativeQuery(name = "NewsPost.findNewsForGivenProjectForSOAP",
				query = "select "
						+ " i.id                  as itemId, "
						+ "        f.path                as folderPath, "
						+ "        p.id                  as projectId, "
						+ "        p.path                as projectPath, "
						+ "        p.title               as projectTitle, "
						+ "        i.title               as title, "
						+ "        i.date_created        as dateCreated, "
						+ "        u.username            as createdByUserName, "
						+ "        u.full_name           as createdByFullName, "
						+ "        i.date_last_modified  as dateModified, "
						+ "        u1.username           as modifiedByUserName, "
						+ "        u1.full_name          as modifiedByFullName, "
						+ "        np.body               as body from "
						+ "   folder f, "
						+ "        item i, "
						+ "        sfuser u, "
						+ "        sfuser u1, "
						+ "        project p, "
						+ "        news_post np where "
						+ "  np.id = i.id "
						+ "         and i.folder_id = f.id "
						+ "        and f.project_id = p.id "
						+ "        and i.created_by_id = u.id "
						+ "        and i.last_modified_by_id = u1.id "
						+ "        and f.path='news' "
						+ "        and i.is_deleted <> '1' "
						+ "        and f.is_deleted <> '1' "
						+ "        and p.path = :projectPath order by i.date_last_modified desc", resultSetMapping = "NewsPost.projectNewsPostDataForSOAP"),
		@NamedNativeQuery(
				name = "NewsPost.findNewsForWorkspace",
				query = "select "
						+ " i.id                  as itemId, "
						+ "        f.path                as folderPath, "
						+ "        p.id                  as projectId, "
						+ "        p.path                as projectPath, "
						+ "        p.title               as projectTitle, "
						+ "        i.title               as title, "
						+ "        i.date_created        as dateCreated, "
						+ "        u3.username           as createdByUsername, "
						+ "        u3.full_name          as createdByFullName, "
						+ "        i.date_last_modified  as dateModified, "
						+ "        u.username            as modifiedByUserName, "
						+ "        u.full_name           as modifiedByFullName, "
						+ "        np.body               as body from "
						+ "   folder f, "
						+ "        item i, "
						+ "        sfuser u3, "
						+ "        sfuser u, "
						+ "        project p, "
						+ "        news_post np where" + "   np.id = i.id" + "         and i.folder_id = f.id "
						+ "        and f.project_id = p.id " + "        and i.created_by_id = u3.id "
						+ "        and i.last_modified_by_id = u.id " + "        and f.path='news' "
						+ "        and i.is_deleted <> '1' " + "        and f.is_deleted <> '1' "
						+ "        and p.path in ( "
						+ "           ( "
						+ "            select  p1.path "
						+ "            from    sfuser u1, "
						+ "                    project p1, "
						+ "                    projectmembership pm "
						+ "             where   pm.member_id = u1.id "
						+ "                    and u1.username = :username "
						+ "                    and p1.path like 'projects.%' "
						+ "                    and p1.is_deleted <> '1' "
						+ "                    and p1.id = pm.project_id "
						+ "          ) "
						+ "          union "
						+ "           ( "
						+ "            select  p2.path "
						+ "            from    role_group rg, "
						+ "                    sfuser u2, "
						+ "                    project p2, "
						+ "                    groupmembership gm "
						+ "             where   gm.member_id = u2.id "
						+ "                    and (u2.username = :username or u2.username ='system') "
						+ "                    and p2.path like 'projects.%' "
						+ "                    and p2.is_deleted <> '1' "
						+ "                    and p2.id = rg.project_id "
						+ "                    and gm.group_id = rg.group_id "
						+ "           ) " + "        ) order by i.date_last_modified desc", resultSetMapping = "NewsPost.workspaceNewsPostData"),
		@NamedNativeQuery(name = "NewsPost.findSiteNewsForAdmin", query = " select "
				+ " i.id             as itemId, "
				+ "         p.path           as projectPath, "
				+ "         p.title          as projectTitle, "
				+ "         i.title          as title, "
				+ "         i.date_created   as dateCreated, "
				+ "         u.full_name      as createdByFullName, "
				+ "         np.body          as body "
				+ " from    folder f, "
				+ "         item i, "
				+ "         sfuser u, "
				+ "         project p, "
				+ "         news_post np "
				+ " where "
				+ "  np.id = i.id "
				+ "         and i.folder_id = f.id "
				+ "         and f.project_id = p.id "
				+ "         and i.created_by_id = u.id "
				+ "         and f.path = 'news' "
				+ "         and i.is_deleted <> '1' "
				+ "         and f.is_deleted <> '1' "
				+ "         and ( p.path = 'projects' or p.path like 'projects.%' ) "
				+ " order by dateCreated desc ", resultSetMapping = "NewsPost.newsPostDataAcrossProjects"),

		@NamedNativeQuery(
				name = "NewsPost.findRecentNewsCount",
				query = "SELECT count(np.id)  FROM " +
						"        folder f, " +
						"        item i, " +
						"        project p, " +
						"        news_post np " +
						" WHERE " +
						"        np.id = i.id " +
						"         AND i.folder_id = f.id " +
						"         AND f.project_id = p.id " +
						"         AND i.date_created BETWEEN :lowerEndDate AND :upperEndDate " +
						"         AND i.is_deleted <> '1' " +
						"         AND p.path IN ( (SELECT " +
						"      p.path FROM " +
						"      sfuser u, " +
						"      project p, " +
						"      projectmembership pm WHERE " +
						"      pm.member_id = u.id " +
						"      AND u.username = :username " +
						"      AND p.path LIKE 'projects.%' " +
						"      AND p.is_deleted <> '1' " +
						"      AND p.id = pm.project_id) UNION (SELECT " +
						"      p.path " +
						"     FROM " +
						"      role_group role_group, " +
						"      sfuser u, " +
						"      project p, " +
						"      groupmembership gm WHERE " +
						"      gm.member_id = u.id " +
						"       AND (u.username = :username OR u.username ='system') " +
						"       AND p.path LIKE 'projects.%' " +
						"       AND p.is_deleted <> '1' " +
						"       AND p.id = role_group.project_id " +
						"       AND gm.group_id = role_group.group_id))"), })
@SqlResultSetMappings(value = {
		@SqlResultSetMapping(name = "NewsPost.projectNewsPostData", classes = { @ConstructorResult(targetClass = NewsPostData.class, columns = {
				@ColumnResult(name = "itemId"), @ColumnResult(name = "folderPath"),
				@ColumnResult(name = "projectPath"), @ColumnResult(name = "projectTitle"),
				@ColumnResult(name = "title"), @ColumnResult(name = "dateLastModified"),
				@ColumnResult(name = "lastModifiedByFullName"), @ColumnResult(name = "body") }) }),

		@SqlResultSetMapping(
				name = "NewsPost.workspaceNewsPostData",
				classes = { @ConstructorResult(
						targetClass = NewsPostData.class,
						columns = {
								@ColumnResult(name = "itemId"),
								@ColumnResult(name = "folderPath"),
								@ColumnResult(name = "projectId"),
								@ColumnResult(name = "projectPath"),
								@ColumnResult(name = "projectTitle"),
								@ColumnResult(name = "title"),
								@ColumnResult(name = "dateCreated"),
								@ColumnResult(name = "createdByUserName"),
								@ColumnResult(name = "createdByFullName"),
								@ColumnResult(name = "dateModified"),
								@ColumnResult(name = "modifiedByUserName"),
								@ColumnResult(name = "modifiedByFullName"),
								@ColumnResult(name = "body")

						}) }),
		@SqlResultSetMapping(name = "NewsPost.newsPostDataAcrossProjects", classes = { @ConstructorResult(targetClass = NewsPostData.class, columns = {
				@ColumnResult(name = "itemId"), @ColumnResult(name = "projectPath"),
				@ColumnResult(name = "projectTitle"), @ColumnResult(name = "title"),
				@ColumnResult(name = "dateCreated"), @ColumnResult(name = "createdByFullName"),
				@ColumnResult(name = "body") }) }),
		@SqlResultSetMapping(
				name = "NewsPost.projectNewsPostDataForSOAP",
				classes = { @ConstructorResult(
						targetClass = NewsPostData.class,
						columns = {
								@ColumnResult(name = "itemId"),
								@ColumnResult(name = "folderPath"),
								@ColumnResult(name = "projectId"),
								@ColumnResult(name = "projectPath"),
								@ColumnResult(name = "projectTitle"),
								@ColumnResult(name = "title"),
								@ColumnResult(name = "dateCreated"),
								@ColumnResult(name = "createdByUserName"),
								@ColumnResult(name = "createdByFullName"),
								@ColumnResult(name = "dateModified"),
								@ColumnResult(name = "modifiedByUserName"),
								@ColumnResult(name = "modifiedByFullName"),
								@ColumnResult(name = "body") }) }),
		@SqlResultSetMapping(
				name = "NewsPost.restNewsPostData",
				classes = { @ConstructorResult(
						targetClass = NewsPostData.class,
						columns = {
								@ColumnResult(name = "itemId"),
								@ColumnResult(name = "folderPath"),
								@ColumnResult(name = "projectId"),
								@ColumnResult(name = "projectPath"),
								@ColumnResult(name = "projectTitle"),
								@ColumnResult(name = "title"),
								@ColumnResult(name = "dateCreated"),
								@ColumnResult(name = "createdByUserName"),
								@ColumnResult(name = "createdByFullName"),
								@ColumnResult(name = "dateModified"),
								@ColumnResult(name = "modifiedByUserName"),
								@ColumnResult(name = "modifiedByFullName"),
								@ColumnResult(name = "body") }) }) })
public class NewsPost implements Serializable {

	// A fixed value means the serialization runtime does not derive one from the class's shape.
	private static final long serialVersionUID = 1L;

	// Same value as the matching item id; news_post has no key of its own.
	@Id
	private String id;

	// The only content kept here; the title is stored on the item.
	private String body;

	// NewsHelperBean builds a NewsPostKey from this value to fetch the matching core item, so it
	// must equal that item's id.
	public String getId() {
		return id;
	}

	// With no generated-value strategy on the id, the caller must set it before the entity is
	// persisted. The repository's create receives the same key that is later given to the item.
	public void setId(String id) {
		this.id = id;
	}

	// copyNewsPostData copies this onto a NewsPostDO after the item fields have been copied, so
	// the body comes only from this row.
	public String getBody() {
		return body;
	}

	// setNewsPost changes the body here and the title on the item data separately, so an edit
	// touches both records.
	public void setBody(String body) {
		this.body = body;
	}

}
