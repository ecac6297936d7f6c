package com.jalvinex.sf.server.apps.sfmain.auditing;

import com.galroto.ctf.auditing.RecentAccessType;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.pluggable.model.IAProjectAssociation;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryCombiner;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.docman.DocumentReviewFields;
import com.jalvinex.sf.server.fields.pluggable.PluggableRecentAccessObjectFields;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.RecentAccessFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.auditing.RecentObjectList;
import com.jalvinex.sf.server.services.auditing.RecentObjectRow;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.types.GlobalPlugComponentKey;
import com.jalvinex.sf.server.types.IntegratedAppObjectKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashSet;
import java.util.Set;

/**
 * Queries for returning a list of recently accessed objects.
 */
public class RecentObjectListQuery {

    /**
     * Default cap used by execute(); execute(int) treats a limit of zero or less as no cap and
     * reads every combined row.
     */
    public static final int RETURN_COUNT = 10;

    /**
     * creates the combined query for retrieving the recently accessed objects
     *
     * @param userData the user data
     * @return the query
     */
    private static QueryCombiner getRecentObjectsQuery(User userData) {
        // generate the recently accessed objects in the system plus integrated
        // applications
        Query itemQuery = getRecentItemsQuery(userData);
        Query folderQuery = getRecentFoldersQuery(userData);
        Query reviewQuery = getRecentReviewsQuery(userData);
        Query intAppQuery = getRecentlyAccessedIAObjectsQuery(userData);

        // combine queries into one combiner
        QueryCombiner queryCombiner = new QueryCombiner();
        // Every row from these four queries is read through one iterator, and the loop keeps only
        // the first row per id and stops at the limit. The order in which the combiner returns
        // rows therefore decides which objects make the list.
        queryCombiner.addQuery(itemQuery);
        queryCombiner.addQuery(folderQuery);
        queryCombiner.addQuery(reviewQuery);
        queryCombiner.addQuery(intAppQuery);
        return queryCombiner;
    }

    /**
     * creates the recent items query
     *
     * @param userData the user data
     * @return the query for recently accessed items
     */
    private static Query getRecentItemsQuery(User userData) {
        // generate the query
        Query itemQuery = new Query();

        RecentAccessFields recentAccessFields = new RecentAccessFields();
        // execute() reads the aliases "id" and "title" back from the combined rows, so each query
        // added to the combiner must expose its object id and title under exactly these names.
        FieldElement userId = itemQuery.addMember(recentAccessFields.userId(), "userId");
        FieldElement objectId = itemQuery.addMember(recentAccessFields.objectId(), "id");
        FieldElement accessType = itemQuery.addMember(recentAccessFields.accessType(), "accessType");
        FieldElement dateCreated = itemQuery.addMember(recentAccessFields.dateCreated(), "dateCreated");

        ItemFields itemFields = new ItemFields();
        FieldElement itemTitle = itemQuery.addMember(itemFields.title(), "title");
        FieldElement itemId = itemQuery.addMember(itemFields.id(), "itemId");
        FieldElement deleted = itemQuery.addMember(itemFields.deleted(), "deleted");
        FieldElement folderDeleted = itemQuery.addMember(itemFields.folder().deleted(),
                "folderDeleted");

        // Joining the access record to the item drops access rows whose item no longer matches.
        // The deleted checks below hide an item when either the item itself or its folder is
        // flagged deleted.
        itemQuery.addWhere(new EqualityClause(objectId, EqualityClause.EQUALS, itemId));
        itemQuery.addWhere(new EqualityClause(userId, EqualityClause.EQUALS, userData.getId()));
        itemQuery.addWhere(new EqualityClause(accessType, EqualityClause.EQUALS,
                RecentAccessType.OBJECTS.toString()));
        itemQuery
                .addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        itemQuery.addWhere(new EqualityClause(folderDeleted, EqualityClause.EQUALS,
                QueryConstants.BOOLEAN_FALSE));

        // Each of the four queries selects object id, title and date in this same order so their
        // rows line up when combined.
        itemQuery.addSelect(objectId);
        itemQuery.addSelect(itemTitle);
        itemQuery.addSelect(dateCreated);
        itemQuery.addOrderByColumn(dateCreated, 1);
        return itemQuery;
    }

    /**
     * creates the recent folders query
     *
     * @param userData the user data
     * @return the query for recently accessed folders
     */
    private static Query getRecentFoldersQuery(User userData) {
        // generate the query
        Query folderQuery = new Query();

        RecentAccessFields recentAccessFields = new RecentAccessFields();
        FieldElement userId = folderQuery.addMember(recentAccessFields.userId(), "userId");
        FieldElement objectId = folderQuery.addMember(recentAccessFields.objectId(), "id");
        FieldElement accessType = folderQuery.addMember(recentAccessFields.accessType(), "accessType");
        FieldElement dateCreated = folderQuery.addMember(recentAccessFields.dateCreated(), "dateCreated");

        FolderFields folderFields = new FolderFields();
        FieldElement folderTitle = folderQuery.addMember(folderFields.title(), "title");
        FieldElement folderId = folderQuery.addMember(folderFields.id(), "folderId");
        FieldElement deleted = folderQuery.addMember(folderFields.deleted(), "deleted");

        folderQuery.addWhere(new EqualityClause(objectId, EqualityClause.EQUALS, folderId));
        folderQuery.addWhere(new EqualityClause(userId, EqualityClause.EQUALS, userData.getId()));
        folderQuery.addWhere(new EqualityClause(accessType, EqualityClause.EQUALS,
                RecentAccessType.OBJECTS.toString()));
        folderQuery.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS,
                QueryConstants.BOOLEAN_FALSE));

        folderQuery.addSelect(objectId);
        folderQuery.addSelect(folderTitle);
        folderQuery.addSelect(dateCreated);
        folderQuery.addOrderByColumn(dateCreated, 1);

        return folderQuery;
    }

    /**
     * creates the recent reviews query
     *
     * @param userData the user data
     * @return the query for the recently accessed review objects
     */
    private static Query getRecentReviewsQuery(User userData) {
        // generate the query
        Query itemQuery = new Query();

        RecentAccessFields recentAccessFields = new RecentAccessFields();
        FieldElement userId = itemQuery.addMember(recentAccessFields.userId(), "userId");
        FieldElement objectId = itemQuery.addMember(recentAccessFields.objectId(), "id");
        FieldElement accessType = itemQuery.addMember(recentAccessFields.accessType(), "accessType");
        FieldElement dateCreated = itemQuery.addMember(recentAccessFields.dateCreated(), "dateCreated");

        DocumentReviewFields reviewFields = new DocumentReviewFields();
        FieldElement reviewTitle = itemQuery.addMember(reviewFields.title(), "title");
        FieldElement reviewId = itemQuery.addMember(reviewFields.id(), "reviewId");
        FieldElement deleted = itemQuery.addMember(reviewFields.deleted(), "deleted");

        itemQuery.addWhere(new EqualityClause(objectId, EqualityClause.EQUALS, reviewId));
        itemQuery.addWhere(new EqualityClause(userId, EqualityClause.EQUALS, userData.getId()));
        itemQuery.addWhere(new EqualityClause(accessType, EqualityClause.EQUALS,
                RecentAccessType.OBJECTS.toString()));
        itemQuery
                .addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        itemQuery.addSelect(objectId);
        itemQuery.addSelect(reviewTitle);
        itemQuery.addSelect(dateCreated);
        itemQuery.addOrderByColumn(dateCreated, 1);

        return itemQuery;
    }

    /**
     * creates the recently accessed IA objects query
     *
     * @param userData the user data
     * @return the query for the recently accessed IA objects
     */
    private static Query getRecentlyAccessedIAObjectsQuery(User userData) {
        // generate the query
        Query itemQuery = new Query();

        RecentAccessFields recentAccessFields = new RecentAccessFields();

        // Unlike the other three queries, this one matches the access record's own key ("pk") to
        // the pluggable record's id ("raId"), not the object id.
        FieldElement pkey = itemQuery.addMember(recentAccessFields.id(), "pk");
        FieldElement userId = itemQuery.addMember(recentAccessFields.userId(), "userId");
        FieldElement objectId = itemQuery.addMember(recentAccessFields.objectId(), "id");
        FieldElement accessType = itemQuery.addMember(recentAccessFields.accessType(), "accessType");
        FieldElement dateCreated = itemQuery.addMember(recentAccessFields.dateCreated(), "dateCreated");

        PluggableRecentAccessObjectFields intAppFields = new PluggableRecentAccessObjectFields();
        FieldElement id = itemQuery.addMember(intAppFields.id(), "raId");
        FieldElement title = itemQuery.addMember(intAppFields.title(), "title");

        itemQuery.addWhere(new EqualityClause(pkey, EqualityClause.EQUALS, id));
        itemQuery.addWhere(new EqualityClause(objectId, EqualityClause.LIKE, "glpl%"));
        itemQuery.addWhere(new EqualityClause(userId, EqualityClause.EQUALS, userData.getId()));
        itemQuery.addWhere(new EqualityClause(accessType, EqualityClause.EQUALS,
                RecentAccessType.OBJECTS.toString()));

        itemQuery.addSelect(objectId);
        itemQuery.addSelect(title);
        itemQuery.addSelect(dateCreated);
        itemQuery.addOrderByColumn(dateCreated, 1);

        return itemQuery;
    }

    /**
     * executes the query and returns the list of last objects accessed by the current user
     *
     * @return the recently accessed objects
     */
    public static RecentObjectList execute() {

        // Uses the default cap of 10.
        return execute(RETURN_COUNT);

    }

    /**
     * executes the query and returns the list of last objects accessed by the current user
     *
     * @param maxNumberOfObjects the max number of objects to return
     * @return the recently accessed objects
     */
    public static RecentObjectList execute(int maxNumberOfObjects) {

        // get the user
        AuthenticationService authService = ServiceUtil.getAuthenticationService();
        // Every query built below filters on this user's id.
        User userData = authService.getCurrentUserPOJO(new UserSessionKey[0]);
        // get the query for the recent objects
        QueryCombiner combiner = RecentObjectListQuery.getRecentObjectsQuery(userData);

        RecentObjectList recentObjectList = new RecentObjectList();
        // Only id and title are exposed as columns. dateCreated is selected only to drive the
        // ordering.
        String[] columnNames = new String[]{"id", "title"};
        recentObjectList.setColumnNames(columnNames);

        DataList dataList = combiner.execute();
        DataListIterator listIterator = dataList.getListIterator();

        // Ids already seen. An id goes into this set before the IA checks, so an IA row that is
        // skipped still blocks any later row with the same id.
        Set recentObjects = new HashSet();
        // count tracks rows added, not rows read. Duplicates and skipped IA rows never count
        // toward the limit.
        int count = 0;
        while (listIterator.next()) {
            // Duplicates are detected through ObjectKey equals/hashCode, since the set is a
            // HashSet.
            ObjectKey id = (ObjectKey) listIterator.getKey("id");
            // make sure id hasn't already been added
            if (!recentObjects.contains(id)) {
                recentObjects.add(id);
                RecentObjectRow recentObjectRow = new RecentObjectRow();
                // if it is not an IA object then just add it
                if (!(id instanceof GlobalPlugComponentKey)) {
                    recentObjectRow.setId(id);
                    recentObjectRow.setTitle(listIterator.getString("title"));
                    recentObjectList.add(recentObjectRow);
                    count++;
                } else {
                    // for IA objects we'll convert them to the object with the integrated app id
                    // and look up the project associated with the IA
                    IntegratedAppObjectKey key = new IntegratedAppObjectKey(id.getGuid());
                    try {
                        IAProjectAssociation local = null;
                        try {
                            // Any exception from the association lookup, unchecked ones included,
                            // counts as no association, and the row is left out without error.
                            local = ServiceUtil.getPluggableService().getIAProjectAssociation(key.getIntegratedAppId(), new UserSessionKey[0]);
                        } catch (Exception ex) {
                            // ignore exceptions
                            local = null;
                        }
                        // if there's a project association with the IA then add it
                        // unless the project has been deleted
                        if (local != null) {
                            // A NoSuchObjectException raised in this block is not handled here.
                            // The outer catch wraps it in SfSystemException, so the whole call
                            // fails instead of skipping this one row.
                            Project projLocal = ServiceUtil.getCoreService().getProjectLocal(
                                    new ProjectKey(local.getProject()));
                            // Rows whose associated project is flagged deleted are left out and
                            // not counted.
                            if (!projLocal.getDeleted()) {
                                recentObjectRow.setId(key);
                                recentObjectRow.setTitle(listIterator.getString("title"));
                                recentObjectList.add(recentObjectRow);
                                count++;
                            }
                        }
                    } catch (NoSuchObjectException e) {
                        throw new SfSystemException(e);
                    }
                }
            }
            // break if we have found maxNumberOfObjects items and a limit was specified
            if (maxNumberOfObjects > 0 && count >= maxNumberOfObjects) {
                // The limit is checked after every row read. For example, with a limit of 10 the
                // loop ends as soon as the tenth distinct row is added, even if more rows remain.
                break;
            }
        }

        // The list may be shorter than the limit, or empty, when there are fewer distinct
        // qualifying rows.
        return recentObjectList;
    }

}
