/*
 * Declares the data-access contract that the user service helpers call for user records. It covers
 * lookups by username, email, full name, id or surrogate id, counts, paginated listing, and
 * creation and touching of users. Finders that can match several rows return an Iterable and the
 * rest return a single User, so callers such as RestrictedUserHelperBean pick the first element of
 * an Iterable themselves.
 */
package com.galroto.ctf.ejb.user.domain;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.field.Field;
import com.galroto.ctf.common.pagination.PaginationDetail;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.dataobject.PaginatedData;
import com.galroto.ctf.dataobject.user.UserData;
import com.galroto.ctf.ejb.common.domain.Repository;
import com.galroto.ctf.query.ResultPreference;
import com.galroto.ctf.query.SortBy;
import com.galroto.ctf.query.filter.Filterable;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface UserRepository extends Repository {

    /**
     * Callers supply backend field names, filters and sort orders, and any query syntax problem is
     * reported through the checked SearchQuerySyntaxException.
     */
    PaginatedData<UserData> listUsers(List<String> backendFields, List<Filterable> filters,
                                      List<SortBy> sortBys, final ResultPreference resultPreference)
            throws SearchQuerySyntaxException;

    Iterable<User> findUsersByIsSuperUser(boolean isSuperUser);

    User findUserByUsername(String username);

    Iterable<User> findUsersByUsernameLowerCase(String username);

    Iterable<User> findUsersByEmail(String email);

    Iterable<User> findActiveUsersByEmail(String email);

    Iterable<User> findNonRemovedUsersByEmail(String email);

    Iterable<User> findUsersByFullnameAndEmail(String fullName, String email);

    Iterable<User> findUsersByFullname(String fullName);

    Iterable<User> findNonRemovedUsersByAllEmails(String email);

    Iterable<User> findUsersByUsernames(List<String> usernames);

    Iterable<User> findNonRemovedUsersByUsernames(List<String> usernames);

    Iterable<User> findUsersByIds(List<String> ids);

    Iterable<User> findUsersBySurrogateIds(List<Integer> userSurrogateIds);

    User findUserById(String id);

    /**
     * The service helpers take these detached variants as the stored baseline before editing a
     * separately loaded copy, then pass both copies to UserHelperBean.setUserData.
     */
    User findUserByIdDetached(String id);

    User findUserByNameDetached(String username);

    User findDisabledPasswordUserByUsername(String name);

    int countUsers();

    int countUsersWithSpecificLicense(String licenseType);

    User findViewableUsersByUsername(String userName);

    Iterable<User> findViewableUsersByUsernameLowerCase(String userName);

    User findViewableUserById(String userId);

    /**
     * In the shown callers, licenseType holds license names as strings, activationCode is null
     * unless the status is pending, and userId is the id or key of the user doing the creating.
     */
    User create(String username, String email, String fullname, String companyName,
                String locale,
                String timeZone, boolean superUserStatus, boolean restrictedUser,
                boolean isSpecialUser, String status, List<String> licenseType, String activationCode, String userId);

    void setUser(User user);

    /**
     * Called after a user's status or license set has been changed in place, with the acting user
     * as the second argument.
     */
    void touch(User user, User loggedInUser);

    List<User> findUsersForPasswordValidityCheck(Date minLastPasswordModified,
                                                 boolean includeDisabled, boolean isMysqlDbase);

    Iterable<User> loadNextBatch(PaginationDetail<Field, User> paginationDetail);

    int count(final PaginationDetail<Field, User> paginationDetail);

    /**
     * Unlike the other single-user finders, whose results callers null-check, this one declares
     * NoSuchObjectException.
     */
    User findUserBySurrogateId(int userSurrogateId) throws NoSuchObjectException;

    boolean isRelaxedUsernameExists();

    Collection listUsersByRoles(String folderPath, String projectPath, List<String> roleIds, String filter);

    Iterable<User> findBasicUsersDataBySurrogateIds(List<Integer> userSurrogateIds);

    User findSpecialUserByUsername(String username);
}
