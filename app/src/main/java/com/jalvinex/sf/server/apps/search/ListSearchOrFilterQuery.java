package com.jalvinex.sf.server.apps.search;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryCombiner;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.clause.AndCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereElement;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.FieldsUtil;
import com.jalvinex.sf.server.fields.FolderExtensionFields;
import com.jalvinex.sf.server.fields.search.SearchOrFilterFields;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.search.SearchOrFilterList;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Builds and runs the query that lists saved searches, public searches or filters for a folder.
 * The result combines a base query over the folders below the app folder with a second query over
 * the app folder itself.
 */
public class ListSearchOrFilterQuery {

    private static final Logger smLogger = Logger.getLogger(ListSearchOrFilterQuery.class);

    /**
     * This method creates the searches and filters queries for specified user and folderPath.
     * It combines the base query (getBaseQuery) with the app tracker query (getQueryforApptracker), if there is one.
     *
     * @param userId - User
     * @param folderPath - The current folder path
     * @param appFolderPath - The appTracker folder path, if folderpath input is apptracker, same as current folder path
     * @param projectPath - Project
     * @param showCurrentLevelOnly - flag to return list tags
     * <li> TRUE - current folder only
     * <li> FALSE - load from folders
     * @param type - public_search, search or filter
     * 
     * @return QueryCombiner that combines searches and filters query
     *
     * @throws RBACPermissionDeniedException on permission error
     */
    public static QueryCombiner getSearchOrFilterQuery(UserKey userId, FolderPath folderPath, FolderPath appFolderPath, ProjectPath projectPath,
            String type, boolean showCurrentLevelOnly) throws RBACPermissionDeniedException {
        // Delegates with the access control check switched on.
        return getSearchOrFilterQuery(userId, folderPath, appFolderPath, projectPath, type, showCurrentLevelOnly, true);

    }

    /**
     * This method creates the searches and filters queries for specified user and folderPath.
     * It combines the base query (getBaseQuery) with the app tracker query (getQueryforApptracker), if there is one.
     *
     * @param userId - User
     * @param folderPath - The current folder path
     * @param appFolderPath - The appTracker folder path, if folderpath input is apptracker, same as current folder path
     * @param projectPath - Project
     * @param showCurrentLevelOnly - flag to return list tags
     * <li> TRUE - current folder only
     * <li> FALSE - load from folders
     * @param type - public_search, search or filter
     * @param addPermissionCheck - true if permission check is needed
     * 
     * @return QueryCombiner that combines searches and filters query
     *
     * @throws RBACPermissionDeniedException on permission error
     */
    private static QueryCombiner getSearchOrFilterQuery(UserKey userId, FolderPath folderPath, FolderPath appFolderPath, ProjectPath projectPath,
            String type, boolean showCurrentLevelOnly, boolean addPermissionCheck) throws RBACPermissionDeniedException {
        try {
            QueryCombiner queryCombiner = new QueryCombiner();
            queryCombiner.addQuery(getBaseQuery(userId, folderPath, appFolderPath, projectPath, type, showCurrentLevelOnly, addPermissionCheck));
            // The base query's pattern "<app>.%" never matches the app folder itself, so that
            // folder's entries need this second query. It is null when the base query already
            // covers the request.
            Query query = getQueryforApptracker(userId, folderPath, appFolderPath, projectPath, type, showCurrentLevelOnly);
            if (query != null) {
                queryCombiner.addQuery(query);
            }
            return queryCombiner;
        } catch (QueryException exception) {
            // Only QueryException is wrapped, into the unchecked SfSystemException.
            // RBACPermissionDeniedException passes through to the caller.
            smLogger.fatal("Failed running ListSearchOrFilterQuery", exception);
            throw new SfSystemException(exception);
        }
    }

    /**
     * Executes the list searches and filters query.
     * The project root folder is not supported.
     * 
     * @param userId - User
     * @param folderId - Folder Id
     * @param type - public_search, search or filter
     * @param showCurrentLevelOnly - flag to load from this folder only or from the folders below the app folder also
     *                            TRUE = only load this folder's entries, FALSE = load from folders 
     * 
     * @return SearchOrFilterList containing searches and Filters list
     * 
     * @throws NoSuchObjectException if the folder does not exist
     */
    public static SearchOrFilterList execute(UserKey userId, FolderKey folderId, String type, boolean showCurrentLevelOnly)
            throws NoSuchObjectException {

        // Delegates with the access control check switched on.
        return execute(userId, folderId, type, showCurrentLevelOnly, true);
    }

    /**
     * Executes the list searches and filters query.
     * The project root folder is not supported.
     * 
     * @param userId - User
     * @param folderId - Folder Id
     * @param type - public_search, search or filter
     * @param showCurrentLevelOnly - flag to load from this folder only or from the folders below the app folder also
     *                            TRUE = only load this folder's entries, FALSE = load from folders 
     * @param addPermissionCheck - true if permission checking is needed 
     * 
     * @return SearchOrFilterList containing searches and Filters list, empty if permission is denied
     * 
     * @throws NoSuchObjectException if the folder does not exist
     */
    public static SearchOrFilterList execute(UserKey userId, FolderKey folderId, String type, boolean showCurrentLevelOnly,
            boolean addPermissionCheck) throws NoSuchObjectException {

        // Created before the try block, so a permission denial returns this list empty. Nothing is
        // added until the whole combined query has run.
        SearchOrFilterList savedSearchesList = new SearchOrFilterList();
        try {
            CoreService coreService = ServiceUtil.getCoreService();
            FolderPath folderPath = coreService.getFolderPath(folderId, new UserSessionKey[0]);
            // The app folder is normally the parent of the given folder. If the path string is
            // exactly "tracker", the folder is its own app folder.
            FolderPath appFolderPath = folderPath.getParentFolderPath();
            if ("tracker".equals(folderPath.getFolderPathString())) {
                appFolderPath = folderPath;
            }
            ProjectPath projectPath = folderPath.getProjectPath();

            // This SfSystemException is not caught below, so it reaches the caller. Only
            // RBACPermissionDeniedException becomes an empty result.
            if (folderPath.isRootFolder()) {
                throw new SfSystemException(
                        "List all searches for project root folder is not supported yet.");
            } else {
                // Combines baseQuery with the query of the apptracker folder if exists.
                savedSearchesList.addAll(getSearchOrFilterQuery(userId, folderPath, appFolderPath, projectPath, type,
                        showCurrentLevelOnly, addPermissionCheck).execute(new SearchOrFilterList()));
            }
        } catch (RBACPermissionDeniedException exception) {
            // Permission denied: return the empty list
        }
        return savedSearchesList;
    }

    /**
     * Returns the base query for retrieving personal searches, public searches or filters
     * of the current folder or of the folders below the app folder
     *
     * @param userId  User
     * @param folderPath  The current folder path
     * @param folderAppPath  The app tracker folder path
     * @param projectPath Project
     * @param type - The type of the searched requested
     * @param showCurrentLevelOnly  list the searches in the current folder only
     * <li> TRUE - only current folder
     * <li> FALSE - load from folders (default)
     * @return Query for the searches or filters
     * @throws RBACPermissionDeniedException on permission error 
     */
    public static Query getBaseQuery(UserKey userId, FolderPath folderPath, FolderPath folderAppPath, ProjectPath projectPath,
            String type, boolean showCurrentLevelOnly) throws RBACPermissionDeniedException {
        // Delegates with the access control check switched on.
        return getBaseQuery( userId, folderPath, folderAppPath, projectPath, type, showCurrentLevelOnly, true);
        

    }
    
    /**
     * Returns the base query for retrieving personal searches, public searches or filters
     * of the current folder or of the folders below the app folder
     *
     * @param userId  User
     * @param folderPath  The current folder path
     * @param folderAppPath  The app tracker folder path
     * @param projectPath Project
     * @param type - The type of the searched requested
     * @param showCurrentLevelOnly  list the searches in the current folder only
     * <li> TRUE - only current folder
     * <li> FALSE - load from folders (default)
     * @param addPermissionCheck - true if permission check is needed
     * @return Query for the searches or filters
     * @throws RBACPermissionDeniedException on permission error 
     */
    private static Query getBaseQuery(UserKey userId, FolderPath folderPath, FolderPath folderAppPath, ProjectPath projectPath,
            String type, boolean showCurrentLevelOnly, boolean addPermissionCheck) throws RBACPermissionDeniedException {

        // This one operation chooses the fields class and is also the operation checked when the
        // access control criteria are added.
        Operation operation = TrackerType.CATEGORY_VIEW.VIEW;
        
        Query query = new Query();

        // **************************
        // SELECTS
        // **************************
        SearchOrFilterFields savedSearchDBFields = new SearchOrFilterFields();

        AbstractFields baseFields = FieldsUtil.getFields( operation.getObjectType().getFieldsClassName() );

        // The cast assumes the fields class for this operation's object type is a
        // FolderExtensionFields. Any other class fails here with a ClassCastException.
        FolderFields folderDBFields = ((FolderExtensionFields) baseFields).extensionFolder();
        
        // Each member is registered on the query before it is used. The alias strings name the
        // result columns.
        FieldElement folderPathElement = query.addMember(folderDBFields.path(), "pathString");
        FieldElement folderIdElement = query.addMember(folderDBFields.id(), "folder_id");
        FieldElement folderTitleElement = query.addMember(folderDBFields.title(), "folderTitle");
        FieldElement projectPathElement = query.addMember(folderDBFields.project().path(), "projectPathString");
        FieldElement isFolderDeletedElement = query.addMember(folderDBFields.deleted(), "deleted");

        FieldElement idFieldElement = query.addMember(savedSearchDBFields.id(), "id");
        FieldElement nameFieldElement = query.addMember(savedSearchDBFields.name(), "name");
        FieldElement folderIdFieldElement = query.addMember(savedSearchDBFields.folderId(), "folderId");
        FieldElement userIdFieldElement = query.addMember(savedSearchDBFields.userId().id(), "createdByUserId");
        FieldElement userNameFieldElement = query.addMember(savedSearchDBFields.userId().username(), "createdByUsername");
        FieldElement typeFieldElement = query.addMember(savedSearchDBFields.type(), "type");

        // **************************
        // WHERES for saved_search table
        // **************************

        //folderId = guid of folder
        query.addWhere(new EqualityClause(folderIdFieldElement, EqualityClause.EQUALS, folderIdElement));

        //Project
        query.addWhere(new EqualityClause(projectPathElement, EqualityClause.EQUALS, projectPath.getPathString()));

        //Filter the folders which are deleted = false
        query.addWhere(new EqualityClause(isFolderDeletedElement, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        // filter based on input parameters 
        if ("public_search".equals(type) && showCurrentLevelOnly == true) {
            //public searches of the current folder only
            query.addWhere(new AndCombiner(new WhereElement[] { new EqualityClause(typeFieldElement, EqualityClause.EQUALS, "public_search"),
                                                new EqualityClause(folderPathElement, EqualityClause.EQUALS, folderPath.getFolderPathString()) }));
 
        } else if ("public_search".equals(type) && showCurrentLevelOnly == false) {
            //public searches of all folders below the app folder (operator 6 matches the "%" pattern)
            query.addWhere(new AndCombiner(new WhereElement[] { new EqualityClause(typeFieldElement, EqualityClause.EQUALS, "public_search"),
                                  new EqualityClause(folderPathElement, EqualityClause.LIKE,
                                      folderAppPath.getFolderPathString() + "." + "%") }));
        } else if ("search".equals(type) && showCurrentLevelOnly == false) {
            //personal searches of all folders below the app folder
            query.addWhere(new AndCombiner(new WhereElement[] { new EqualityClause(typeFieldElement, EqualityClause.EQUALS, "search"),
                                  new EqualityClause(userIdFieldElement, EqualityClause.EQUALS, userId.getGuid()),
                                  new EqualityClause(folderPathElement, EqualityClause.LIKE,
                                      folderAppPath.getFolderPathString() + "." + "%") }));
        } else if ("search".equals(type) && showCurrentLevelOnly == true) {
            //personal searches of the current folder only
            query.addWhere(new AndCombiner(new WhereElement[] { new EqualityClause(typeFieldElement, EqualityClause.EQUALS, "search"),
                                  new EqualityClause(userIdFieldElement, EqualityClause.EQUALS, userId.getGuid()),
                                  new EqualityClause(folderPathElement, EqualityClause.EQUALS, folderPath.getFolderPathString()) }));
        } else if ("filter".equals(type)) {
            //the user's filters of all folders below the app folder
            query.addWhere(new EqualityClause(userIdFieldElement, EqualityClause.EQUALS, userId.getGuid()));
            // Here type is always "filter". Filters are always listed from the whole tree below
            // the app folder, whatever showCurrentLevelOnly says.
            query.addWhere(new EqualityClause(typeFieldElement, EqualityClause.EQUALS, type));

            // For a type other than the four handled above, no type, user or path condition is
            // added.
            query.addWhere(new EqualityClause(folderPathElement, EqualityClause.LIKE,
                folderAppPath.getFolderPathString() + "." + "%"));
        }

        // **************************
        // SELECTS / PROJECTIONS
        // **************************
        query.addSelect(idFieldElement);
        query.addSelect(nameFieldElement);
        query.addSelect(folderIdFieldElement);
        query.addSelect(folderTitleElement);
        query.addSelect(typeFieldElement);
        query.addSelect(userIdFieldElement);
        query.addSelect(userNameFieldElement);

        // Results are ordered by folder, then by type within each folder.
        query.addOrderByColumn(folderIdFieldElement);
        query.addOrderByColumn(typeFieldElement, 1);

        query.setDistinct(true);

        // Only the base query gets access control criteria. getQueryforApptracker adds none.
        if (addPermissionCheck) {
            // Add access control criteria
            AccessControlService access = ServiceUtil.getAccessControlService();
            access.addPermissionCheckToQuery(query, baseFields, projectPathElement, projectPath, operation);
        }

        return query;
    }

    /**
     * getQueryforApptracker returns the search query for the top folder appTracker
     * @param userId  User
     * @param folderPath  The current folder path
     * @param folderAppPath  The app tracker folder path
     * @param projectPath Project
     * @param type - The type of the searched requested
     * @param showCurrentLevelOnly  list the searches in the current folder only
     * <li> TRUE - only current folder; for searches below the app folder no query is returned
     * <li> FALSE - load from folders (default)
     * @return Query for the searches or filters of the app tracker folder, or null if not needed
     */
    public static Query getQueryforApptracker(UserKey userId, FolderPath folderPath, FolderPath folderAppPath, ProjectPath projectPath,
            String type, boolean showCurrentLevelOnly) {

        // Returns null only for a current-level search or public_search on a folder below the app
        // folder. The base query's exact path match already covers that case. Filters, whole-tree
        // listings and the app folder itself always get this query.
        if (showCurrentLevelOnly && ("search".equals(type) || "public_search".equals(type)) && !folderAppPath.equals(folderPath)) {
            //current level only below the app folder: the base query covers it
            return null;
        }
        Query query = new Query();

        // **************************
        // SELECTS
        // **************************
        SearchOrFilterFields savedSearchDBFields = new SearchOrFilterFields();

        // Unlike the base query, these folder fields are built directly and do not come from the
        // operation's fields class.
        FolderFields folderDBFields = new FolderFields();
        FieldElement folderPathElement = query.addMember(folderDBFields.path(), "pathString");
        FieldElement folderIdElement = query.addMember(folderDBFields.id(), "folder_id");
        FieldElement folderTitleElement = query.addMember(folderDBFields.title(), "folderTitle");
        FieldElement projectPathElement = query.addMember(folderDBFields.project().path(), "projectPathString");
        FieldElement isFolderDeletedElement = query.addMember(folderDBFields.deleted(), "deleted");

        FieldElement idFieldElement = query.addMember(savedSearchDBFields.id(), "id");
        FieldElement nameFieldElement = query.addMember(savedSearchDBFields.name(), "name");
        FieldElement folderIdFieldElement = query.addMember(savedSearchDBFields.folderId(), "folderId");
        FieldElement userIdFieldElement = query.addMember(savedSearchDBFields.userId().id(), "createdByUserId");
        FieldElement userNameFieldElement = query.addMember(savedSearchDBFields.userId().username(), "createdByUsername");
        FieldElement typeFieldElement = query.addMember(savedSearchDBFields.type(), "type");

        // **************************
        // WHERES for saved_search table
        // **************************

        //folderId = guid of folder
        query.addWhere(new EqualityClause(folderIdFieldElement, EqualityClause.EQUALS, folderIdElement));

        //Project
        query.addWhere(new EqualityClause(projectPathElement, EqualityClause.EQUALS, projectPath.getPathString()));

        //Filter the folders which are deleted = false
        query.addWhere(new EqualityClause(isFolderDeletedElement, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        // filter based on input parameters 
        query.addWhere(new EqualityClause(folderPathElement, EqualityClause.EQUALS, folderAppPath.getFolderPathString()));

        // Public searches are not limited to a user. Searches and filters are limited to the given
        // user's entries. Any other type adds neither condition.
        if ("public_search".equals(type)) {
            query.addWhere(new EqualityClause(typeFieldElement, EqualityClause.EQUALS, "public_search"));
        } else if ("search".equals(type) || "filter".equals(type)) {
            query.addWhere(new EqualityClause(userIdFieldElement, EqualityClause.EQUALS, userId.getGuid()));
            query.addWhere(new EqualityClause(typeFieldElement, EqualityClause.EQUALS, type));
        }

        // **************************
        // SELECTS / PROJECTIONS
        // **************************
        query.addSelect(idFieldElement);
        query.addSelect(nameFieldElement);
        query.addSelect(folderIdFieldElement);
        query.addSelect(folderTitleElement);
        query.addSelect(typeFieldElement);
        query.addSelect(userIdFieldElement);
        query.addSelect(userNameFieldElement);
        // Uses the same projection and ordering as the base query, so both parts of the combined
        // result have the same columns.
        query.addOrderByColumn(folderIdFieldElement);
        query.addOrderByColumn(typeFieldElement, 1);

        query.setDistinct(true);

        return query;

    }

}
