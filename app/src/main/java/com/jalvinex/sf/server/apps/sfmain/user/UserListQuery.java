/*
 * Builds a user query once in the constructor, either from the plain or the detailed base query,
 * and excludes five fixed usernames and special users. The public add methods then append more
 * conditions to the shared mQuery before an execute method runs it. Conditions therefore pile up
 * across calls and must be added before executing. The count methods build a fresh count query
 * each time, so conditions added to mQuery never reach them. In hosted mode,
 * executeViewableUsersQuery narrows a detailed list to users who share a project with the current
 * non-super user.
 */
package com.jalvinex.sf.server.apps.sfmain.user;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.LeftJoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.NullClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereElement;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.ProjectMembershipFields;
import com.jalvinex.sf.server.fields.sfmain.UserFields;
import com.jalvinex.sf.server.fields.sfmain.UserLoginFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectMemberList;
import com.jalvinex.sf.server.services.core.ProjectMemberRow;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.DetailedUserList;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A query object used to generate the @see UserList list objects.
 */
public class UserListQuery {

    /**
     * Every add method appends to this query, and every execute method runs it. It is built only
     * once, so a condition added for one execution stays for all later ones.
     */
    private Query mQuery;
    /**
     * Set only when mQuery came from the detailed base query; executeViewableUsersQuery refuses to
     * run without it.
     */
    private boolean mIsDetailed;

    public UserListQuery() {
        // Defaults to the plain, non-detailed query.
        this(false);
    }

    public UserListQuery(boolean detailedUserlist) {
        if (detailedUserlist) {
            mQuery = generateBasicDetailedQuery();
            mIsDetailed = true;
        }
        else {
            mQuery = generateBasicQuery();
            mIsDetailed = false;
        }
    }

    /**
     * Starts from the query that UserList defines, then adds the exclusions and the ordering by
     * fullName.
     */
    private Query generateBasicQuery() {
        UserFields uf = new UserFields();
        Query query = UserList.getBaseQuery(uf);

        addBasicQueryClauses(query);
        return query;
    }

    /**
     * Selects only COUNT over the id alias. The username and isSpecialUser aliases must be
     * registered before the exclusion helper runs, because it looks them up by alias.
     */
    private Query generateBasicCountQuery() {
        UserFields uf = new UserFields();
        Query query = new Query();

        com.jalvinex.sf.server.common.querygenerator.element.FieldElement idEL =
            query.addMember(uf.id(), "id");
        com.jalvinex.sf.server.common.querygenerator.element.FieldElement countEL =
            query.addOperator(Aggregators.COUNT, idEL, "count");
        query.addSelect(countEL);

        query.addMember(uf.username(), "username");
        query.addMember(uf.fullName(), "fullName");
        query.addMember(uf.email(), "email");
        query.addMember(uf.status(), "status");
        query.addMember(uf.isSpecialUser(), "isSpecialUser");

        // Uses the variant without an order-by clause, because the query yields one aggregate
        // value rather than rows.
        addBasicQueryClausesWithoutOrderClause(query);
        return query;
    }

    private Query generateBasicDetailedQuery() {
        UserFields uf = new UserFields();

        Query query = DetailedUserList.getBaseQuery(uf);
        addBasicQueryClauses(query);
        return query;
    }

    /**
     * The base query from UserList or DetailedUserList must already define the username,
     * isSpecialUser and fullName aliases, or these lookups find nothing.
     */
    private void addBasicQueryClauses(Query query) {
        addBasicQueryClausesWithoutOrderClause(query);

        com.jalvinex.sf.server.common.querygenerator.element.FieldElement userIsSpecialEL =
            query.getFieldElement("isSpecialUser");
        query.addWhere(
            new EqualityClause(userIsSpecialEL, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        // Rows of the list queries come back sorted by the fullName alias.
        query.addOrderByColumn(query.getFieldElement("fullName"));
    }

    private void addBasicQueryClausesWithoutOrderClause(Query query) {
        // Don't return a few default users
        com.jalvinex.sf.server.common.querygenerator.element.FieldElement usernameEL =
            query.getFieldElement("username");
        // Each addWhere call adds one more condition that a row must meet. addMatchString needs an
        // explicit OrCombiner for alternatives, so these five not-equals clauses together drop all
        // five names.
        query.addWhere(
            new EqualityClause(usernameEL, EqualityClause.NOT_EQUALS, "nobody"));
        query.addWhere(
            new EqualityClause(usernameEL, EqualityClause.NOT_EQUALS, "guest"));
        query.addWhere(
            new EqualityClause(usernameEL, EqualityClause.NOT_EQUALS, "system"));
        query.addWhere(
            new EqualityClause(usernameEL, EqualityClause.NOT_EQUALS, "scmviewer"));
        query.addWhere(
            new EqualityClause(usernameEL, EqualityClause.NOT_EQUALS, "scmadmin"));

        com.jalvinex.sf.server.common.querygenerator.element.FieldElement userIsSpecialEL =
            query.getFieldElement("isSpecialUser");
        // Keeps only users whose isSpecialUser column equals the query builder's false constant.
        query.addWhere(
            new EqualityClause(userIsSpecialEL, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
    }

    /**
     * Add a matching string for usernames, fullname, email, and company_name
     */
    public void addMatchString(String match) {
        // The match text is wrapped in % on both sides, so "ann" matches "joanna". A row needs to
        // match in only one of the four columns, and the whole group counts as one condition. A
        // null match becomes "%null%" through string concatenation.
        WhereElement orCombiner = new OrCombiner(new WhereElement[]{
                new EqualityClause(mQuery.getFieldElement("username"), EqualityClause.LIKE, "%" + match + "%"),
                new EqualityClause(mQuery.getFieldElement("fullName"), EqualityClause.LIKE, "%" + match + "%"),
                new EqualityClause(mQuery.getFieldElement("email"), EqualityClause.LIKE, "%" + match + "%"),
                new EqualityClause(mQuery.getFieldElement("companyName"), EqualityClause.LIKE, "%" + match + "%")});
        mQuery.addWhere(orCombiner);
    }

    /**
     * Add a list of user ids
     */
    public void addInIds(String[] userIds) {
        // Compares the id alias against every given id; other conditions on mQuery still apply.
        mQuery.addWhere(new InClause(mQuery.getFieldElement("id"), userIds));
    }

    /**
     * Add a list of users by unique username
     */
    public void addInUsernames(String[] usernames) {
        // Same InClause on the username alias as addUsernamesCondition.
        mQuery.addWhere(new InClause(mQuery.getFieldElement("username"), usernames));
    }

    public void addStatus(String status) {
        // Exact match on status. Combined with addNotStatus, each call narrows the result further.
        EqualityClause query = new EqualityClause(mQuery.getFieldElement("status"), EqualityClause.EQUALS, status);
        mQuery.addWhere(query);
    }

    public void addNotStatus(String status) {
        EqualityClause query = new EqualityClause(mQuery.getFieldElement("status"), EqualityClause.NOT_EQUALS, status);
        mQuery.addWhere(query);
    }

    /**
     * Add a condition for only returning members who belong to the given project.
     */
    public void addProjectMember(String projectId) {
        ProjectMembershipFields projmem = new ProjectMembershipFields();
        // Registers membership columns under fixed aliases; the username join below ties each
        // membership row to its user.
        FieldElement projIdEL = mQuery.addMember(projmem.project().id(), "projectId");
        FieldElement projUserEL = mQuery.addMember(projmem.member().username(), "projectUser");

        mQuery.addWhere(new EqualityClause(projIdEL, EqualityClause.EQUALS, projectId));
        // The join compares the member's username with the user's username, not ids, and the
        // equality keeps only rows for the given project.
        mQuery.addWhere(new JoinClause(projUserEL, mQuery.getFieldElement("username")));
    }

    /**
     * Add a condition for only returning members who don't belong to the given project.
     */
    public void addNonProjectMember(String projectId) {
        ProjectMembershipFields projmem = new ProjectMembershipFields();
        UserFields uf = new UserFields();
 
        FieldElement projIdEL = mQuery.addMember(projmem.project().id(), "projectId");
        FieldElement projMemberEL = mQuery.addMember(projmem.member().id(), "projectMemberId");
        FieldElement userIdEL = mQuery.addMember(uf.id(), "userId");

        // Anti-join: the project condition sits inside the left join, so a user with no membership
        // row in this project gets a null member id. The IS_NULL clause then keeps only those
        // users. Putting the project test in the outer conditions would drop those null rows
        // instead.
        LeftJoinClause leftJoinClause = new LeftJoinClause(userIdEL, projMemberEL);
        leftJoinClause.addWhere(new EqualityClause(projIdEL, EqualityClause.EQUALS, projectId));
        mQuery.addWhere(leftJoinClause);
        mQuery.addWhere(new NullClause(projMemberEL, NullClause.IS_NULL));
    }

    /**
     * Applies the same anti-join to a fresh count query and returns it unexecuted. Conditions on
     * mQuery are not included.
     */
    public Query generateNonProjectMemberCountQuery(String projectId) {
        Query nonMemberQuery = generateBasicCountQuery();
        ProjectMembershipFields projmem = new ProjectMembershipFields();
        UserFields uf = new UserFields();

        FieldElement projIdEL = nonMemberQuery.addMember(projmem.project().id(), "projectId");
        FieldElement projMemberEL = nonMemberQuery.addMember(projmem.member().id(), "projectMemberId");
        FieldElement userIdEL = nonMemberQuery.addMember(uf.id(), "userId");

        LeftJoinClause leftJoinClause = new LeftJoinClause(userIdEL, projMemberEL);
        leftJoinClause.addWhere(new EqualityClause(projIdEL, EqualityClause.EQUALS, projectId));
        nonMemberQuery.addWhere(leftJoinClause);
        nonMemberQuery.addWhere(new NullClause(projMemberEL, NullClause.IS_NULL));
        return nonMemberQuery;
    }

    /**
     * Add a condition to only return users whose usernames are in the given list
     */
    public void addUsernamesCondition(String[] usernames) {
        mQuery.addWhere(new InClause(mQuery.getFieldElement("username"), usernames));
    }

    public void addUsernameConditionIgnoreCase(String username) {
        FieldElement usernameElement = mQuery.getFieldElement("username");
        // The column is lowercased with LCASE and the argument with toLowerCase, so "Admin"
        // matches a stored "ADMIN". A null username throws NullPointerException at toLowerCase.
        FieldElement usernameElementToLower = mQuery.addOperator("LCASE", usernameElement,
                                                                 "usernameToLower");
        mQuery.addWhere(new EqualityClause(usernameElementToLower, EqualityClause.EQUALS, username.toLowerCase()));
    }

    public void addIdCondition(String id) {
        mQuery.addWhere(new EqualityClause(mQuery.getFieldElement("id"), EqualityClause.EQUALS, id));
    }

    /**
     * Add a condition to search on the email column. The search is case insensitive.
     */
    public void addEmailCondition(String email) {
        // A null email is passed on as is instead of being lowercased, so it reaches the clause
        // unchanged.
        if (email != null) {
            email = email.toLowerCase();
        }
        FieldElement emailFieldElement = mQuery.getFieldElement("email");
        FieldElement emailFieldElementToLower = mQuery.addOperator("LCASE",
                                                                   emailFieldElement,
                                                                   "email_to_lower");
        mQuery.addWhere(new EqualityClause(emailFieldElementToLower, EqualityClause.EQUALS, email));
    }

    /**
     * Add a condition to only return super users or non super user.
     */
    public void addSuperUserCondition(String superUser) {
        // Compares the given string directly with the isSuperUser column, so the caller must pass
        // the value in the form the column stores.
        EqualityClause query = new EqualityClause(mQuery.getFieldElement("isSuperUser"), EqualityClause.EQUALS,
                                                  superUser);
        mQuery.addWhere(query);
    }

    public void addFilter(Filter filter) throws SearchQuerySyntaxException {
        // The filter goes into mQuery and may throw SearchQuerySyntaxException for bad syntax.
        mQuery.addFilter(filter);
    }

    /**
     * Add a field corresponding to the last login time.
     */
    public void addUserLoginField() {
        UserLoginFields userLogin = new UserLoginFields();
        FieldElement loginElement = mQuery.addMember(userLogin.lastLogin(), "lastLogin");
        FieldElement loginUserElement = mQuery.addMember(userLogin.userSurrogateId(), "userLoginSurrogateId");
        // this is a left join, because we still want the users that don't have any logins
        LeftJoinClause join = new LeftJoinClause(mQuery.getFieldElement("surrogateId"), loginUserElement);
        mQuery.addWhere(join);
        // Only lastLogin is added to the selection; the surrogate id stays a join column.
        mQuery.addSelect(loginElement);
    }

    public UserList executeFindUsersQuery() {
        // The cast relies on execute returning the UserList it was given, filled with the rows of
        // the accumulated query.
        return (UserList) mQuery.execute(new UserList());
    }

    public long executeUserCountQuery(Filter filter) throws SearchQuerySyntaxException {
        // Counts with only the base exclusions plus the given filter; conditions added to mQuery
        // are not counted.
        Query countQuery = generateBasicCountQuery();
        countQuery.addFilter(filter);

        List list = countQuery.selectSingle(null);
        long count = 0;
        // A null or empty result gives 0. Otherwise the first element is read as an Integer, so
        // [42] becomes 42L.
        if (list != null && list.size() > 0) {
            count = ((Integer) list.get(0)).longValue();
        }
        return count;
    }

    public UserList executeFindUsersQuery(int first, int count) {
        // Paged variant: first and count are handed to execute along with the accumulated
        // conditions.
        return (UserList) mQuery.execute(new UserList(), first, count);
    }

    public DetailedUserList executeViewableUsersQuery() {
        if (!mIsDetailed) {
            throw new SfSystemException("Method only works with DetailedUserList");
        }
        // Only in hosted mode, with a logged-in user who is not a super user, is the list
        // narrowed; otherwise the full detailed query runs.
        if (SfConfiguration.getConfiguration().getIsHostedMode()) {
            CoreService core = ServiceUtil.getCoreService();
            AuthenticationService auth = ServiceUtil.getAuthenticationService();
            UserDO currentUser = auth.getCurrentUserData(false);
            if (currentUser != null && !currentUser.getIsSuperUser()) {
                // Collects the GUID of every member of each of the current user's projects; the
                // set merges users who share several projects.
                Set userGuidSet = new HashSet();
                try {
                    ProjectList ownProjects = core.getUserProjects(currentUser.getUsername());
                    for (Iterator i = ownProjects.iterator(); i.hasNext();) {
                        ProjectRow projectRow = (ProjectRow) i.next();
                        try {
                            // A project that is gone by the time its members are read throws
                            // NoSuchObjectException, and that project is skipped.
                            ProjectMemberList memberList = core.getProjectMembers(projectRow.getId(), false);
                            for (Iterator j = memberList.iterator(); j.hasNext();) {
                                ProjectMemberRow memRow = (ProjectMemberRow) j.next();
                                userGuidSet.add(memRow.getId().getGuid());
                            }
                        }
                        catch (NoSuchObjectException e) {
                            // continue with the next project
                        }
                    }
                }
                catch (InvalidUsernameException e) {
                    // An invalid current username ends the call with an unchecked
                    // SfSystemException.
                    throw new SfSystemException(e);
                }
                // The current user's own GUID is always added, so a user with no projects still
                // sees themselves and the IN list is never empty.
                userGuidSet.add(currentUser.key().getGuid());

                // The clause stays on mQuery, so each later call adds another id restriction on
                // top of this one.
                mQuery.addWhere(new InClause(mQuery.getFieldElement("id"),
                                                        (String[]) userGuidSet.toArray(new String[userGuidSet.size()])
                                                    ));
            }
        }
        return (DetailedUserList) mQuery.execute(new DetailedUserList());
    }
}
