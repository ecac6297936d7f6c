package com.jalvinex.sf.server.apps.wiki;

import com.galroto.ctf.access.service.AccessControlService;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.QueryUtils;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.querygenerator.element.QueryField;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.StoredFileFields;
import com.jalvinex.sf.server.fields.wiki.WikiPageFields;
import com.jalvinex.sf.server.fields.wiki.WikiPageReferenceFields;
import com.jalvinex.sf.server.fields.wiki.WikiPageVersionFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.wiki.WikiPageList;
import com.jalvinex.sf.server.services.wiki.WikiPageRow;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.WikiAppFolderKey;
import com.jalvinex.sf.server.types.WikiPageType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Methods to execute a query against the wiki page table.
 */
public class WikiPageListQuery {

    /**
     * Generate a query list all wikis under a project.
     *
     * @param projectPaths        The projects to find wiki pages from.
     * @param currentVersionsOnly Return only the latest version of the wiki pages.
     * @return a <code>Query</code> object
     * @throws RBACPermissionDeniedException Error if lacking permission.
     * @throws SearchQuerySyntaxException    Error in syntax of executing query.
     */
    private static Query getQuery(ProjectPath[] projectPaths, Collection selectedColumns, boolean currentVersionsOnly,
                                  boolean monitoring, boolean addPermissionCheck, boolean includeEmptyPages)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException {

        // Same as the full overload, with no extra filters.
        return getQuery(projectPaths, selectedColumns, null, currentVersionsOnly, monitoring, addPermissionCheck, includeEmptyPages);
    }

    /**
     * Builds the wiki page version query. Later clauses look members up by name, so "deleted",
     * "folder_deleted", "name", "latestVersionId", "versionId" and "projectPathString" must exist
     * in every branch.
     */
    private static Query getQuery(ProjectPath[] projectPaths, Collection selectedColumns, Filter filters,
                                  boolean currentVersionsOnly, boolean monitoring, boolean addPermissionCheck, boolean includeEmptyPages)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException {

        WikiPageVersionFields wikiPageVersion = new WikiPageVersionFields();

        // Get the base query parameter.
        Query query = null;
        // With no column list, the base query supplies its default columns.
        if (selectedColumns == null)
            query = WikiPageList.getBaseQuery(wikiPageVersion);
        else {
            // The caller's collection is changed in place, so it must accept add. A Set ignores
            // names already present; a List would gain duplicates. These names are the members the
            // clauses below read by name.
            selectedColumns.add("id");
            selectedColumns.add("title");
            selectedColumns.add("name");
            selectedColumns.add("versionId");
            selectedColumns.add("latestVersionId");
            selectedColumns.add("versionNumber");
            selectedColumns.add("projectPathString");
            selectedColumns.add("folderPathString");
            selectedColumns.add("wikiPageContent");
            selectedColumns.add("deleted");
            selectedColumns.add("folder_deleted");
            selectedColumns.add("storedFileId");

            query = WikiPageList.getBaseQuery(wikiPageVersion, selectedColumns, false);
        }

        // Get the file size of the wiki page version if necessary
        if (!includeEmptyPages) {
            // This branch selects fileSize even when the caller did not ask for it.
            FieldElement fileSizeField = query.addMember(wikiPageVersion.storedFileId().fileSize(), "fileSize");
            query.addSelect(fileSizeField);
        } else if (includeEmptyPages && (selectedColumns != null) && selectedColumns.contains("fileSize")) {
            Query fileSizeSubQuery = new Query();
            StoredFileFields storedFileFields = new StoredFileFields();
            FieldElement fileSizeField = fileSizeSubQuery.addMember(storedFileFields.fileSize(), "stored_file_size");
            FieldElement fileIdField = fileSizeSubQuery.addMember(storedFileFields.id(), "stored_file_id");
            fileSizeSubQuery.addSelect(fileSizeField);
            // The sub-select is tied to the outer row through the raw column
            // wiki_page_version.stored_file_id. Renaming the outer table or column breaks this
            // link.
            fileSizeSubQuery.addWhere(new EqualityClause(fileIdField, EqualityClause.EQUALS, new QueryField("wiki_page_version.stored_file_id")));
            query.addSelectQuery("fileSize", fileSizeSubQuery, "Long");
        }

        // Include the monitoring users if requested.
        if (monitoring) {
            // "wiki_page.id" is a raw column name, so it depends on the table name the base query
            // uses.
            QueryUtils.addMonitoringToQuery(query, "monitoringUserId", "wiki_page.id");
        }

        // Don't show deleted documents or documents in deleted folders.
        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        // Both flags must be false, so pages in a deleted folder drop out even when the page
        // itself is not deleted.
        query.addWhere(new EqualityClause(query.getFieldElement("folder_deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        // Order by the name.
        query.addOrderByColumn(query.getFieldElement("name"));

        // Only display the last version of the wiki page if requested.
        if (currentVersionsOnly) {
            // Keep only rows whose version is the page's latest version.
            query.addWhere(new JoinClause(query.getFieldElement("latestVersionId"),
                    query.getFieldElement("versionId")));
        }

        // If there are additional filters add them to the query (i.e. created after, keyword searching).
        if (filters != null) {
            // Filters can set isRbacDoneInSearch, so they are added before the permission check
            // reads that flag.
            query.addFilter(filters);
        }

        // Check the user's permission to get the permissions.
        if (addPermissionCheck && !query.isRbacDoneInSearch()) {
            // Skipped when the query reports RBAC was already done in search. Otherwise access is
            // limited to the given project paths for view permission.
            AccessControlService access = ServiceUtil.getAccessControlService();
            access.addPermissionCheckToQuery(query, wikiPageVersion.wikiPage(), query.getFieldElement("projectPathString"),
                    projectPaths, WikiPageType.CATEGORY_VIEW.VIEW);
        }

        return query;
    }

    /**
     * Get all the wiki pages under the current project.
     *
     * @param projectPath         The project to get all the wiki pages from.
     * @param recursive           Boolean to determine whether to get wiki pages in subprojects.
     * @param currentVersionsOnly Get the latest versions of the pages.
     * @param filters             Additional filters.
     * @return A list of all the wiki pages.
     * @throws SearchQuerySyntaxException    Error if syntax of query is incorrect.
     * @throws RBACPermissionDeniedException Raised if the user lacks permission.
     */
    public static WikiPageList executeQueryToCopy(ProjectPath projectPath, boolean recursive,
                                                  boolean currentVersionsOnly, Filter filters)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException {

        // No column list and no permission check are used. Empty pages are not included, so
        // fileSize is always selected.
        return executeQuery(projectPath, null, recursive, currentVersionsOnly, filters, false, false);
    }

    /**
     * Get all the wiki pages under the current project.
     *
     * @param projectPath         The project to get all the wiki pages from.
     * @param recursive           Boolean to determine whether to get wiki pages in subprojects.
     * @param currentVersionsOnly Get the latest versions of the pages.
     * @param filters             Additional filters.
     * @return A list of all the wiki pages.
     * @throws SearchQuerySyntaxException    Error if syntax of query is incorrect.
     * @throws RBACPermissionDeniedException Raised if the user lacks permission.
     */
    public static WikiPageList executeQuery(ProjectPath projectPath, Collection selectedColumns, boolean recursive,
                                            boolean currentVersionsOnly, Filter filters,
                                            boolean addPermissionCheck, boolean includeEmptyPages)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException {

        // Determine the projects selected by the filters and the given project path.
        ProjectPath[] projectPaths = QueryUtils.getProjectPathsSelected(filters, projectPath);

        // Execute the query to get all the wiki pages.
        Query query = getQuery(projectPaths, selectedColumns, filters, currentVersionsOnly, false, addPermissionCheck, includeEmptyPages);

        // Filter by root folder or projects if specified.
        if (projectPath != null) {
            // With a null projectPath, only the projects chosen by the filters narrow the result.
            // recursive also admits subprojects.
            query.addProjectOrSubprojectCondition("projectPathString", projectPath.getProjectPathString(), recursive, addPermissionCheck);
        }

        // This is added after the name ordering from getQuery, so it only orders versions of the
        // same name.
        query.addOrderByColumn(query.getFieldElement("versionNumber"), 1);
        return (WikiPageList) query.execute(new WikiPageList());
    }

    /**
     * List all the wiki pages that:
     * <ul>
     * <li>are not the default wiki page of a project.</li>
     * <li>are not referenced by other wiki pages.</li>
     * </ul>
     *
     * @param wikiAppFolderId the id of the wiki folder
     * @return the list of wiki pages that are not referenced by other pages.
     */
    public static WikiPageList listOrphanedPages(WikiAppFolderKey wikiAppFolderId) {
        // List all wiki pages
        Query allPagesQuery = new Query("listOrphanedPages::allPages");
        // Reads pages of one folder, then drops every name another page references and the two
        // home pages.
        WikiPageFields wikiPage = new WikiPageFields();
        FieldElement wikiIdEl = allPagesQuery.addMember(wikiPage.extensionItem().id(), "id");
        FieldElement wikiNameEl = allPagesQuery.addMember(wikiPage.extensionItem().name(), "name");
        FieldElement wikiTitleEl = allPagesQuery.addMember(wikiPage.extensionItem().title(), "title");
        FieldElement lastModByEl = allPagesQuery.addMember(wikiPage.extensionItem().lastModifiedBy().username(), "lastModifiedBy");
        FieldElement lastModByFullnameEl = allPagesQuery.addMember(wikiPage.extensionItem().lastModifiedBy().fullName(), "lastModifiedByFullName");
        FieldElement lastModByDateEl = allPagesQuery.addMember(wikiPage.extensionItem().dateLastModified(), "dateLastModified");
        FieldElement deletedEl = allPagesQuery.addMember(wikiPage.extensionItem().deleted(), "deleted");
        FieldElement folderIdEl = allPagesQuery.addMember(wikiPage.extensionItem().folder().id(), "folderId");
        allPagesQuery.addWhere(new EqualityClause(deletedEl, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        // Only non-deleted pages directly in the given folder are read.
        allPagesQuery.addWhere(new EqualityClause(folderIdEl, EqualityClause.EQUALS, wikiAppFolderId.getGuid()));
        // The LinkedHashMap below keeps this date order, so the returned list has it too.
        allPagesQuery.addOrderByColumn(lastModByDateEl, 1);
        allPagesQuery.addSelect(wikiIdEl);
        allPagesQuery.addSelect(wikiNameEl);
        allPagesQuery.addSelect(wikiTitleEl);
        allPagesQuery.addSelect(lastModByEl);
        allPagesQuery.addSelect(lastModByFullnameEl);
        allPagesQuery.addSelect(lastModByDateEl);
        Set<String> allWikiPageIdSet = new HashSet<String>();
        // The map is keyed by page name, because references name their target. If two rows share a
        // name, put keeps the later row at the first row's position. For rows A1, B, A2 the map
        // holds A2, B.
        LinkedHashMap<String, WikiPageRow> allWikiPageMap = new LinkedHashMap<String, WikiPageRow>();
        WikiPageList allWikiList = (WikiPageList) allPagesQuery.execute(new WikiPageList());
        Iterator<WikiPageRow> iterator = allWikiList.iterator();
        for (; iterator.hasNext();) {
            WikiPageRow row = iterator.next();
            allWikiPageIdSet.add(row.getId().getGuid());
            allWikiPageMap.put(row.getName(), row);
            // The list is emptied here and reused as the return container. It is refilled at the
            // end with only the unreferenced rows.
            iterator.remove();
        }

        // List all references to the pages
        Query allRefsQuery = new Query("listOrphanedPages::allReferences");
        WikiPageReferenceFields refFields = new WikiPageReferenceFields();
        ItemFields itemFields = new ItemFields();
        FieldElement itemIdEl = allRefsQuery.addMember(itemFields.id(), "itemId");
        FieldElement itemNameEl = allRefsQuery.addMember(itemFields.name(), "itemName");
        FieldElement wikiPageIdEl = allRefsQuery.addMember(refFields.wikiPageId(), "wikiPageId");
        FieldElement targetPageNameEl = allRefsQuery.addMember(refFields.targetPageName(), "targetPageName");
        // Only references made by pages from this folder are considered.
        allRefsQuery.addWhere(new InClause(wikiPageIdEl, allWikiPageIdSet.toArray()));
        allRefsQuery.addWhere(new EqualityClause(wikiPageIdEl, EqualityClause.EQUALS, itemIdEl));
        allRefsQuery.addWhere(new EqualityClause(targetPageNameEl, EqualityClause.NOT_EQUALS, itemNameEl));
        allRefsQuery.addSelect(targetPageNameEl);
        // Target names collapse into a set, so a page referenced many times is removed once.
        Set<String> referencedNameSet = (Set<String>) allRefsQuery.selectSingle(new HashSet<String>(), null);

        // Get rid of these referenced pages.
        for (Iterator<String> setIterator = referencedNameSet.iterator(); setIterator.hasNext();) {
            String referencedWikiName = setIterator.next();
            // Names referenced but not in this folder are not map keys, so remove does nothing for
            // them.
            allWikiPageMap.remove(referencedWikiName);
        }

        // Exclude HomePage and $ProjectHome
        allWikiPageMap.remove("HomePage");
        // Removing a name that is absent does nothing, so folders without these pages are
        // unaffected.
        allWikiPageMap.remove("$ProjectHome");

        // Return the remaining, unreferenced pages.
        allWikiList.addAll(allWikiPageMap.values());
        // This is the same list instance that was emptied above.
        return allWikiList;
    }

    /**
     * Returns a new modifiable set on each call, since getQuery adds its required columns to the
     * collection it is given. Insertion order is kept.
     */
    public static Set<String> getWikiSearchColumns() {
        Set<String> selectedColumns = new LinkedHashSet<String>();
        selectedColumns.add("lastModifiedBy");
        selectedColumns.add("lastModifiedByFullName");
        selectedColumns.add("dateLastModified");
        selectedColumns.add("monitoringUserId");
        return selectedColumns;
    }

}
