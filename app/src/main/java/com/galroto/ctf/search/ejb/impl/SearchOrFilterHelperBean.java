/*
 * Manages saved searches and filters: it creates, updates, reads, lists and deletes SearchOrFilter
 * records, and copies shared ("public_search") searches from one project to another. Each saved
 * search is one SearchOrFilter row plus SearchOrFilterField rows: a String[] value becomes one row
 * per element, and a Date or Boolean value becomes a single row. getSearchOrFilterDO rebuilds the
 * field map from those rows, and create, update, data reads and copying all return through it.
 * Repository lookups report a missing record with NoResultException, which the public methods turn
 * into NoSuchObjectException. The listing methods hand the work to query classes and sort the
 * results by name.
 */
package com.galroto.ctf.search.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.search.model.SearchOrFilter;
import com.galroto.ctf.search.model.SearchOrFilterField;
import com.galroto.ctf.search.repository.SearchOrFilterFieldRepository;
import com.galroto.ctf.search.repository.SearchOrFilterRepository;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.listing.DataListSortOrder;
import com.jalvinex.sf.server.apps.search.ListSearchOrFilterDetailQuery;
import com.jalvinex.sf.server.apps.search.ListSearchOrFilterQuery;
import com.jalvinex.sf.server.apps.sfmain.core.CoreUtil;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.search.SearchOrFilterFields;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.search.InvalidSearchOrFilterFieldValueMapException;
import com.jalvinex.sf.server.services.search.SearchOrFilterAlreadyExistsException;
import com.jalvinex.sf.server.services.search.SearchOrFilterDO;
import com.jalvinex.sf.server.services.search.SearchOrFilterDetailList;
import com.jalvinex.sf.server.services.search.SearchOrFilterList;
import com.jalvinex.sf.server.services.search.SearchOrFilterRow;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.SearchOrFilterFieldMap;
import com.jalvinex.sf.server.types.SearchOrFilterKey;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

/**
 * Dependent-scoped, so each injection point gets its own instance; the bean keeps no state of its
 * own beyond the injected services and repositories.
 */
@Dependent
public class SearchOrFilterHelperBean {

    /**
     * Used only when copying shared searches, to get the current user and the user recorded as
     * creator of the copies.
     */
    @EJB
    private AuthenticationService authService;

    /**
     * Turns stored folder id strings into FolderKey values and folder keys into FolderPath values.
     */
    @EJB
    private CoreService coreService;

    /**
     * Read only for the "TemplatedObjectsCache" map, which links source-project object ids to
     * target-project ids.
     */
    @EJB
    private CacheService cacheService;

    /**
     * Resolves plain id strings into typed object keys, such as the folder of a shared search or
     * the target tracker folder.
     */
    @EJB
    private ApplicationRegistryService applicationRegistryService;

    /**
     * Loads the User record whose username the admin-permission check for shared searches needs.
     */
    @EJB
    private UserService userService;

    /**
     * Answers whether a user has tracker admin permission on a project path before a shared search
     * is deleted.
     */
    @EJB
    private AccessControlService accessControlService;

    /**
     * Persists and finds the parent SearchOrFilter records.
     */
    @Inject
    private SearchOrFilterRepository searchOrFilterRepository;

    /**
     * Persists, finds and removes the per-value field rows that belong to a SearchOrFilter.
     */
    @Inject
    private SearchOrFilterFieldRepository searchOrFilterFieldRepository;


    /**
     * Creates the parent record first because every field row is keyed by its generated id, then
     * writes one field row per value and returns the rebuilt DO. A null or empty extFields map
     * raises InvalidSearchOrFilterFieldValueMapException.
     */
    public SearchOrFilterDO createSearchOrFilter(UserKey creatorId, FolderKey containerId,
                                                 String name, String searchOrFilterType, SearchOrFilterFieldMap extFields)
            throws InvalidSearchOrFilterFieldValueMapException, SearchOrFilterAlreadyExistsException {

        SearchOrFilter searchOrFilter = searchOrFilterRepository.create(creatorId, containerId, name, searchOrFilterType);

        if (extFields == null || extFields.size() == 0) {
            throw new InvalidSearchOrFilterFieldValueMapException(extFields, name);
        } else {

            // Keys are treated as Strings. Null values are skipped, and values that are not
            // String[], Date or Boolean produce no row. Example: {"status": ["Open","Closed"],
            // "closeDate": someDate} writes three rows.
            Set keys = extFields.keySet();
            for (Iterator i = keys.iterator(); i.hasNext();) {
                String key = (String)i.next();
                if (extFields.get(key) != null) {
                    //Parse this depending on the instance
                    Object object = extFields.get(key);
                    if (object instanceof String[]) {
                        // Each array element gets its own row with only the string column set; an
                        // empty array writes no row for that key.
                        String[] values = (String[])object;
                        for (int j = 0; j < values.length; ++j) {
                            searchOrFilterFieldRepository.create(searchOrFilterKey(searchOrFilter.getId()),
                                                                 key, values[j], null, null);
                        }
                    } else if (object instanceof Date) {
                        // Date rows set only the date column, which is how getSearchOrFilterDO
                        // later recognises them.
                        searchOrFilterFieldRepository.create(searchOrFilterKey(searchOrFilter.getId()),
                                                             key, null, (Date)object, null);
                    } else if (object instanceof Boolean) {
                        // Boolean rows set only the boolean column.
                        searchOrFilterFieldRepository.create(searchOrFilterKey(searchOrFilter.getId()),
                                                             key, null, null, (Boolean)object);
                    }
                }
            }
            // Reads the rows back from the repository instead of echoing extFields, so skipped
            // keys and unsupported types are absent from the result.
            return getSearchOrFilterDO(searchOrFilter);
        }
    }

    /**
     * Renames the record only when newName is non-null and replaces all of its field rows with
     * newExtFields. A null or empty map raises InvalidSearchOrFilterFieldValueMapException, and an
     * unknown key raises NoSuchObjectException.
     */
    public SearchOrFilterDO updateSearchOrFilter(SearchOrFilterKey searchOrFilterId, String newName, SearchOrFilterFieldMap newExtFields)
            throws InvalidSearchOrFilterFieldValueMapException, NoSuchObjectException {
        try {
            SearchOrFilter searchOrFilter = searchOrFilterRepository.find(searchOrFilterId.getGuid());

            if (newName != null) {
                searchOrFilter.setName(newName);
            }

            if (newExtFields == null || newExtFields.size() == 0) {
                throw new InvalidSearchOrFilterFieldValueMapException(newExtFields, newName);
            } else {
                // Every existing field row is removed before the new ones are written, so keys
                // that are missing from newExtFields do not survive the update.
                Collection fields = searchOrFilterFieldRepository.findAllBySearchOrFilterId(searchOrFilter.getId());
                for (Iterator i = fields.iterator(); i.hasNext();) {
                    SearchOrFilterField field = (SearchOrFilterField)i.next();
                    searchOrFilterFieldRepository.remove(field);
                }
                Set keys = newExtFields.keySet();
                // Same type dispatch as in createSearchOrFilter: one row per String[] element, one
                // row per Date or Boolean, and nulls and other types ignored.
                for (Iterator i = keys.iterator(); i.hasNext();) {
                    String key = (String)i.next();
                    if (newExtFields.get(key) != null) {
                        //Parse this depending on the instance
                        Object object = newExtFields.get(key);
                        if (object instanceof String[]) {
                            String[] values = (String[])object;
                            for (int j = 0; j < values.length; ++j) {
                                searchOrFilterFieldRepository.create(searchOrFilterKey(searchOrFilter.getId()),
                                                                     key, values[j], null, null);
                            }
                        } else if (object instanceof Date) {
                            searchOrFilterFieldRepository.create(searchOrFilterKey(searchOrFilter.getId()),
                                                                 key, null, (Date)object, null);
                        } else if (object instanceof Boolean) {
                            searchOrFilterFieldRepository.create(searchOrFilterKey(searchOrFilter.getId()),
                                                                 key, null, null, (Boolean)object);
                        }
                    }
                }
            }
            return getSearchOrFilterDO(searchOrFilter);
        } catch (NoResultException e) {
            // NoResultException comes from find when the guid has no record.
            throw new NoSuchObjectException(searchOrFilterId.getGuid(), e);
        }
    }

    /**
     * Resolves a saved search's key from its folder, name and type, throwing NoSuchObjectException
     * carrying the name when nothing matches.
     */
    public SearchOrFilterKey getSearchOrFilterKey(UserKey userId, FolderKey folderId, String name,
                                           String searchOrFilterType)
            throws NoSuchObjectException {
        try {
            SearchOrFilter searchOrFilter;
            // Shared searches are looked up by folder, type and name alone, so the owner does not
            // matter; every other type also has to match the user id.
            if ("public_search".equals(searchOrFilterType)) {
                searchOrFilter = searchOrFilterRepository.findByFolderTypeAndName(folderId.getGuid(),
                        searchOrFilterType, name);
            } else {
                searchOrFilter = searchOrFilterRepository.find(userId.getGuid(), folderId.getGuid(), searchOrFilterType, name);
            }

            return new SearchOrFilterKey(searchOrFilter.getId());
        } catch (NoResultException e) {
            throw new NoSuchObjectException(name, e);
        }
    }

    /**
     * Loads the record and rebuilds its full DO, including the field map.
     */
    public SearchOrFilterDO getSearchOrFilterData(SearchOrFilterKey searchOrFilterId)
            throws NoSuchObjectException {
        try {
            SearchOrFilter searchOrFilter = searchOrFilterRepository.find(searchOrFilterId.getGuid());
            return getSearchOrFilterDO(searchOrFilter);
        } catch (NoResultException e) {
            throw new NoSuchObjectException(searchOrFilterId.getGuid(), e);
        }
    }

    /**
     * Maps the record's stored folder id to a FolderKey and then to that folder's FolderPath.
     */
    public FolderPath getSearchOrFilterFolderPath(SearchOrFilterKey searchOrFilterId)
            throws NoSuchObjectException {
        try {
            SearchOrFilter searchOrFilter = searchOrFilterRepository.find(searchOrFilterId.getGuid());
            FolderKey folderKey = coreService.getFolderKey(searchOrFilter.getFolderId());
            return coreService.getFolderPath(folderKey);
        } catch (NoResultException e) {
            throw new NoSuchObjectException(searchOrFilterId.getGuid(), e);
        }
    }

    /**
     * Only checks that the record exists; it throws NoSuchObjectException if it does not and
     * returns nothing otherwise.
     */
    public void validate(SearchOrFilterKey searchOrFilterKey) throws NoSuchObjectException {
        try {
            searchOrFilterRepository.find(searchOrFilterKey.getGuid());
        } catch (NoResultException e) {
            throw new NoSuchObjectException(searchOrFilterKey.getGuid(), e);
        }
    }

    /**
     * Returns a map from folder guid to the SearchOrFilterList of rows in that folder, built in
     * one pass over the query result.
     */
    public Map getSearchOrFilterListMap(UserKey userKey, FolderKey containerKey, String searchOrFilterType, boolean recursive)
            throws NoSuchObjectException {

        SearchOrFilterList unsortedList = ListSearchOrFilterQuery.execute(userKey, containerKey, searchOrFilterType, recursive);

        Map searchOrFilterMap = new HashMap();
        String lastFolderId = "";
        SearchOrFilterList searchOrFilterList = new SearchOrFilterList();

        // A new list is started each time the folder guid differs from the previous row's. The
        // grouping therefore expects rows of the same folder to arrive consecutively; if a
        // folder's rows reappear later, the new list replaces the earlier one under the same key.
        for (int index = 0; index < unsortedList.size(); index++) {
            SearchOrFilterRow sfRow = (SearchOrFilterRow)unsortedList.get(index);
            if (!lastFolderId.equals(sfRow.getFolderId().getGuid())) {
                lastFolderId = sfRow.getFolderId().getGuid();
                searchOrFilterList = new SearchOrFilterList();
                searchOrFilterMap.put(lastFolderId, searchOrFilterList);
            }
            searchOrFilterList.add(sfRow);
        }

        return searchOrFilterMap;
    }

    /**
     * Fetches the detail rows and sorts them ascending by name.
     */
    public SearchOrFilterDetailList getSearchOrFilterDetailList(UserKey userKey, FolderKey containerKey, String searchOrFilterType, boolean recursive)
            throws NoSuchObjectException {

        SearchOrFilterDetailList sfList = ListSearchOrFilterDetailQuery.execute(userKey, containerKey, searchOrFilterType, recursive);
        // Column names have to be set before sorting because ColumnComparator finds the "name"
        // column by its name.
        sfList.setColumnNames(new String [] {"name", "folderTitle", "id", "createdByUsername"});
        DataListSorter dls = new DataListSorter();
        ColumnComparator cc = new ColumnComparator("name", DataListSortOrder.ASCENDING);
        dls.addComparator(cc);
        dls.sort(sfList);
        return sfList;
    }

    /**
     * Public listing, which asks the query to check permission on the folder.
     */
    public SearchOrFilterList getSearchOrFilterList(UserKey userKey, FolderKey containerKey, String searchOrFilterType,
                                                    boolean recursive)
            throws NoSuchObjectException {
        return getSearchOrFilterList(userKey, containerKey, searchOrFilterType, recursive, true);
    }

    /**
     * Same listing with the folder permission check turned off; copySharedSavedSearches uses it to
     * read the source project's shared searches.
     */
    public SearchOrFilterList getSearchOrFilterListToCopy(UserKey userKey, FolderKey containerKey, String searchOrFilterType,
														  boolean recursive)
			throws NoSuchObjectException {
        return getSearchOrFilterList(userKey, containerKey, searchOrFilterType, recursive, false);
    }

    /**
     * Runs the list query with the given permission flag, names its single column "name" so the
     * comparator can find it, and sorts ascending by name.
     */
    private SearchOrFilterList getSearchOrFilterList(UserKey userKey, FolderKey containerKey, String searchOrFilterType,
                                                    boolean recursive, boolean checkPermissionOnFolder)
            throws NoSuchObjectException {

        SearchOrFilterList sfList = ListSearchOrFilterQuery.execute(userKey, containerKey, searchOrFilterType, recursive, checkPermissionOnFolder);
        sfList.setColumnNames(new String [] {"name"});
        DataListSorter dls = new DataListSorter();
        ColumnComparator cc = new ColumnComparator("name", DataListSortOrder.ASCENDING);
        dls.addComparator(cc);
        dls.sort(sfList);
        return sfList;
    }

    /**
     * Deletes a saved search and its field rows after checks that depend on the type. Other types
     * skip both checks. A missing record raises NoSuchObjectException, and an
     * InvalidUsernameException from the user lookup is wrapped in SfSystemException.
     */
    public void deleteSearchOrFilter(UserKey userKey, SearchOrFilterKey searchOrFilterKey)
            throws NoSuchObjectException {
        try {
            SearchOrFilter searchOrFilter = searchOrFilterRepository.find(searchOrFilterKey.getGuid());
            // Personal "filter" and "search" records can only be deleted by their owner, which is
            // checked by comparing the caller's guid with the stored user id.
            if (("filter".equals(searchOrFilter.getType()) || "search".equals(searchOrFilter.getType()))
                    && !userKey.getGuid().equals(searchOrFilter.getUserId())) {
                throw new SfSystemException("Filter Deleted by a wrong user");
            }
            
            if("public_search".equals(searchOrFilter.getType())){
            	/*
                 * Verify that the user has tracker admin permission on the 
            	 * search's project before proceeding with search removal
            	 */
            	User currentUser = userService.getUserPOJOFromIdUsingCache(userKey.getGuid(), new UserSessionKey[]{});
                // The folder id string is resolved to a key and then to a path so that its project
                // path can be passed to the permission check.
                String folderId = searchOrFilter.getFolderId();
                FolderKey folderKey = (FolderKey) applicationRegistryService.getObjectKey(folderId);
                FolderPath folderPath = coreService.getFolderPath(folderKey, new UserSessionKey[]{});
                
            	if (!(accessControlService.hasGeneralPermission(currentUser
                    .getUsername(), folderPath.getProjectPath(),
                    TrackerType.CATEGORY_ADMIN.ADMIN,
                    new UserSessionKey[]{}))) {
            		throw new SfSystemException("Shared search should be deleted only by users with tracker admin permissions");
            	}
            }
            
            // Field rows are removed before the parent record they point to.
            Collection fields = searchOrFilterFieldRepository.findAllBySearchOrFilterId(searchOrFilter.getId());
            for (Iterator i = fields.iterator(); i.hasNext();) {
                SearchOrFilterField field = (SearchOrFilterField)i.next();
                searchOrFilterFieldRepository.remove(field);
            }

            searchOrFilterRepository.remove(searchOrFilter);
        } catch (NoResultException e) {
            throw new NoSuchObjectException(searchOrFilterKey.getGuid(), e);
        } catch (InvalidUsernameException ex){
        	throw new SfSystemException(ex);
        }
    }

    /**
     * Builds a SearchOrFilterDO from a record. For each field row it checks the date, then the
     * string, then the boolean column, and uses the first one that is non-null. Example: rows
     * (status,"Open"), (status,"Closed"), (flag,true) give status → ["Open","Closed"] and flag →
     * true.
     */
    private SearchOrFilterDO getSearchOrFilterDO(SearchOrFilter searchOrFilter) {

        SearchOrFilterDO searchOrFilterDO = new SearchOrFilterDO();

        searchOrFilterDO.setId(searchOrFilterKey(searchOrFilter.getId()));
        searchOrFilterDO.setUserId(new UserKey(searchOrFilter.getUserId()));
        try {
            FolderKey folderKey = coreService.getFolderKey(searchOrFilter.getFolderId());
            searchOrFilterDO.setFolderId(folderKey);
            searchOrFilterDO.setName(searchOrFilter.getName());
            searchOrFilterDO.setSearchOrFilterType(searchOrFilter.getType());

            SearchOrFilterFieldMap searchOrFilterFieldValueMap = new SearchOrFilterFieldMap();

            // String values are collected per field name first, because each value has its own
            // row, and are added to the map as one array once all rows have been read.
            Map tempStringValueMap = new HashMap();
            Collection fields = searchOrFilterFieldRepository.findAllBySearchOrFilterId(searchOrFilter.getId());
            for (Iterator i = fields.iterator(); i.hasNext();) {
                SearchOrFilterField field = (SearchOrFilterField)i.next();
                if (field.getDateValue() != null) {
                    searchOrFilterFieldValueMap.putDateValue(field.getName(), field.getDateValue());
                } else if (field.getStringValue() != null) {
                    if (tempStringValueMap.containsKey(field.getName())) {
                        ArrayList tempList = (ArrayList)tempStringValueMap.get(field.getName());
                        tempList.add(field.getStringValue());
                    } else {
                        ArrayList tempList = new ArrayList();
                        tempList.add(field.getStringValue());
                        tempStringValueMap.put(field.getName(), tempList);
                    }
                } else if (field.getBooleanValue() != null) {
                    searchOrFilterFieldValueMap.putBooleanValue(field.getName(), field.getBooleanValue());
                }
            }
            //Add all string values
            for (Iterator i = tempStringValueMap.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry)i.next();
                ArrayList tempList = (ArrayList)entry.getValue();
                searchOrFilterFieldValueMap.putStringValues((String)entry.getKey(), (String[])tempList.toArray(new String[0]));
            }

            searchOrFilterDO.setSearchOrFilterFields(searchOrFilterFieldValueMap);
            return searchOrFilterDO;
        } catch (NoResultException e) {
            // Failures of the folder-key lookup are wrapped in the unchecked SfSystemException, so
            // callers of this private helper declare no extra checked exceptions.
            throw new SfSystemException(e);
        } catch (NoSuchObjectException e){
        	throw new SfSystemException(e);
        }
    }

    /**
     * Copies every shared search in the source project's tracker application folder into the
     * target project. It uses the cached templated-object map to translate tracker, planning
     * folder, team and release ids, creates each copy under the created-by user, and finally
     * records old→new search guids through CoreUtil.addInObjectsMap.
     */
    public void copySharedSavedSearches(ProjectKey fromProjectKey, ProjectKey toProjectKey) throws NoSuchObjectException {
        User currentUser = this.authService.getCurrentUserPOJO(new UserSessionKey[0]);
        User createdByUser = this.authService.getCreatedByUserDataPOJO();
        ProjectDO fromProjectDO = this.coreService.getProjectData(fromProjectKey, new UserSessionKey[0]);

        FolderPath fromProjectFolderPath = TrackerApplication.getApplicationFolder(fromProjectDO.getPath());
        FolderKey fromFolderKey = this.coreService.getFolderKey(fromProjectFolderPath, new UserSessionKey[0]);
        // Non-recursive listing without the folder permission check, limited to the
        // "public_search" type.
        SearchOrFilterList searchOrFilterList = getSearchOrFilterListToCopy(new UserKey(currentUser.getId()), fromFolderKey, "public_search", false);

        // The cache key is the source project guid followed directly by the target project guid,
        // and its map links source object ids and paths to their target equivalents.
        Map templatedObjectMap = (Map) this.cacheService.getCachedObject("TemplatedObjectsCache", fromProjectKey.getGuid() + toProjectKey.getGuid());
        Map copiedSearches = new HashMap();

        for (Iterator iterator = searchOrFilterList.iterator(); iterator.hasNext();) {
			SearchOrFilterRow sfOldRow = (SearchOrFilterRow)iterator.next();
        	SearchOrFilterDO sfDO = getSearchOrFilterData(sfOldRow.getId());
        	FolderKey trackerKey = sfOldRow.getFolderId();
    		// The target tracker folder is the mapped counterpart of the folder that holds the
    		// source search.
    		FolderKey toTrackerFolderKey = (FolderKey)this.applicationRegistryService.getObjectKey((String)templatedObjectMap.get(trackerKey.getGuid()));
    		try {
    			SearchOrFilterFieldMap oldSFFieldMap = new SearchOrFilterFieldMap(sfDO.getSearchOrFilterFields());
    			// Ids with no mapping are dropped instead of being kept. Example: planningFolderId
    			// ["p1","p2"] with only p1 mapped to p7 becomes ["p7"].
    			if(oldSFFieldMap.containsKey("planningFolderId")){
    				List pfIds = new ArrayList();
                    for(String pfId: ((String[]) oldSFFieldMap.get("planningFolderId"))){
                        if (templatedObjectMap.containsKey(pfId)){
                        	pfIds.add(templatedObjectMap.get(pfId));
                        }
                    }
    				oldSFFieldMap.putStringValues("planningFolderId", (String[])pfIds.toArray(new String[pfIds.size()]));
    				// The list is cleared and reused for the paths. planningFolderPath is remapped
    				// only when planningFolderId is present.
    				pfIds.clear();
    				for(String pfPath: ((String[]) oldSFFieldMap.get("planningFolderPath"))){
                        if (templatedObjectMap.containsKey(pfPath)){
                        	pfIds.add(templatedObjectMap.get(pfPath));
                        }
                    }
    				oldSFFieldMap.putStringValues("planningFolderPath", (String[])pfIds.toArray(new String[pfIds.size()]));
    			}
    			// Team ids are translated in the same way, and unmapped teams are left out.
    			if(oldSFFieldMap.containsKey("team")){
    				List teamIds = new ArrayList();
                    for(String teamId: ((String[]) oldSFFieldMap.get("team"))){
                        if (templatedObjectMap.containsKey(teamId)){
                        	teamIds.add(templatedObjectMap.get(teamId));
                        }
                    }
    				oldSFFieldMap.putStringValues("team", (String[])teamIds.toArray(new String[teamIds.size()]));
    			}
                // Release ids in both release fields are translated through the same map, and
                // unmapped releases are dropped.
                if(oldSFFieldMap.containsKey("reportedInRelease")){
    				List reportedIn = new ArrayList();
                    for( String releaseId: ((String[]) oldSFFieldMap.get("reportedInRelease"))){
                        if (templatedObjectMap.containsKey(releaseId)){
                        	reportedIn.add( templatedObjectMap.get(releaseId));
                        }
                    }
    				oldSFFieldMap.putStringValues("reportedInRelease", (String[])reportedIn.toArray(new String[reportedIn.size()]));
    			}
                if(oldSFFieldMap.containsKey("resolvedInRelease")){
    				List resolvedIn = new ArrayList();
                    for(String releaseId: ((String[]) oldSFFieldMap.get("resolvedInRelease"))){
                        if (templatedObjectMap.containsKey(releaseId)){
                        	resolvedIn.add(templatedObjectMap.get(releaseId));
                        }
                    }
    				oldSFFieldMap.putStringValues("resolvedInRelease", (String[])resolvedIn.toArray(new String[resolvedIn.size()]));
    			}
    			// The copy keeps the source search's name and type, belongs to the created-by user
    			// and is placed in the target tracker folder.
    			SearchOrFilterDO sfDONew = createSearchOrFilter(new UserKey(createdByUser.getId()), toTrackerFolderKey,
    											sfOldRow.getName(), "public_search", oldSFFieldMap);
    			// Records source guid → new guid so that the mapping can be passed to
    			// CoreUtil.addInObjectsMap after the loop.
    			copiedSearches.put(sfOldRow.getId().getGuid(), sfDONew.getId().getGuid());
    		} catch (InvalidSearchOrFilterFieldValueMapException e) {
				// Creation failures are rethrown unchecked, which stops the copy at the first
				// search that fails.
				throw new SfSystemException(e);
			} catch (SearchOrFilterAlreadyExistsException e) {
				throw new SfSystemException(e);
			}

		}

        CoreUtil.addInObjectsMap(fromProjectKey, toProjectKey, copiedSearches);
    }

    /**
     * Returns rows for the given ids of the given type, in the order of searchOrFilterIds. Ids
     * that are not found or whose type differs are skipped, and repeated ids give repeated rows.
     */
    public SearchOrFilterList getPartialSearchOrFilterList(List searchOrFilterIds, String searchType) {
        Query query = new Query();
        // Add columns to query
        SearchOrFilterFields sof = new SearchOrFilterFields();
        FieldElement idField = query.addMember(sof.id(), "id");
        FieldElement nameField = query.addMember(sof.name(), "name");
        FieldElement folderIdField = query.addMember(sof.folderId(), "folderId");
        // type is added as a member only so the where clause can filter on it; it is not selected.
        FieldElement typeField = query.addMember(sof.type(), "type");
        query.addWhere(new EqualityClause(typeField, EqualityClause.EQUALS, searchType));
        query.addWhere(new InClause(idField, searchOrFilterIds));
        // The select order (id, name, folderId) fixes the positions values[0..2] read below.
        query.addSelect(idField);
        query.addSelect(nameField);
        query.addSelect(folderIdField);
        List objRows = query.selectMultiple(null);
        // Rows are indexed by guid so the output can follow the caller's id order instead of the
        // query's order.
        Map<String, SearchOrFilterRow> searchOrFilterMap = new HashMap<>();
        for (Iterator iterator = objRows.iterator(); iterator.hasNext();) {
			Object[] values = ((Object[])iterator.next());
			SearchOrFilterRow sfr = new SearchOrFilterRow();
			sfr.setId((SearchOrFilterKey)values[0]);
			sfr.setName((String)values[1]);
			sfr.setFolderId((FolderKey)values[2]);
			searchOrFilterMap.put(sfr.getId().getGuid(), sfr);
		}
        SearchOrFilterList sfList = new SearchOrFilterList();
        // The ids in the list are treated as guid Strings and matched against the map keys.
        for (Iterator iterator = searchOrFilterIds.iterator(); iterator.hasNext();) {
			String sfId = (String)iterator.next();
			if(searchOrFilterMap.containsKey(sfId)){
				sfList.add(searchOrFilterMap.get(sfId));
			}
		}
        return sfList;
    }
    
    /**
     * Wraps a stored guid string in a SearchOrFilterKey.
     */
    private SearchOrFilterKey searchOrFilterKey(String guid) {
        return new SearchOrFilterKey(guid);
    }

}
