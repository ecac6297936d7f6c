/*
 * Reads and writes user records through the JPA entity manager inherited from JPARepository,
 * working in JPAUser entities and handing them out as the User interface. Most lookups run a named
 * query with one bound parameter and either return a single row or wrap the result list in an
 * IterableAdapter. A few methods build JPQL or native SQL inline and copy the selected columns
 * into fresh, unmanaged JPAUser objects instead of loading full entities. Writes go through create
 * and setUser, which flush and refresh so the caller gets the row as stored. Paging and counting
 * are handed to the injected PaginationDetailProcessor, and the password-expiry search reads
 * exempt usernames from the injected ConfigurationService.
 */
package com.galroto.ctf.ejb.user.domain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.base.util.IterableAdapter;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.field.Field;
import com.galroto.ctf.common.pagination.PaginationDetail;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.services.configuration.ConfigurationService;
import com.galroto.ctf.dataobject.PaginatedData;
import com.galroto.ctf.dataobject.user.UserData;
import com.galroto.ctf.ejb.common.domain.JPARepository;
import com.galroto.ctf.ejb.processor.PaginationDetailProcessor;
import com.galroto.ctf.query.ResultPreference;
import com.galroto.ctf.query.SortBy;
import com.galroto.ctf.query.filter.Filterable;
import com.galroto.ctf.query.module.user.listpage.UserListPageQuery;
import com.galroto.ctf.server.user.jpa.JPAUser;
import com.galroto.ctf.server.user.jpa.JPAUserLicense;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

@Dependent
public class JPAUserRepository extends JPARepository implements UserRepository {

    /**
     * Builds the typed page and count queries used by loadNextBatch and count from a
     * PaginationDetail.
     */
    @Inject
    private PaginationDetailProcessor<Field, User> paginationDetailProcessor;

    /**
     * Supplies the comma-separated list of usernames that the expiry branch of
     * findUsersForPasswordValidityCheck leaves out.
     */
    @Inject
    private ConfigurationService configurationService;

    @Override
    public User create(String username, String email, String fullName, String companyName, String locale,
            String timeZone, boolean isSuperUser, boolean isRestrictedUser, boolean isSpecialUser, String status,
            List<String> licenseTypes, String activationCode, String createdById) {
        // The username doubles as the id, so both fields carry the same value. The EULA flag
        // starts false, and the created, modified and password-change dates all share one
        // timestamp.
        JPAUser user = new JPAUser();
        user.setId(username);
        user.setUsername(username);
        user.setEmail(email);
        user.setFullName(fullName);
        user.setCompanyName(companyName);
        user.setLocale(locale);
        user.setTimeZone(timeZone);
        user.setSuperUser(isSuperUser);
        user.setRestrictedUser(isRestrictedUser);
        user.setSpecialUser(isSpecialUser);
        user.setStatus(status);
        user.setActivationCode(activationCode);
        user.setEulaAccepted(false);
        user.setCreatedById(createdById);
        user.setLastModifiedById(createdById);
        Date date = new Date();
        user.setDateCreated(date);
        user.setDateLastModified(date);
        user.setLastPasswordChange(date);
        user.setVersion(99);
        // create the user licenses
        if (licenseTypes != null) {
            Set<JPAUserLicense> userLicenses = new HashSet<>();
            for (String license : licenseTypes) {
                JPAUserLicense userLicense = new JPAUserLicense();
                userLicense.setUser(user);
                userLicense.setLicenseType(license);
                userLicenses.add(userLicense);
            }
            user.setUserLicenses(userLicenses);

        }
        // The entity is persisted, then flushed so the insert happens now, then refreshed so the
        // returned object holds whatever the database stored for the row, including columns this
        // method never set.
        newJPAObject(user);
        getEntityManager().flush();
        getEntityManager().refresh(user);
        return user;
    }

    @Override
    public PaginatedData<UserData> listUsers(List<String> selectedFields, List<Filterable> filterables, List<SortBy> sortByFields,
            ResultPreference resultPreference) throws SearchQuerySyntaxException {
        // Any Exception raised while building or running the list-page query, including a search
        // syntax error, is rethrown as an SfSystemException. Its message spells out the select,
        // filter, sort and preference arguments, and the original exception is kept as the cause.
        try {
            UserListPageQuery query = UserListPageQuery.create(getEntityManager(), selectedFields, filterables, sortByFields, resultPreference);
            return query.execute();
        } catch (Exception e) {
            StringBuilder detailedMessage = new StringBuilder();
            detailedMessage.append("Exception while querying for users with arguments { ").append(System.lineSeparator())
                    .append("   Select     : ").append(selectedFields).append(System.lineSeparator())
                    .append("   Filter on  : ").append(filterables).append(System.lineSeparator())
                    .append("   Sort by    : ").append(sortByFields).append(System.lineSeparator())
                    .append("   Preference : ").append(resultPreference).append(System.lineSeparator())
                    .append("}").append(System.lineSeparator());
            throw new SfSystemException("Unable to fetch the users" + System.lineSeparator() + detailedMessage, e);
        }
    }

    @Override
    public Iterable<User> findUsersByIsSuperUser(boolean isSuperUser) {
        TypedQuery<JPAUser> query = getEntityManager().createNamedQuery("findUsersByIsSuperUser", JPAUser.class);
        query.setParameter("superuser", isSuperUser);
        return new IterableAdapter<User>(query.getResultList());
    }

    @Override
    public User findUserByUsername(String username) {
        // Returns null when no row matches. getSingleResult still throws NonUniqueResultException
        // if the named query yields more than one row, and that exception is not caught here.
        TypedQuery<JPAUser> query = getEntityManager().createNamedQuery("findUserByUsername", JPAUser.class);
        query.setParameter("username", username);
        try {
            return query.getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    @Override
    public User findUserBySurrogateId(int surrogateid) throws NoSuchObjectException {
        TypedQuery<JPAUser> query = getEntityManager().createNamedQuery("findUserNameBySurrogateId", JPAUser.class);
        query.setParameter("surrogateId", surrogateid);
        // Unlike the other single-user finders, a missing row is reported with
        // NoSuchObjectException rather than a null return.
        try {
            return query.getSingleResult();

        } catch (NoResultException e) {
            throw new NoSuchObjectException("No user found with surrogate id: " + surrogateid);
        }
    }

    @Override
    public Iterable<User> findUsersByUsernameLowerCase(String username) {
        TypedQuery<JPAUser> query = getEntityManager().createNamedQuery("findUsersByUsernameLowerCase", JPAUser.class);
        query.setParameter("username", username);
        try {
            return new IterableAdapter<User>(query.getResultList());
        } catch (NoResultException e) {
            return null;
        }
    }

    @Override
    public Iterable<User> findUsersByEmail(String email) {
        TypedQuery<JPAUser> query = getEntityManager().createNamedQuery("findUsersByEmail", JPAUser.class);
        query.setParameter("email", email);
        return new IterableAdapter<User>(query.getResultList());
    }

    @Override
    public Iterable<User> findActiveUsersByEmail(String email) {
        TypedQuery<JPAUser> query = getEntityManager().createNamedQuery("findActiveUsersByEmail", JPAUser.class);
        query.setParameter("email", email);
        return new IterableAdapter<User>(query.getResultList());
    }

    @Override
    public Iterable<User> findUsersByFullnameAndEmail(String fullname, String email) {
        TypedQuery<JPAUser> query = getEntityManager().createNamedQuery("findUsersByFullnameAndEmail", JPAUser.class);
        query.setParameter("email", email);
        query.setParameter("fullname", fullname);
        return new IterableAdapter<User>(query.getResultList());
    }

    @Override
    public Iterable<User> findUsersByFullname(String fullname) {
        TypedQuery<JPAUser> query = getEntityManager().createNamedQuery("findUsersByFullname", JPAUser.class);
        query.setParameter("fullname", fullname);
        return new IterableAdapter<User>(query.getResultList());
    }

    @Override
    public Iterable<User> findNonRemovedUsersByEmail(String email) {
        TypedQuery<JPAUser> query = getEntityManager().createNamedQuery("findNonRemovedUsersByEmail", JPAUser.class);
        query.setParameter("email", email);
        return new IterableAdapter<User>(query.getResultList());
    }

    @Override
    public Iterable<User> findNonRemovedUsersByAllEmails(String email) {
        TypedQuery<JPAUser> query = getEntityManager().createNamedQuery("findNonRemovedUsersByAllEmails", JPAUser.class);
        query.setParameter("email", email);
        return new IterableAdapter<User>(query.getResultList());
    }

    @Override
    public Iterable<User> findUsersByUsernames(List<String> usernames) {
        // A null or empty list returns null rather than an empty Iterable, so callers must check
        // for null before iterating. findNonRemovedUsersByUsernames, findUsersByIds and
        // findUsersBySurrogateIds follow the same rule.
        if (usernames == null || usernames.size() == 0) {
            return null;
        }
        TypedQuery<JPAUser> query = getEntityManager().createNamedQuery("findUsersByUsernames", JPAUser.class);
        query.setParameter("usernames", usernames);
        return new IterableAdapter<User>(query.getResultList());
    }

    @Override
    public Iterable<User> findNonRemovedUsersByUsernames(List<String> usernames) {
        if (usernames == null || usernames.size() == 0) {
            return null;
        }
        TypedQuery<JPAUser> query = getEntityManager().createNamedQuery("findNonRemovedUsersByUsernames", JPAUser.class);
        query.setParameter("usernames", usernames);
        return new IterableAdapter<User>(query.getResultList());
    }

    @Override
    public Iterable<User> findUsersByIds(List<String> ids) {
        if (ids == null || ids.size() == 0) {
            return null;
        }
        TypedQuery<JPAUser> query = getEntityManager().createNamedQuery("findUsersByIds", JPAUser.class);
        query.setParameter("ids", ids);
        return new IterableAdapter<User>(query.getResultList());
    }

    @Override
    public Iterable<User> findUsersBySurrogateIds(List<Integer> ids) {
        if (ids == null || ids.size() == 0) {
            return null;
        }
        TypedQuery<JPAUser> query = getEntityManager().createNamedQuery("findUsersBySurrogateIds", JPAUser.class);
        query.setParameter("surrogateIds", ids);
        return new IterableAdapter<User>(query.getResultList());
    }

    @Override
    public User findUserById(String userId) {
        TypedQuery<JPAUser> query = getEntityManager().createNamedQuery("findUserById", JPAUser.class);
        query.setParameter("id", userId);
        try {
            return query.getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    @Override
    public User findUserByIdDetached(String userId) {
        // Detaching after the lookup means later changes to the returned object are not written at
        // flush. They are saved only if the object is passed back through setUser, which merges
        // it.
        User user = findUserById(userId);
        if (user != null) {
            getEntityManager().detach(user);
        }
        return user;
    }

    @Override
    public User findUserByNameDetached(String userName) {
        User user = findUserByUsername(userName);
        if (user != null) {
            getEntityManager().detach(user);
        }
        return user;
    }

    @Override
    public User findDisabledPasswordUserByUsername(String userName) {
        TypedQuery<JPAUser> query = getEntityManager().createNamedQuery("findDisabledPasswordUserByUsername", JPAUser.class);
        query.setParameter("username", userName);
        try {
            return query.getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    @Override
    public int countUsers() {
        TypedQuery<Number> query = getEntityManager().createNamedQuery("countUsers", Number.class);
        try {
            // The named query's count comes back as a Number and is narrowed to int. When no row
            // is returned, the result is 0.
            Number countResult = query.getSingleResult();
            return countResult.intValue();
        } catch (NoResultException e) {
            return 0;
        }
    }

    @Override
    public int countUsersWithSpecificLicense(String licenseType) {
        TypedQuery<Number> query = getEntityManager().createNamedQuery("countUsersWithSpecificLicense", Number.class);
        try {
            Number countResult = query.getSingleResult();
            return countResult.intValue();
        } catch (NoResultException e) {
            return 0;
        }
    }

    @Override
    public User findViewableUsersByUsername(String username) {
        TypedQuery<JPAUser> query = getEntityManager().createNamedQuery("findViewableUsersByUsername", JPAUser.class);
        query.setParameter("username", username);
        try {
            return query.getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    @Override
    public Iterable<User> findViewableUsersByUsernameLowerCase(String username) {
        TypedQuery<JPAUser> query = getEntityManager().createNamedQuery("findViewableUsersByUsernameLowerCase", JPAUser.class);
        query.setParameter("username", username);
        try {
            return new IterableAdapter<User>(query.getResultList());
        } catch (NoResultException e) {
            return null;
        }
    }

    @Override
    public User findViewableUserById(String id) {
        TypedQuery<JPAUser> query = getEntityManager().createNamedQuery("findViewableUserById", JPAUser.class);
        query.setParameter("id", id);
        try {
            return query.getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    @Override
    public boolean isRelaxedUsernameExists() {
        // A name starting with an ASCII letter is rewritten to the LIKE pattern '_', which matches
        // only a one-character name. Any other name is left unchanged and tested against itself.
        // For example, '9abc' is counted while 'abc' is not, and any count above zero returns
        // true.
        Query query = getEntityManager().createNativeQuery("SELECT COUNT(*) FROM sfuser where username like regexp_replace(username, '^[a-zA-Z].*', '_' )");
        try {
            Number countResult = (Number) query.getSingleResult();
            if (countResult.intValue() > 0) {
                return true;
            }
            return false;
        } catch (NoResultException e) {
            return false;
        }
    }

    @Override
    public void touch(User user, User currentUser) {
        // Only changes fields on the given object. The change is saved when that object is managed
        // and flushed, or later passed to setUser. currentUser must not be null.
        user.setDateLastModified(new Date());
        user.setLastModifiedById(currentUser.getId());
    }

    @Override
    public void setUser(User user) {
        // Accepts only JPAUser instances; any other User implementation fails the cast with
        // ClassCastException. As in create, flush and refresh re-read the stored row, so the
        // managed user's licence names (getUserLicenseList, the second mapping of user_license)
        // follow the licences just stored.
        JPAUser storedUser = getEntityManager().merge((JPAUser) user);
        getEntityManager().flush();
        getEntityManager().refresh(storedUser);
    }

    @Override
    public Iterable<User> loadNextBatch(PaginationDetail<Field, User> paginationDetail) {
        // The processor turns the PaginationDetail's criteria into a query over JPAUser, and this
        // method returns its full result list as the next batch.
        TypedQuery<? extends User> query = paginationDetailProcessor.processPaginationDetail(getEntityManager(), paginationDetail, JPAUser.class);
        return new IterableAdapter<User>(query.getResultList());
    }

    @Override
    public int count(PaginationDetail<Field, User> paginationDetail) {
        // The count query yields a Long, which is narrowed to int for the caller.
        TypedQuery<Long> query =
                paginationDetailProcessor.processPaginationDetailReturnCountQuery(getEntityManager(), paginationDetail, JPAUser.class);
        return query.getSingleResult().intValue();
    }

    @Override
    public List<User> findUsersForPasswordValidityCheck(Date checkdate, boolean warnorexpired, boolean disabled) {
        Query query = null;
        // All three branches join users to their password history and select, through the JPAUser
        // constructor expression, the newest dateChanged per user. A user is included only if that
        // newest change is earlier than checkdate, so users with no history rows never appear. The
        // first branch takes active, non-special users who have a real, non-empty password that is
        // not 'Disabled'. The second takes active, non-special users whose password is 'Disabled',
        // and the third takes non-special users whose status is 'Disabled'.
        if (warnorexpired) {
            query =
                    getEntityManager()
                            .createQuery(
                                    "Select  new com.galroto.ctf.server.user.jpa.JPAUser(u.surrogateId, u.id, u.username, u.restrictedUser, u.superUser, u.specialUser, u.email, u.status, u.locale, u.version, u.timeZone, MAX(p.dateChanged)) from JPAUser u, JPAPasswordHistory p where u.status = 'Active' and u.surrogateId = p.userSurrogateId and u.password != 'Disabled' and u.specialUser = FALSE  and (u.password is not null and length(u.password) > 0) and u.username not in :specialusers and p.userSurrogateId in (select p2.userSurrogateId from JPAPasswordHistory p2 GROUP BY p2.userSurrogateId HAVING MAX(p2.dateChanged) < :lastChange) GROUP BY u.surrogateId, u.id, u.username, u.restrictedUser,u.superUser,u.email, u.status, u.locale, u.version, u.timeZone");
            // The configured names are split on commas with no trimming. For example,
            // 'admin,guest' excludes 'admin' and 'guest', while 'admin, guest' excludes 'admin'
            // and ' guest' with its leading space.
            query.setParameter("specialusers", Arrays.asList((configurationService.getConfiguration().getUsersWithNoExpiryPassword()).split(",")));
        } else {
            if (disabled) {

                query =
                        getEntityManager()
                                .createQuery(
                                        "Select new com.galroto.ctf.server.user.jpa.JPAUser(u.surrogateId, u.id, u.username, u.restrictedUser, u.superUser, u.specialUser, u.email, u.status,u.locale, u.version, u.timeZone, MAX(p.dateChanged)) from JPAUser u, JPAPasswordHistory p where u.status = 'Active' and u.surrogateId = p.userSurrogateId and u.specialUser = FALSE  and u.password = 'Disabled' and p.userSurrogateId in (select p2.userSurrogateId from JPAPasswordHistory p2 GROUP BY p2.userSurrogateId HAVING MAX(p2.dateChanged) < :lastChange) GROUP BY u.surrogateId, u.id, u.username, u.restrictedUser,u.superUser,u.email, u.status, u.locale, u.version, u.timeZone");
            } else {

                query =
                        getEntityManager()
                                .createQuery(
                                        "Select new com.galroto.ctf.server.user.jpa.JPAUser(u.surrogateId, u.id, u.username, u.restrictedUser, u.superUser, u.specialUser, u.email, u.status,u.locale, u.version, u.timeZone, MAX(p.dateChanged)) from JPAUser u, JPAPasswordHistory p where u.status = 'Disabled' and u.specialUser = FALSE  and u.surrogateId = p.userSurrogateId and p.userSurrogateId in  (select p2.userSurrogateId from JPAPasswordHistory p2 GROUP BY p2.userSurrogateId HAVING MAX(p2.dateChanged) < :lastChange) GROUP BY u.surrogateId, u.id, u.username, u.restrictedUser,u.superUser,u.email, u.status, u.locale, u.version, u.timeZone");
            }
        }
        // All three query strings use the :lastChange parameter, so it is bound once after the
        // branch is chosen.
        query.setParameter("lastChange", checkdate);
        return query.getResultList();
    }

    /**
     * API to give user list who is in folders of specific project where he has folder edit permissions.
     */
    @Override
    public Collection listUsersByRoles(String folderPath, String projectPath, List<String> roleIds, String filter) {
        List<JPAUser> userList = new ArrayList<JPAUser>();
        // This is list of user who has specified roles in project directly.
        // OR
        // user is part of group who has role on the project from which the project is part of.
        final String queryString =
                "(Select         o.id,        o.surrogate_id,        o.username,        o.email,        o.full_name" + " from   sfuser o,        role r,"
                        + "        role_operation ro,        role_user ru, project pr" + " where        r.id = ru.role_id         and o.status= :status"
                        + "         FILTER_QUERY_STRING" + "        and r.is_deleted <> '1'" + "        and r.id in :roleIds"
                        + "        and ru.project_id = pr.id" + "        and pr.path = :projectPath" + "        and r.id = ro.role_id"
                        + "        and ru.user_id = o.id" + "        and ro.operation_name = 'edit'" + "        and ro.operation_category = 'edit'"
                        + "        and ro.object_type_id = 'Tracker.Artifact'" + "        and ((ro.resource_name = 'folder' and ro.resource_value = :folderPath)"
                        + "        or  ro.resource_name = '*'))" + " UNION (Select         o.id,        o.surrogate_id,        o.username,        o.email,        o.full_name"
                        + "  from  sfuser o" + "   where        o.status= :status" + "        FILTER_QUERY_STRING" + "        and o.id in ("
                        + "            Select distinct gr.member_id"
                        + "              from groupMembership gr" + "               where gr.group_id in (" + "                  Select rg.group_id"
                        + "                    from  role_group rg,"
                        + "                          project p," + "                          role_operation ro," + "                          role r"
                        + "                    where rg.project_id = p.id"
                        + "                          and r.id = rg.role_id"
                        + "                          and r.id = ro.role_id"
                        + "                          and r.id in :roleIds"
                        + "                          and p.path = :projectPath"
                        + "                          and ((ro.resource_name = 'folder' and ro.resource_value = :folderPath)"
                        + "                          or  ro.resource_name = '*')"
                        + "                          and r.is_deleted <> '1'"
                        + "                          and ro.operation_name = 'edit'"
                        + "                          and ro.operation_category = 'edit'"
                        + "                          and ro.object_type_id = 'Tracker.Artifact')))" + " order by full_name asc";
        // With no filter, the placeholder is replaced by an empty string and the :filter parameter
        // is never bound. With a filter, full name and email are matched case-insensitively as
        // substrings.
        String FILTER_QUERY_STRING = "";
        boolean hasFilter = !StringUtil.isEmpty(filter);
        if (hasFilter) {
            FILTER_QUERY_STRING = " and (LOWER(o.full_name) like :filter or LOWER(o.email) like :filter) ";
        }
        Query query = getEntityManager().createNativeQuery(queryString.replace("FILTER_QUERY_STRING", FILTER_QUERY_STRING));
        query.setParameter("status", "Active");
        query.setParameter("roleIds", roleIds);
        query.setParameter("projectPath", projectPath);
        query.setParameter("folderPath", folderPath);
        if (hasFilter) {
            // The filter is lowercased and wrapped in wildcards, so 'Ann' becomes '%ann%' and
            // matches a full name such as 'Joanne Smith'.
            query.setParameter("filter", "%" + filter.toLowerCase() + "%");
        }
        List<Object[]> resultList = query.getResultList();
        if (resultList != null && !resultList.isEmpty()) {
            // The column indexes follow the select order id, surrogate_id, username, email,
            // full_name. Each row becomes a new unmanaged JPAUser holding only those five values.
            for (Object[] resultObject : resultList) {
                String id = (String) resultObject[0];
                Integer surrogateId = (Integer) resultObject[1];
                String userName = (String) resultObject[2];
                String email = (String) resultObject[3];
                String fullName = (String) resultObject[4];

                JPAUser user = new JPAUser();
                user.setId(id);
                user.setSurrogateId(surrogateId);
                user.setUsername(userName);
                user.setEmail(email);
                user.setFullName(fullName);
                userList.add(user);
            }
        }
        return userList;
    }

    @Override
    public Iterable<User> findBasicUsersDataBySurrogateIds(List<Integer> surrogateIds) {
        List usersList = new ArrayList();

        if (surrogateIds == null || surrogateIds.size() == 0) {
            return null;
        }
        // Unlike the typed finders, this named query returns column arrays in the order surrogate
        // id, id, username, full name. Each array is copied into a new JPAUser with only those
        // four fields set.
        Query query = getEntityManager().createNamedQuery("findBasicUsersDataBySurrogateIds");
        query.setParameter("surrogateIds", surrogateIds);
        List<Object[]> resultList = query.getResultList();
        if (resultList != null && !resultList.isEmpty()) {
            for (Object[] resultObject : resultList) {
                Integer surrogateId = (Integer) resultObject[0];
                String id = (String) resultObject[1];
                String userName = (String) resultObject[2];
                String fullName = (String) resultObject[3];
                JPAUser user = new JPAUser();
                user.setId(id);
                user.setUsername(userName);
                user.setFullName(fullName);
                user.setSurrogateId(surrogateId);
                usersList.add(user);
            }
        }
        return usersList;
    }

    @Override
    public User findSpecialUserByUsername(String username) {
        // Returns null when no special user has this username.
        TypedQuery<JPAUser> query = getEntityManager().createNamedQuery("findSpecialUserByUsername", JPAUser.class);
        query.setParameter("username", username);
        try {
            return query.getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

}
