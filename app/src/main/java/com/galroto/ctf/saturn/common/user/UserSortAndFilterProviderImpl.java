/*
 * Supplies users to the generic sort-and-filter layer. findAll wraps a per-session loader in a
 * SortAndFilterImpl, and that loader forwards every page and count request to the injected
 * UserService together with the session key captured when it was built. The "Users" qualifier is
 * how callers pick this provider.
 */
package com.galroto.ctf.saturn.common.user;

import com.galroto.ctf.common.field.Field;
import com.galroto.ctf.common.filter.SortAndFilterImpl;
import com.galroto.ctf.common.pagination.PaginatedDomainDataLoader;
import com.galroto.ctf.common.pagination.PaginationDetail;
import com.galroto.ctf.common.pagination.SortAndFilter;
import com.galroto.ctf.common.pagination.SortAndFilterType;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.saturn.common.SortAndFilterProvider;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Implementation of {@link SortAndFilterProvider} for Users, as produced by {@link UserService}
 */
@Dependent
@SortAndFilterType(value = "Users")
public class UserSortAndFilterProviderImpl implements SortAndFilterProvider<Field, User> {

    @Inject
    UserService userService;

    @Override
    public SortAndFilter<Field, User> findAll(String sessionKey) {
        // A new loader is built on every call, so each result is bound to the session key it was
        // given; the raw cast adapts SortAndFilterImpl to the generic return type.
        return (SortAndFilter) new SortAndFilterImpl(new UserServiceDelegate(sessionKey));
    }

    /**
     * Loads the users page by page through the user service, with the session key of the request.
     */
    private class UserServiceDelegate implements PaginatedDomainDataLoader {

        private String mUserSessionKey;

        public UserServiceDelegate(String userSessionKey) {
            mUserSessionKey = userSessionKey;
        }

        /**
         * As a non-static inner class, the loader reads the outer bean's userService field, so
         * injection must finish before findAll is called.
         */
        public Iterable<User> loadNextBatch(PaginationDetail paginationDetail) {
            return userService.loadNextBatch(paginationDetail, mUserSessionKey);
        }

        /**
         * Receives the same PaginationDetail shape and session key as loadNextBatch, so the page
         * and the total are asked for the same request.
         */
        public int count(PaginationDetail paginationDetail) {
            return userService.count(paginationDetail, mUserSessionKey);
        }
    }
}
