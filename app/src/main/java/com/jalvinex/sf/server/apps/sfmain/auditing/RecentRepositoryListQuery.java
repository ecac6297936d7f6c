package com.jalvinex.sf.server.apps.sfmain.auditing;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.common.server.user.domain.User;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.RecentAccessFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.auditing.RecentObjectList;
import com.jalvinex.sf.server.services.auditing.RecentObjectRow;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashSet;
import java.util.Set;

/**
 * Queries for returning a list of recently accessed repositories.
 */
public class RecentRepositoryListQuery {

    /**
     * Default cap used by execute(). A limit of zero or less passed to execute(int) reads every
     * row.
     */
    public static final int RETURN_COUNT = 10;

    /**
     * Access-type value that marks repository visits in the recent-access records.
     */
    public static final String ACCESS_TYPE_REPOSITORIES = "repositories";

    /**
     * executes the query and returns the list of last repositories accessed by the current user
     *
     * @return the repositories
     */
    public static RecentObjectList execute() {

        return execute(RETURN_COUNT);

    }

    /**
     * executes the query and returns the list of last repositories accessed by the current user
     *
     * @param maxNumberOfRepositories the max number of repositories to return
     * @return the repositories
     */
    public static RecentObjectList execute(int maxNumberOfRepositories) {

        // get the user
        AuthenticationService authService = ServiceUtil.getAuthenticationService();
        User userData = authService.getCurrentUserPOJO(new UserSessionKey[0]);
        // get the query for the recent repositories
        Query recentRepoQuery = getRecentRepositoryListQuery(userData);

        DataList dataList = recentRepoQuery.execute();
        DataListIterator listIterator = dataList.getListIterator();

        RecentObjectList recentRepoList = new RecentObjectList();
        String[] columnNames = new String[]{"id", "title"};
        recentRepoList.setColumnNames(columnNames);

        // The first row per repository id wins, so the query's date ordering decides which
        // duplicate is kept. count grows only for rows actually added.
        Set recentObjects = new HashSet();
        int count = 0;
        while (listIterator.next()) {
            ObjectKey id = (ObjectKey) listIterator.getKey("id");
            // make sure there are no duplicates
            if (!recentObjects.contains(id)) {
                recentObjects.add(id);
                RecentObjectRow recentObjectRow = new RecentObjectRow();
                recentObjectRow.setId(id);
                recentObjectRow.setTitle(listIterator.getString("title"));
                recentRepoList.add(recentObjectRow);
                count++;
            }
            // break if we have found maxNumberOfRepositories items and a limit was specified
            if (maxNumberOfRepositories > 0 & count >= maxNumberOfRepositories) {
                // For example, with a limit of 10 the loop stops once ten distinct repositories
                // have been added, even if more rows remain.
                break;
            }
        }

        return recentRepoList;
    }

    /**
     * creates the recent repositories query
     *
     * @param userData the user data
     * @return the query for recently accessed repositories
     */
    private static Query getRecentRepositoryListQuery(User userData) {
        Query recentRepoQuery = new Query();

        RecentAccessFields recentAccessFields = new RecentAccessFields();
        FieldElement userId = recentRepoQuery.addMember(recentAccessFields.userId(), "userId");
        FieldElement objectId = recentRepoQuery.addMember(recentAccessFields.objectId(), "id");
        FieldElement accessType = recentRepoQuery.addMember(recentAccessFields.accessType(),
                "accessType");
        FieldElement dateCreated = recentRepoQuery.addMember(recentAccessFields.dateCreated(),
                "dateCreated");

        FolderFields folderFields = new FolderFields();
        // Repositories are matched through folder fields. Access rows are joined on the folder id,
        // and folders flagged deleted are excluded.
        FieldElement fId = recentRepoQuery.addMember(folderFields.id(), "folderId");
        FieldElement fTitle = recentRepoQuery.addMember(folderFields.title(), "title");
        FieldElement fDeleted = recentRepoQuery.addMember(folderFields.deleted(), "folderDeleted");

        recentRepoQuery.addWhere(new EqualityClause(userId, EqualityClause.EQUALS, userData.getId()));
        recentRepoQuery.addWhere(new EqualityClause(objectId, EqualityClause.EQUALS, fId));
        recentRepoQuery.addWhere(new EqualityClause(accessType, EqualityClause.EQUALS,
                ACCESS_TYPE_REPOSITORIES));
        recentRepoQuery.addWhere(new EqualityClause(fDeleted, EqualityClause.EQUALS,
                QueryConstants.BOOLEAN_FALSE));

        // Only id and title are selected, which are the two columns execute(int) reads back.
        recentRepoQuery.addSelect(objectId);
        recentRepoQuery.addSelect(fTitle);

        // This ordering is what makes the first-seen row per id in execute(int) the one that is
        // kept.
        recentRepoQuery.addOrderByColumn(dateCreated, 1);
        return recentRepoQuery;
    }

}
