/*
 * Runs full-text searches and index maintenance by sending each object type to the service that
 * owns it. Static tables, built once per class load, map each searchable object type to its
 * filterables: the free-text match, comments, attachments, project path and id. getFilters and
 * getIdFilter turn those tables into filter trees, and getDataList hands a tree to the matching
 * service list call with an empty session-key array. Id lookups, query checks and pings go to a
 * SearchQueryServer looked up over RMI on every call, while the SearchIndexServer stub is cached
 * in the bean. Reindex and deindex only post search events.
 */
package com.galroto.ctf.search.ejb.impl;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.news.service.NewsService;
import com.galroto.ctf.page.service.PageService;
import com.galroto.ctf.scm.service.ScmService;
import com.galroto.ctf.task.service.TaskService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.galroto.ctf.user.service.UserService;
import com.galroto.ctf.wiki.service.WikiService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.SearchFilter;
import com.jalvinex.sf.common.filter.SearchFilterable;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;
import com.jalvinex.sf.phoenix.search.SearchIndexServer;
import com.jalvinex.sf.phoenix.search.SearchQueryServer;
import com.jalvinex.sf.server.apps.search.SearchResults;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QuerySearchExecutionException;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.AttachmentFields;
import com.jalvinex.sf.server.fields.sfmain.CommentFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.UserFields;
import com.jalvinex.sf.server.integration.codesearch.CodeSearchDataList;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.categorization.CategoryListFilter;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.services.core.GenericDataList;
import com.jalvinex.sf.server.services.core.ProjectListFilter;
import com.jalvinex.sf.server.services.discussion.ForumList;
import com.jalvinex.sf.server.services.discussion.ForumListFilter;
import com.jalvinex.sf.server.services.discussion.PostList;
import com.jalvinex.sf.server.services.discussion.PostListFilter;
import com.jalvinex.sf.server.services.discussion.TopicList;
import com.jalvinex.sf.server.services.discussion.TopicListFilter;
import com.jalvinex.sf.server.services.docman.DocumentFolderList;
import com.jalvinex.sf.server.services.docman.DocumentFolderListFilter;
import com.jalvinex.sf.server.services.docman.DocumentList;
import com.jalvinex.sf.server.services.docman.DocumentListFilter;
import com.jalvinex.sf.server.services.frs.FrsFileList;
import com.jalvinex.sf.server.services.frs.FrsFileListFilter;
import com.jalvinex.sf.server.services.frs.PackageList;
import com.jalvinex.sf.server.services.frs.PackageListFilter;
import com.jalvinex.sf.server.services.frs.ReleaseList;
import com.jalvinex.sf.server.services.frs.ReleaseListFilter;
import com.jalvinex.sf.server.services.news.NewsPostListFilter;
import com.jalvinex.sf.server.services.page.PageList;
import com.jalvinex.sf.server.services.page.PageListFilter;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentList;
import com.jalvinex.sf.server.services.scm.CommitList;
import com.jalvinex.sf.server.services.scm.CommitListFilter;
import com.jalvinex.sf.server.services.search.SearchEvent;
import com.jalvinex.sf.server.services.search.SearchException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.search.UnsearchableObjectTypeException;
import com.jalvinex.sf.server.services.taskmgr.TaskGroupList;
import com.jalvinex.sf.server.services.taskmgr.TaskGroupListFilter;
import com.jalvinex.sf.server.services.taskmgr.TaskList;
import com.jalvinex.sf.server.services.taskmgr.TaskListFilter;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailListFilter;
import com.jalvinex.sf.server.services.tracker.ArtifactListFilter;
import com.jalvinex.sf.server.services.tracker.TrackerList;
import com.jalvinex.sf.server.services.tracker.TrackerListFilter;
import com.jalvinex.sf.server.services.user.UserListFilter;
import com.jalvinex.sf.server.services.wiki.WikiPageList;
import com.jalvinex.sf.server.services.wiki.WikiPageListFilter;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.AttachmentType;
import com.jalvinex.sf.server.types.CategoryType;
import com.jalvinex.sf.server.types.CommentType;
import com.jalvinex.sf.server.types.CommitType;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ForumType;
import com.jalvinex.sf.server.types.FrsFileType;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.NewsPostType;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.PackageType;
import com.jalvinex.sf.server.types.PageType;
import com.jalvinex.sf.server.types.PluggableComponentType;
import com.jalvinex.sf.server.types.PostType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.ReleaseType;
import com.jalvinex.sf.server.types.ScmFileType;
import com.jalvinex.sf.server.types.TaskGroupType;
import com.jalvinex.sf.server.types.TaskType;
import com.jalvinex.sf.server.types.TopicType;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;
import com.jalvinex.sf.server.types.WikiPageType;
import com.jalvinex.sf.server.types.WikiPageVersionType;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Dependent scope gives each injection point its own instance, so the cached index stub and the
 * injected services belong to that instance, while the two static filterable tables are shared by
 * every instance in the class loader.
 */
@Dependent
public class SearchHelperBean
{
    /**
     * Keyed by ObjectType. Each value is an inner map from one of the role constants below to the
     * filterable used for that role. getFilters throws SearchException for a type with no entry,
     * which is the case for pluggable components and SCM files.
     */
    private static final Map smFilterablesMap = new HashMap<>();

    /**
     * Keyed by ObjectType, each value is the StringFilterable for that type's id field, read by
     * getIdFilter for findByKeys. CategoryType appears in the search table but not here, so a
     * category key gets a null filterable.
     */
    private static final Map smIdFilterablesMap = new HashMap<>();

    // Property names used in the maps of filterables.
    private static final String SEARCH_FILTERABLE = "searchFilterable";

    /**
     * Only the artifact and task entries carry this role.
     */
    private static final String COMMENT_FILTERABLE = "commentFilterable";

    /**
     * Set for artifacts, tasks and wiki pages only.
     */
    private static final String ATTACHMENT_FILTERABLE = "attachmentFilterable";

    /**
     * Set for every type except users. getFilters reads it only on its fallback path, to OR
     * together one project-path equality filter per requested project.
     */
    private static final String PROJECT_PATH_FILTERABLE = "projectPathFilterable";

    /**
     * Cached stub, set on the first call to isEmptySearchIndex and kept until a remote call on it fails.
     */
    private SearchIndexServer mSearchIndexServerRemote;

    /**
     * Container-injected service beans. getDataList picks one per object type and calls it with an
     * empty UserSessionKey array.
     */
    @EJB
    private ScmService scmService;

    @EJB
    private CoreService coreService;

    @EJB
    private  NewsService newsService;

    @EJB
    private DocumentService documentService;

    @EJB
    private WikiService wikiService;

    @EJB
    private UserService userService;

    @EJB
    private TrackerService trackerService;

    @EJB
    private  TaskService taskService;

    @EJB
    private FrsService frsService;

    @EJB
    private DiscussionService discussionService;

    @EJB
    private PageService pageService;

    /**
     * Supplies the search RMI host and port, which both lookup methods read again on every call.
     */
    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    /**
     * Injected per instance despite the static-style prefix. findIds checks the debug level before
     * building its message.
     */
    @Inject
    private Logger smLogger;
     /**
      * Runs once when the class is loaded, before any instance can call the lookup methods. After
      * that the tables are only read, never changed.
      */
     static
    {
        // Each type gets its own inner map. A role with no entry reads back as null, and
        // getFilters takes a null project-path entry to mean no project scoping.
        Map projectMap = new HashMap();
        projectMap.put(SEARCH_FILTERABLE, ProjectListFilter.PROJECT);
        projectMap.put(PROJECT_PATH_FILTERABLE,
                ProjectListFilter.PROJECT_PATH_STRING);
        // Keys are the instances returned by getType(), so later lookups depend on ObjectType
        // equality with the type passed in by callers.
        smFilterablesMap.put(ProjectType.getType(), projectMap);
        Map userMap = new HashMap();
        userMap.put(SEARCH_FILTERABLE, UserListFilter.USER);
        smFilterablesMap.put(UserType.getType(), userMap);
        Map trackerMap = new HashMap();
        trackerMap.put(SEARCH_FILTERABLE, TrackerListFilter.TRACKER);
        trackerMap.put(PROJECT_PATH_FILTERABLE,
                TrackerListFilter.PROJECT_PATH_STRING);
        smFilterablesMap.put(TrackerType.getType(), trackerMap);
        Map artifactMap = new HashMap();
        // Artifacts are matched through the detail-list filter, which matches the
        // ArtifactDetailList that getDataList returns for them on permission denial.
        artifactMap.put(SEARCH_FILTERABLE, ArtifactDetailListFilter.ARTIFACT);
        artifactMap.put(COMMENT_FILTERABLE,
                ArtifactDetailListFilter.COMMENT);
        artifactMap.put(ATTACHMENT_FILTERABLE,
                ArtifactDetailListFilter.ATTACHMENT);
        artifactMap.put(PROJECT_PATH_FILTERABLE,
                ArtifactDetailListFilter.PROJECT_PATH_STRING);
        smFilterablesMap.put(ArtifactType.getType(), artifactMap);
        Map taskGroupMap = new HashMap();
        taskGroupMap.put(SEARCH_FILTERABLE, TaskGroupListFilter.TASK_GROUP);
        taskGroupMap.put(PROJECT_PATH_FILTERABLE,
                TaskGroupListFilter.PROJECT_PATH_STRING);
        smFilterablesMap.put(TaskGroupType.getType(), taskGroupMap);
        Map taskMap = new HashMap();
        taskMap.put(SEARCH_FILTERABLE, TaskListFilter.TASK);
        taskMap.put(COMMENT_FILTERABLE, TaskListFilter.COMMENT);
        taskMap.put(ATTACHMENT_FILTERABLE, TaskListFilter.ATTACHMENT);
        // Tasks use PROJECT_PATH rather than a PROJECT_PATH_STRING field like the other types.
        // getFilters never reads it for tasks, because tasks are routed through
        // isProjectPathSpecifiedForIdQuery first.
        taskMap.put(PROJECT_PATH_FILTERABLE, TaskListFilter.PROJECT_PATH);
        smFilterablesMap.put(TaskType.getType(), taskMap);
        Map packageMap = new HashMap();
        packageMap.put(SEARCH_FILTERABLE, PackageListFilter.PACKAGE);
        packageMap.put(PROJECT_PATH_FILTERABLE,
                PackageListFilter.PROJECT_PATH_STRING);
        smFilterablesMap.put(PackageType.getType(), packageMap);
        Map releaseMap = new HashMap();
        releaseMap.put(SEARCH_FILTERABLE, ReleaseListFilter.RELEASE);
        releaseMap.put(PROJECT_PATH_FILTERABLE,
                ReleaseListFilter.PROJECT_PATH_STRING);
        smFilterablesMap.put(ReleaseType.getType(), releaseMap);
        Map frsFileMap = new HashMap();
        frsFileMap.put(SEARCH_FILTERABLE, FrsFileListFilter.FRS_FILE);
        frsFileMap.put(PROJECT_PATH_FILTERABLE,
                FrsFileListFilter.PROJECT_PATH_STRING);
        smFilterablesMap.put(FrsFileType.getType(), frsFileMap);
        Map commitMap = new HashMap();
        commitMap.put(SEARCH_FILTERABLE, CommitListFilter.COMMIT);
        commitMap.put(PROJECT_PATH_FILTERABLE,
                CommitListFilter.PROJECT_PATH_STRING);
        smFilterablesMap.put(CommitType.getType(), commitMap);
        Map newsPostMap = new HashMap();
        newsPostMap.put(SEARCH_FILTERABLE, NewsPostListFilter.NEWS_POST);
        newsPostMap.put(PROJECT_PATH_FILTERABLE,
                NewsPostListFilter.PROJECT_PATH_STRING);
        smFilterablesMap.put(NewsPostType.getType(), newsPostMap);
        Map documentFolderMap = new HashMap();
        documentFolderMap.put(SEARCH_FILTERABLE,
                DocumentFolderListFilter.DOCUMENT_FOLDER);
        documentFolderMap.put(PROJECT_PATH_FILTERABLE,
                DocumentFolderListFilter.PROJECT_PATH_STRING);
        smFilterablesMap.put(DocumentFolderType.getType(), documentFolderMap);
        Map documentMap = new HashMap();
        // Documents match on the document-version filterable and wiki pages on the
        // wiki-page-version filterable. getDataList passes currentVersionsOnly to the list calls
        // for both.
        documentMap.put(SEARCH_FILTERABLE,
                DocumentListFilter.DOCUMENT_VERSION);
        documentMap.put(PROJECT_PATH_FILTERABLE,
                DocumentListFilter.PROJECT_PATH_STRING);
        smFilterablesMap.put(DocumentType.getType(), documentMap);
        Map wikiPageMap = new HashMap();
        wikiPageMap.put(SEARCH_FILTERABLE,
                WikiPageListFilter.WIKI_PAGE_VERSION);
        wikiPageMap.put(PROJECT_PATH_FILTERABLE,
                WikiPageListFilter.PROJECT_PATH_STRING);
        wikiPageMap.put(ATTACHMENT_FILTERABLE, WikiPageListFilter.ATTACHMENT);
        smFilterablesMap.put(WikiPageType.getType(), wikiPageMap);
        Map forumMap = new HashMap();
        forumMap.put(SEARCH_FILTERABLE, ForumListFilter.FORUM);
        forumMap.put(PROJECT_PATH_FILTERABLE,
                ForumListFilter.PROJECT_PATH_STRING);
        smFilterablesMap.put(ForumType.getType(), forumMap);
        Map topicMap = new HashMap();
        topicMap.put(SEARCH_FILTERABLE, TopicListFilter.TOPIC);
        topicMap.put(PROJECT_PATH_FILTERABLE,
                TopicListFilter.PROJECT_PATH_STRING);
        smFilterablesMap.put(TopicType.getType(), topicMap);
        Map postMap = new HashMap();
        postMap.put(SEARCH_FILTERABLE, PostListFilter.POST);
        postMap.put(PROJECT_PATH_FILTERABLE,
                PostListFilter.PROJECT_PATH_STRING);
        smFilterablesMap.put(PostType.getType(), postMap);
        // Category has search and project-path entries but no id entry, and getDataList has no
        // branch for it, so a category search ends in UnsearchableObjectTypeException once the
        // filter is built.
        Map categoryMap = new HashMap();
        categoryMap.put(SEARCH_FILTERABLE, CategoryListFilter.CATEGORY);
        categoryMap.put(PROJECT_PATH_FILTERABLE,
                CategoryListFilter.PROJECT_PATH_STRING);
        smFilterablesMap.put(CategoryType.getType(), categoryMap);
        Map pageMap = new HashMap();
        pageMap.put(SEARCH_FILTERABLE, PageListFilter.PAGE);
        pageMap.put(PROJECT_PATH_FILTERABLE,
                PageListFilter.PROJECT_PATH_STRING);
        smFilterablesMap.put(PageType.getType(), pageMap);
        // Covers the same types as the search table minus category. findByKeys turns each key's
        // GUID into an equality filter on these fields.
        smIdFilterablesMap.put(ProjectType.getType(), ProjectListFilter.ID);
        smIdFilterablesMap.put(UserType.getType(), UserListFilter.ID);
        smIdFilterablesMap.put(TrackerType.getType(), TrackerListFilter.ID);
        smIdFilterablesMap.put(ArtifactType.getType(), ArtifactDetailListFilter.ID);
        smIdFilterablesMap.put(TaskGroupType.getType(), TaskGroupListFilter.ID);
        smIdFilterablesMap.put(TaskType.getType(), TaskListFilter.ID);
        smIdFilterablesMap.put(PackageType.getType(), PackageListFilter.ID);
        smIdFilterablesMap.put(ReleaseType.getType(), ReleaseListFilter.ID);
        smIdFilterablesMap.put(FrsFileType.getType(), FrsFileListFilter.ID);
        smIdFilterablesMap.put(CommitType.getType(), CommitListFilter.ID);
        smIdFilterablesMap.put(NewsPostType.getType(), NewsPostListFilter.ID);
        smIdFilterablesMap.put(DocumentFolderType.getType(),
                DocumentFolderListFilter.ID);
        smIdFilterablesMap.put(DocumentType.getType(), DocumentListFilter.ID);
        smIdFilterablesMap.put(WikiPageType.getType(), WikiPageListFilter.ID);
        smIdFilterablesMap.put(ForumType.getType(), ForumListFilter.ID);
        smIdFilterablesMap.put(TopicType.getType(), TopicListFilter.ID);
        smIdFilterablesMap.put(PostType.getType(), PostListFilter.ID);
       smIdFilterablesMap.put(PageType.getType(), PageListFilter.ID);
    }

    /**
     * Return the lucene field name used by search indexing to reference an
     * object's identifier. Comment and attachment types use their own
     * objectId field names, which differ from that of the object they are
     * attached to.
     */
    public String getKeyFieldNameFromObjectType(ObjectType objectType)
    {
        if (objectType.equals(CommentType.getType())) {
            // Dots in the comment field's objectId path become underscores, the same separator
            // used by the default branch below.
            return new CommentFields().objectId().replace('.', '_');
        }
        else if (objectType.equals(AttachmentType.getType())) {
            return new AttachmentFields().objectId().replace('.', '_');
        }
        else {
            // Any other type is named application_objecttype_id. For example, application name a
            // and object type name b give a_b_id.
            return objectType.getApplicationName() + "_" +
                    objectType.getObjectTypeName() + "_" + "id";
        }
    }

    /**
     * Perform search in the lucene index.
     *
     * @param queryString
     *            String representing search query
     * @param objectTypes
     *            list of object types
     * @param projects
     *            list of projects to which search should be restricted
     * @param searchObject
     *            true if object search is desired
     * @param searchAttachments
     *            true if attachment search is desired
     * @param searchComments
     *            true if comment search is desired
     * @param currentVersionsOnly
     *            true if only current versions of versionable objects should be
     *            searched.
     * @return list of hits organized as a hash map where the object type is the
     *         key and the list of objects is the value
     */
    public Map findSomething(String queryString, ObjectType[] objectTypes,
            ProjectPath[] projects, boolean searchObject,
            boolean searchAttachments, boolean searchComments,
            boolean currentVersionsOnly) throws SearchException,
            SearchQuerySyntaxException, UnsearchableObjectTypeException
    {
        // LinkedHashMap keeps results in the order of objectTypes. A type listed twice keeps its
        // first position but holds the last result. An exception for any type aborts the whole
        // loop, so callers never get a partial map.
        Map hitsMap = new LinkedHashMap();
        for (int i = 0; i < objectTypes.length; i++) {
            ObjectType objectType = objectTypes[i];
            DataList dataList = findSomething(queryString, objectType,
                    projects, searchObject, searchAttachments, searchComments,
                    currentVersionsOnly);
            hitsMap.put(objectType, dataList);
        }
        return hitsMap;
    }

    /**
     * Returns list of <code>ObjectType</code> based on query
     */
    public DataList findSomething(String queryString, ObjectType objectType,
            ProjectPath[] projects, boolean searchObject,
            boolean searchAttachments, boolean searchComments,
            boolean currentVersionsOnly) throws SearchException,
            SearchQuerySyntaxException, UnsearchableObjectTypeException
    {
        // Delegates with fetchHierarchyPath false. Only the project branch of getDataList uses
        // that flag.
        return findSomething(queryString, objectType, projects, searchObject,
                searchAttachments, searchComments, currentVersionsOnly, false);
    }

    /**
     * Returns list of <code>ObjectType</code> based on query, optionally with
     * the hierarchy path in the results
     */
    public DataList findSomething(String queryString, ObjectType objectType,
            ProjectPath[] projects, boolean searchObject,
            boolean searchAttachments, boolean searchComments,
            boolean currentVersionsOnly, boolean fetchHierarchyPath)
            throws SearchException, SearchQuerySyntaxException,
            UnsearchableObjectTypeException
    {
        try {
            // Pluggable components and SCM files skip filter building, since neither has an entry
            // in smFilterablesMap and getFilters would throw. getDataList returns a newly
            // constructed list of their kind, so the query string is not used for them.
            if (objectType.equals(PluggableComponentType.getType())
            || objectType.equals(ScmFileType.getType())) {
                return getDataList(objectType, null, currentVersionsOnly,
                        fetchHierarchyPath);
            }
            else {
                // getFilters runs before getDataList, so an unmapped type fails with
                // SearchException before any service is called.
                return getDataList(objectType, getFilters(objectType,
                        queryString, searchObject, searchAttachments,
                        searchComments, projects), currentVersionsOnly,
                        fetchHierarchyPath);
            }
        }
        catch (QuerySearchExecutionException e) {
            // A query the service layer cannot execute is reported as a syntax error for this
            // query string and type.
            throw new SearchQuerySyntaxException(queryString, objectType);
        }
    }

    /**
     * Groups the keys by object type and ORs their id filters within each type. It then runs one
     * list call per type and returns type-to-DataList entries in the order each type first
     * appears. Types that getDataList cannot search are dropped from the map instead of failing
     * the call.
     */
    public Map findByKeys(ObjectKey[] objectKeys) throws SearchException
    {
        Map keyMap = new LinkedHashMap();

        // for each provided ObjectKey, create the appropriate id filter
        for (int i = 0; i < objectKeys.length; i++) {
            ObjectKey objectKey = objectKeys[i];
            Filter filter = getIdFilter(objectKey);
            // The same map holds a FilterOrCombiner per type during grouping, and each value is
            // later overwritten in place with that type's DataList.
            FilterCombiner filterCombiner = (FilterCombiner) keyMap
                    .get(objectKey.getObjectType());
            if (filterCombiner == null) {
                filterCombiner = new FilterOrCombiner();
                keyMap.put(objectKey.getObjectType(), filterCombiner);
            }
            // Duplicate keys add duplicate equality filters to the same OR, which matches the same
            // object again but still costs only one list call per type.
            filterCombiner.add(filter);
        }

        // for each object type, execute search on list of provided IDs
        Set objectTypes = keyMap.keySet();
        // Replacing the value of an existing key is not a structural change to a LinkedHashMap, so
        // this iterator stays valid while the loop body writes results back.
        for (Iterator i = objectTypes.iterator(); i.hasNext();) {
            ObjectType objectType = (ObjectType) i.next();
            Filter filters = (Filter) keyMap.get(objectType);
            try {
                // currentVersionsOnly is fixed to true and hierarchy paths are not fetched, so
                // versioned documents and wiki pages come back at their current version.
                keyMap.put(objectType, getDataList(objectType, filters, true,
                        false));
            }
            catch (SearchQuerySyntaxException e) {
                // The filters here are built from keys, not user text, so a syntax error is
                // wrapped as an unchecked system exception rather than declared.
                throw new SfSystemException(e);
            }
            catch (UnsearchableObjectTypeException e) {
                // Removing through the iterator drops the type from the returned map without a
                // ConcurrentModificationException.
                i.remove();
            }
        }
        return keyMap;
    }

    /**
     * Shorthand that searches object fields only, with comments and attachments off and
     * increaseNumHits false.
     */
    public SearchResults findIds(
            String queryStringObject,
            String queryStringCommentAndAttachment,
            String queryStringRBAC,
            ObjectType objectType) throws SearchException, SearchQuerySyntaxException
    {
        return findIds(queryStringObject, queryStringCommentAndAttachment,
                queryStringRBAC, objectType, true, false, false, false);
    }


    public SearchResults findIds(
            String queryStringObject,
            String queryStringCommentAndAttachment,
            String queryStringRBAC,
            ObjectType objectType,
            boolean searchObject,
            boolean searchComments,
            boolean searchAttachments,
            boolean increaseNumHits)
        throws SearchException, SearchQuerySyntaxException
    {
        // A query that StringUtil.isEmpty reports as empty returns an empty result with count 0
        // and never contacts the search server, even if comment or attachment search was
        // requested.
        if (StringUtil.isEmpty(queryStringObject)) {
            return new SearchResults(new HashMap(), 0);
        }
        // The guard avoids building the concatenated message when debug logging is off.
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("findIds called with string: " + queryStringObject + " on objectType: " +
                           objectType);
        }
        // The server is looked up anew on each call. A lookup failure surfaces as an unchecked
        // SfSystemException, not as the declared SearchException.
        SearchQueryServer queryServer = getQueryServer();
        // The same key field name fills both field-name arguments of findFieldValues.
        // getKeyFieldNameFromObjectType gives comment and attachment types their own field names.
        String keyFieldName = getKeyFieldNameFromObjectType(objectType);

        try {
            return queryServer.findFieldValues(queryStringObject,
                                   queryStringCommentAndAttachment,
                                   queryStringRBAC,
                                   objectType, keyFieldName,
                                   keyFieldName, searchObject,
                                   searchComments, searchAttachments,
                                   increaseNumHits);
        }
        catch (RemoteException e) {
            // Only failures of the remote call itself become SearchException. A
            // SearchQuerySyntaxException from the server propagates unchanged.
            throw new SearchException(e);
        }
    }

    /**
     * Asks the query server to check the object query and the comment/attachment query together. A
     * syntax problem comes back as SearchQuerySyntaxException, while transport and lookup failures
     * become unchecked SfSystemException.
     */
    public void validateQueryString(
            String queryStringString,
            String queryStringCommentAndAttachment,
            boolean searchComments,
            boolean searchAttachments
        ) throws SearchException, SearchQuerySyntaxException
    {
        try {
            getQueryServer().validateQueryString(
                    queryStringString, queryStringCommentAndAttachment,
                    searchComments, searchAttachments);
        }
        catch (RemoteException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Reports false both when getQueryServer's registry lookup fails, which arrives as
     * SfSystemException, and when the ping itself fails remotely. Any other runtime exception
     * still propagates.
     */
    public boolean isSearchServerReachable()
    {
        try {
            getQueryServer().ping();
            return true;
        }
        catch (RemoteException e) {
            return false;
        }
        catch (SfSystemException e) {
            return false;
        }
    }


    /**
     * Posts a single recursive reindex request for the project rather than listing its contents
     * here, unlike indexFolderContents.
     */
    public void indexProjectContents(ProjectKey projectKey)
    {
        indexObject(projectKey, true);
    }

    public void indexFolderContents(FolderKey folderKey)
    {
        // Reindex the folder and every item in it; deleted items are
        // deindexed.

        indexObject(folderKey, false);

        // Selects the id and deleted flag of every item whose folder id equals the folder's GUID.
        // The aliases id and isDeleted are the names the iterator reads below.
        Query itemQuery = new Query();
        ItemFields item = new ItemFields();
        FieldElement itemIdField = itemQuery.addMember(item.id(), "id");
        FieldElement isDeleted =
                itemQuery.addMember(item.deleted(), "isDeleted");
        FieldElement folderIdField =
                itemQuery.addMember(item.folder().id(), "folderId");
        itemQuery.addWhere(new EqualityClause(folderIdField, EqualityClause.EQUALS,
                folderKey.getGuid()));
        itemQuery.addSelect(itemIdField);
        itemQuery.addSelect(isDeleted);
        // The query runs once, so only the items present when it executes get a request from this
        // call.
        DataList itemList = itemQuery.execute();
        DataListIterator iterator = itemList.getListIterator();
        // Each row gets exactly one event: a deindex when the item is flagged deleted, otherwise a
        // non-recursive reindex.
        while (iterator.next()) {
            ItemKey itemKey = (ItemKey) iterator.getKey("id");
            if (iterator.getBoolean("isDeleted")) {
                deindexObject(itemKey);
            }
            else  {
                indexObject(itemKey, false);
            }
        }
    }

    public void indexAllUsers()
    {
        // The query has one selected column and no where clause, so the request count equals the
        // number of user rows returned.
        Query query = new Query();
        UserFields user = new UserFields();
        FieldElement userIdField = query.addMember(user.id(), "id");
        query.addSelect(userIdField);
        // selectSingle returns the values of the one selected column, and each element is cast to
        // UserKey below.
        List userIds = query.selectSingle(null);
        for (Iterator i = userIds.iterator(); i.hasNext();) {
            UserKey userId = (UserKey) i.next();
            indexObject(userId, false);
        }
    }

    /**
     * Only posts a reindex event. With recursive true the request also covers contained objects,
     * as indexProjectContents uses it.
     */
    public void indexObject(ObjectKey objectKey, boolean recursive)
    {
        SearchEvent.requestObjectReindex(objectKey, recursive);
    }


    /**
     * Posts a deindex event for the key. Unlike indexObject there is no recursive form.
     */
    public void deindexObject(ObjectKey objectKey)
    {
        SearchEvent.requestObjectDeindex(objectKey);
    }

    /**
     * Builds an id filter for a given object key
     */
    private Filter getIdFilter(ObjectKey objectKey)
    {
        // Matches the object whose id field equals the key's GUID. The filterable is chosen by the
        // key's own object type, not passed in by the caller.
        return StringFilter.newEqualsFilter(
                (StringFilterable) smIdFilterablesMap.get(objectKey
                        .getObjectType()), objectKey.getGuid());
    }

    /**
     * Return the appropriate data list (search results) for the given object
     * type.
     */
    private DataList getDataList(ObjectType objectType, Filter filters,
    boolean currentVersionsOnly, boolean fetchHierarchyPath)
            throws SearchQuerySyntaxException, UnsearchableObjectTypeException
    {
        // A null type yields an empty generic list instead of an exception. An unknown non-null
        // type reaches the final else and throws.
        if (objectType == null) {
            return new GenericDataList();
        }
        // Most calls are scoped to the projects branch path. Tracker and artifact calls resolve
        // that path to a key first, and users and pages take no project scope at all.
        ProjectPath projectBranchRoot=ProjectPath.PROJECTS_BRANCH;
        if (objectType.equals(ProjectType.getType())) {
            // Projects are the only type that uses fetchHierarchyPath. Every service call here
            // gets an empty UserSessionKey array.
            return coreService.getProjectList(
                    filters, fetchHierarchyPath,new UserSessionKey[0]);
        }
        else if (objectType.equals(UserType.getType())) {
            return userService.listViewableUsers(filters, new UserSessionKey[0]);
        }
        else if (objectType.equals(TrackerType.getType())) {
            try {
                // If the branch path does not resolve, NoSuchObjectException is raised as a system
                // error rather than an empty result.
                ProjectKey projectBranchKey =
                        coreService.getProjectKey(ProjectPath.PROJECTS_BRANCH, new UserSessionKey[0]);
                return trackerService.listTrackers(projectBranchKey, filters, true,
                        new UserSessionKey[0]);
            }
            catch (RBACPermissionDeniedException e) {
                // A permission denial yields an empty list of the matching type, so a multi-type
                // findSomething still returns results for the other types.
                return new TrackerList();
            }
            catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }
        }
        else if (objectType.equals(ArtifactType.getType())) {
            try {
                ProjectKey projectBranchKey =
                        coreService.getProjectKey(ProjectPath.PROJECTS_BRANCH, new UserSessionKey[0]);
                return trackerService.listArtifacts(projectBranchKey, filters, true,
                        true, true, new UserSessionKey[0]);
            }
            catch (RBACPermissionDeniedException e) {
                return new ArtifactDetailList();
            }
            catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }
            catch (PermissionDeniedException e) {
                // Both the RBAC and the general permission-denied exceptions map to the same empty
                // artifact list.
                return new ArtifactDetailList();
            }
        }
        else if (objectType.equals(TaskGroupType.getType())) {
            try {
                // Task groups, like the other project-scoped types below, pass the branch path
                // itself rather than a resolved key.
                return taskService.listAllTaskGroups(projectBranchRoot,
                        filters, true, new UserSessionKey[0]);
            }
            catch (RBACPermissionDeniedException e) {
                return new TaskGroupList();
            }
        }
        else if (objectType.equals(TaskType.getType())) {
            try {
                return taskService.listTasks(projectBranchRoot, filters, true,
                        new UserSessionKey[0]);
            }
            catch (RBACPermissionDeniedException e) {
                return new TaskList();
            }
        }
        else if (objectType.equals(PackageType.getType())) {
            try {
                return frsService.listPackages(projectBranchRoot, filters, true,
                        new UserSessionKey[0]);
            }
            catch (RBACPermissionDeniedException e) {
                return new PackageList();
            }
            catch (PermissionDeniedException e) {
                return new PackageList();
            }
        }
        else if (objectType.equals(ReleaseType.getType())) {
            try {
                return frsService.listProjectReleases(projectBranchRoot, filters, true,
                        new UserSessionKey[0]);
            }
            catch (RBACPermissionDeniedException e) {
                return new ReleaseList();
            }
            catch (PermissionDeniedException e) {
                return new ReleaseList();
            }
        }
        else if (objectType.equals(FrsFileType.getType())) {
            try {
                return frsService.listProjectFrsFiles(projectBranchRoot, filters, true,
                        new UserSessionKey[0]);
            }
            catch (RBACPermissionDeniedException e) {
                return new FrsFileList();
            }
            catch (PermissionDeniedException e) {
                return new FrsFileList();
            }
        }
        else if (objectType.equals(CommitType.getType())) {
            try {
                return scmService.listCommits(projectBranchRoot, filters, true,
                        new UserSessionKey[0]);
            }
            catch (RBACPermissionDeniedException e) {
                return new CommitList();
            }
        }
        else if (objectType.equals(ScmFileType.getType())) {
            // SCM files get a fresh CodeSearchDataList without any service call, and the filter is
            // ignored.
            return new CodeSearchDataList();
        }
        else if (objectType.equals(NewsPostType.getType()))
            return newsService.listNewsPosts(projectBranchRoot, filters,
                    true, new UserSessionKey[0]);
        else if (objectType.equals(DocumentFolderType.getType())) {
            try {
                return documentService.listDocumentFoldersBasic(projectBranchRoot,
                        filters, new UserSessionKey[0]);
            }
            catch (RBACPermissionDeniedException e) {
                return new DocumentFolderList();
            }
        }
        else if (objectType.equals(DocumentType.getType())) {
            try {
                // currentVersionsOnly reaches a service only here and in the wiki branch. Every
                // other type ignores it.
                return documentService.listDocuments(projectBranchRoot,
                        filters, true, currentVersionsOnly,
                        new UserSessionKey[0]);
            }
            catch (RBACPermissionDeniedException e) {
                return new DocumentList();
            }
            catch (PermissionDeniedException e) {
                return new DocumentList();
            }
        }
        else if (objectType.equals(WikiPageType.getType())) {
            try {
                // Besides the filter, wiki pages request the extra columns from
                // getWikiSearchColumns.
                return wikiService.listWikiPages(projectBranchRoot, getWikiSearchColumns(),
                        filters, true, currentVersionsOnly, true, new UserSessionKey[0]);
            }
            catch (RBACPermissionDeniedException e) {
            }
            catch (PermissionDeniedException pde) {
            }
            // Either permission exception is swallowed by the empty catches above, and control
            // falls through to this empty list.
            return new WikiPageList();
        }
        else if (objectType.equals(ForumType.getType())) {
            try {
                return discussionService.listForums(projectBranchRoot, filters,
                        true, new UserSessionKey[0]);
            }
            catch (PermissionDeniedException e) {
                return new ForumList();
            }
            catch (RBACPermissionDeniedException e) {
                return new ForumList();
            }

        }
        else if (objectType.equals(TopicType.getType())) {
            try {
                return discussionService.listTopics(projectBranchRoot, filters,
                        true, new UserSessionKey[0]);
            }
            catch (PermissionDeniedException e) {
                return new TopicList();
            }
            catch (RBACPermissionDeniedException e) {
                return new TopicList();
            }
        }
        else if (objectType.equals(PostType.getType())) {
            PostList postList = null;
            try {
                // Posts use a dedicated search listing. postList is assigned on every path, so the
                // single return covers success and both denials.
                postList = discussionService.listSearchPosts(
                        projectBranchRoot, filters, true, false, new UserSessionKey[0]);
            }
            catch (PermissionDeniedException e) {
                postList = new PostList();
            }
            catch (RBACPermissionDeniedException rbe){
                postList = new PostList();
            }
            return postList;
        }
        else if (objectType.equals(PageType.getType())) {
            try {
                // An RBAC denial is swallowed by the empty catch and falls through to an empty
                // PageList.
                return pageService.listPages(filters, new UserSessionKey[0]);
            }
            catch (RBACPermissionDeniedException e) {
            }
            return new PageList();
        }
        else if (objectType.equals(PluggableComponentType.getType())) {
            // Pluggable components get a newly constructed list without a service call.
            return new PluggableComponentList();
        }
        else {
            // Reached for any type without a branch, including CategoryType. findByKeys drops such
            // types, while findSomething propagates the exception to its caller.
            throw new UnsearchableObjectTypeException(objectType);
        }
    }

    /**
     * Return a filter which will return only those objects which have an
     * appropriate field value.
     */
    private Filter getFilters(ObjectType objectType, String queryString,
            boolean searchObject, boolean searchAttachments,
            boolean searchComments, ProjectPath[] projects)
            throws SearchException
    {
        // An unmapped type fails here with SearchException, whose message carries the type string,
        // before any filter is built.
        Map filters = (Map) smFilterablesMap.get(objectType);
        if (filters == null) {
            throw new SearchException("unrecognized object type: "
                    + objectType.getTypeString());
        }
        // The top-level OR carries the query string and flags. Its constructor takes comments
        // before attachments, the reverse of this method's parameter order, so the arguments are
        // deliberately swapped. Its first child is the free-text filter on the type's search
        // filterable.
        FilterOrCombiner filter = new FilterOrCombiner(queryString,
                searchObject, searchComments, searchAttachments);
        filter.add(SearchFilter.newSearchFilter((SearchFilterable)
                filters.get(SEARCH_FILTERABLE), queryString, objectType, true,
                false, false));
        // Three exclusive outcomes follow. Types whose project path and folder RBAC are indexed
        // get RBAC parameters on the OR. Tasks, task groups and commits get project paths only.
        // The rest fall back to an AND of the text filter with a project-path OR.
        if (isProjectPathInIndex(objectType)) {
            setRBACParametersInFilter(filter, projects, objectType);
            return filter;
        }
        // Checked only after isProjectPathInIndex returns false. The two type sets share no
        // member, so swapping the checks would not change any result.
        if (isProjectPathSpecifiedForIdQuery(objectType)) {
            setRBACParametersInFilterNoRbacInSearch(filter, projects, objectType);
            return filter;
        }
        // Only projects, users and categories reach here. A null projects array leaves the filter
        // unscoped, and users are always unscoped because they have no project-path filterable.
        if ((projects != null)
                && (filters.get(PROJECT_PATH_FILTERABLE) != null)) {
            FilterAndCombiner andCombiner = new FilterAndCombiner(queryString,
                    searchObject, searchComments, searchAttachments);
            andCombiner.add(filter);
            // Example: projects [p1, p2] give AND(textOR, OR(path = p1, path = p2)). An empty
            // array adds no path clause and leaves AND(textOR).
            FilterOrCombiner projCombiner = new FilterOrCombiner();
            for (int i = 0; i < projects.length; i++) {
                ProjectPath project = projects[i];
                projCombiner.add(StringFilter.newEqualsFilter(
                        (StringFilterable) filters.get(PROJECT_PATH_FILTERABLE),
                        project.getProjectPathString()));
            }
            if (projCombiner.size() > 0) {
                andCombiner.add(projCombiner);
            }

            // The selected paths are recorded on the AND combiner even when the array was empty.
            andCombiner.setProjectPathsSelected(projects);
            return andCombiner;
        }
        return filter;
    }

    /**
     * Return an instance of the <code>SearchQueryServer</code> interface to
     * which RMI calls can be made.
     */
    private SearchQueryServer getQueryServer()
    {
        // Configuration is read on every call, so host or port changes apply to the next lookup.
        // For example, host h and port 1099 give //h:1099/SearchQueryServer.
        try {
            ConfigurationDO configData = configurationHelperBean.getConfiguration();
            String rmiUrl = "//" + configData.getSearchRmiHost() + ":" +
                    configData.getSearchRmiPort() + "/" +
                    "SearchQueryServer";
            // Naming.lookup contacts the RMI registry each time and no stub is kept, unlike the
            // index server stub in isEmptySearchIndex.
            Remote remoteObject = Naming.lookup(rmiUrl);
            return (SearchQueryServer) remoteObject;
        }
        catch (NotBoundException e) {
            // Each lookup failure, including a registry entry of the wrong remote type, becomes an
            // unchecked SfSystemException, so callers need not declare RMI exceptions.
            throw new SfSystemException(e);
        }
        catch (MalformedURLException e) {
            throw new SfSystemException(e);
        }
        catch (RemoteException e) {
            throw new SfSystemException(e);
        }
        catch (ClassCastException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Return an instance of the <code>SearchIndexServer</code> interface to
     * which RMI calls can be made.
     */
    private SearchIndexServer getSearchIndexServer()
    {
        // Builds the same URL shape as getQueryServer, with the bound name SearchIndexServer. Only
        // isEmptySearchIndex calls it, and only when no stub is cached.
        try {
            ConfigurationDO configData = configurationHelperBean.getConfiguration();
            String rmiUrl = "//" + configData.getSearchRmiHost() + ":" +
                    configData.getSearchRmiPort() + "/" +
                    "SearchIndexServer";
            Remote remoteObject = Naming.lookup(rmiUrl);
            return (SearchIndexServer) remoteObject;
        }
        catch (NotBoundException e) {
            throw new SfSystemException(e);
        }
        catch (MalformedURLException e) {
            throw new SfSystemException(e);
        }
        catch (RemoteException e) {
            throw new SfSystemException(e);
        }
    }

    public boolean isEmptySearchIndex()
    {
        try {
            // The index server stub is looked up once and then kept in this bean. Configuration
            // changes made after the first call are not seen. A RemoteException clears the cached
            // stub so the next call looks it up again, and is rethrown.
            if (mSearchIndexServerRemote == null) {
                mSearchIndexServerRemote = getSearchIndexServer();
            }
            // Returns the server's answer about its index queue, which this method reports as
            // whether the index is empty.
            return mSearchIndexServerRemote.isEmptySearchIndexQueue();
        }
        catch (RemoteException e) {
            mSearchIndexServerRemote = null;
            throw new SfSystemException(e);
        }
    }

    /**
     * Returns the query server's answer directly after a fresh lookup. Remote failures become
     * SfSystemException.
     */
    public boolean waitForRefreshedSearcher()
    {
        try {
            return getQueryServer().waitForRefreshedSearcher();
        }
        catch (RemoteException e) {
            throw new SfSystemException(e);
        }
    }



    /**
     * Builds a new mutable HashSet on every call, so a caller may change its copy without
     * affecting others. Iteration order is undefined, unlike the ordered set from
     * getWikiSearchColumns.
     */
    public Set getDefaultColumnsSet()
    {
        Set columns = new HashSet();
        columns.add("priority");
        columns.add("id");
        columns.add("assignedToFullname");
        columns.add("submittedByFullname");
        columns.add("status");
        columns.add("category");
        columns.add("monitoringUserId");
        columns.add("projectTitle");
        columns.add("projectId");
        columns.add("projectPathString");
        columns.add("folderId");
        columns.add("folderTitle");

        return columns;
    }

    /**
     * whether project path and the required folder RBAC are in the search index.
     */
    private boolean isProjectPathInIndex(ObjectType objectType)
    {
        // The set is rebuilt on every call. Each member routes getFilters to
        // setRBACParametersInFilter, where a type with no branch leaves the operation and both
        // filterables null.
        Set supportedObjectTypes = new HashSet();

        supportedObjectTypes.add(TrackerType.getType());
        supportedObjectTypes.add(ArtifactType.getType());
        supportedObjectTypes.add(DocumentType.getType());
        supportedObjectTypes.add(DocumentFolderType.getType());
        supportedObjectTypes.add(WikiPageVersionType.getType());
        supportedObjectTypes.add(WikiPageType.getType());
        supportedObjectTypes.add(PackageType.getType());
        supportedObjectTypes.add(ReleaseType.getType());
        supportedObjectTypes.add(FrsFileType.getType());
        supportedObjectTypes.add(NewsPostType.getType());
        supportedObjectTypes.add(ForumType.getType());
        supportedObjectTypes.add(PostType.getType());
        supportedObjectTypes.add(TopicType.getType());
        supportedObjectTypes.add(PageType.getType());

        return (supportedObjectTypes.contains(objectType));
    }

    /**
     * whether project path and not rbac is in the search query.
     */
    private boolean isProjectPathSpecifiedForIdQuery(ObjectType objectType)
    {
        // Tasks, task groups and commits are scoped by project path alone.
        // setRBACParametersInFilterNoRbacInSearch passes only the paths to the combiner.
        Set supportedObjectTypes = new HashSet();

        supportedObjectTypes.add(TaskType.getType());
        supportedObjectTypes.add(TaskGroupType.getType());
        supportedObjectTypes.add(CommitType.getType());

        return (supportedObjectTypes.contains(objectType));
    }

    /**
     * Chooses, per object type, the view operation whose RBAC applies, the filterable for the
     * item's folder or parent path and the one for its project path. It then hands them, with the
     * requested project paths, to the combiner.
     */
    private void setRBACParametersInFilter(
            FilterCombiner filter,
            ProjectPath[] projectPaths,
            ObjectType objectType)
    {
        // Folder path and project path are the search filterables to be used
        Object pathFilterable=null;
        Object projectPathFilterable=null;
        // Operation of the User whose RBAC should be applied in search filter
        Operation operation = null;
        // isHierarchyTypeFolder ends up true only for documents, document folders and pages.
        boolean isHierarchyTypeFolder = false;
        // Each branch calls equals on the fixed type, so a null objectType matches no branch
        // rather than throwing.
        if (TrackerType.getType().equals(objectType)) {
            operation = TrackerType.CATEGORY_VIEW.VIEW;
            pathFilterable = TrackerListFilter.PATH_STRING;
            projectPathFilterable = TrackerListFilter.PROJECT_PATH_STRING;
            isHierarchyTypeFolder = false;
        } else if (ArtifactType.getType().equals(objectType)) {
            operation = ArtifactType.CATEGORY_VIEW.VIEW;
            pathFilterable = ArtifactListFilter.FOLDER_PATH_STRING;
            projectPathFilterable = ArtifactListFilter.PROJECT_PATH_STRING;
            isHierarchyTypeFolder = false;
        } else if (DocumentType.getType().equals(objectType)) {
            operation = DocumentType.CATEGORY_VIEW.VIEW;
            pathFilterable = DocumentListFilter.FOLDER_PATH_STRING;
            projectPathFilterable = DocumentListFilter.PROJECT_PATH_STRING;
            isHierarchyTypeFolder = true;
        } else if (DocumentFolderType.getType().equals(objectType)) {
            operation = DocumentFolderType.CATEGORY_VIEW.VIEW;
            pathFilterable = DocumentFolderListFilter.PATH_STRING;
            projectPathFilterable = DocumentFolderListFilter.PROJECT_PATH_STRING;
            isHierarchyTypeFolder = true;
        } else if (WikiPageType.getType().equals(objectType)) {
            operation = WikiPageType.CATEGORY_VIEW.VIEW;
            pathFilterable = WikiPageListFilter.FOLDER_PATH_STRING;
            projectPathFilterable = WikiPageListFilter.PROJECT_PATH_STRING;
            isHierarchyTypeFolder = false;
        } else if (PackageType.getType().equals(objectType)) {
            operation = PackageType.CATEGORY_VIEW.VIEW;
            pathFilterable = PackageListFilter.PATH_STRING;
            projectPathFilterable = PackageListFilter.PROJECT_PATH_STRING;
            isHierarchyTypeFolder = false;
        } else if (ReleaseType.getType().equals(objectType)) {
            operation = ReleaseType.CATEGORY_VIEW.VIEW;
            pathFilterable = ReleaseListFilter.PARENT_FOLDER_PATH_STRING;
            projectPathFilterable = ReleaseListFilter.PROJECT_PATH_STRING;
            isHierarchyTypeFolder = false;
        } else if (FrsFileType.getType().equals(objectType)) {
            operation = FrsFileType.CATEGORY_VIEW.VIEW;
            pathFilterable = FrsFileListFilter.PACKAGE_PATH_STRING;
            projectPathFilterable = FrsFileListFilter.PROJECT_PATH_STRING;
            isHierarchyTypeFolder = false;
        } else if (NewsPostType.getType().equals(objectType)) {
            // News posts use the project view operation and set no path filterable, so
            // pathFilterable stays null for them.
            operation = ProjectType.CATEGORY_VIEW.VIEW;
            projectPathFilterable = NewsPostListFilter.PROJECT_PATH_STRING;
            isHierarchyTypeFolder = false;
        } else if (ForumType.getType().equals(objectType)) {
            operation = ForumType.CATEGORY_VIEW.VIEW;
            pathFilterable = ForumListFilter.PATH_STRING;
            projectPathFilterable = ForumListFilter.PROJECT_PATH_STRING;
            isHierarchyTypeFolder = false;
        } else if (TopicType.getType().equals(objectType)) {
			operation = TopicType.CATEGORY_VIEW.VIEW;
            pathFilterable = TopicListFilter.PARENT_FOLDER_PATH_STRING;
            projectPathFilterable = TopicListFilter.PROJECT_PATH_STRING;
            isHierarchyTypeFolder = false;
        } else if (PostType.getType().equals(objectType)) {
            operation = PostType.CATEGORY_VIEW.VIEW;
            pathFilterable = PostListFilter.FORUM_PATH_STRING;
            projectPathFilterable = PostListFilter.PROJECT_PATH_STRING;
            isHierarchyTypeFolder = false;
        } else if (PageType.getType().equals(objectType)) {
            operation = PageType.CATEGORY_VIEW.VIEW;
            pathFilterable = PageListFilter.PATH_STRING;
            projectPathFilterable = PageListFilter.PROJECT_PATH_STRING;
            isHierarchyTypeFolder = true;
        }
        // Both filterables are held as Object above so one variable can take each type's constant.
        // The cast to SearchFilterable happens only here, and a null stays null.
        filter.setRBACParameters(projectPaths, operation,
                (SearchFilterable) pathFilterable,
                (SearchFilterable) projectPathFilterable,
                isHierarchyTypeFolder);
    }

    private void setRBACParametersInFilterNoRbacInSearch(FilterCombiner filter,
                             ProjectPath[] projectPaths,
                             ObjectType objectType)
    {
        // objectType is not used here. Only the project paths are set, with no operation or path
        // filterables.
        filter.setRBACParameters(projectPaths);
    }

    /**
     * Set of wiki page columns (in addition to basic object columns) to return with search results.
     * @return set of column names
     */
    private static Set<String> getWikiSearchColumns()
    {
        // LinkedHashSet keeps the columns in insertion order, and a new set is built on each call,
        // so callers cannot affect later searches.
        Set<String> selectedColumns = new LinkedHashSet<>();

        selectedColumns.add("lastModifiedBy");
        selectedColumns.add("lastModifiedByFullName");
        selectedColumns.add("dateLastModified");
        selectedColumns.add("monitoringUserId");
        selectedColumns.add("projectTitle");
        selectedColumns.add("projectId");

        return selectedColumns;
    }


}
