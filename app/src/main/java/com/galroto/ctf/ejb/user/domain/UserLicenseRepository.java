/*
 * Declares license storage, where licenses are created from a user's surrogate id and a license
 * type string, deleted, loaded in pages, and tallied into a map of counts keyed by string.
 */
package com.galroto.ctf.ejb.user.domain;

import com.galroto.ctf.common.field.Field;
import com.galroto.ctf.common.pagination.PaginationDetail;
import com.galroto.ctf.common.server.user.domain.UserLicense;
import com.galroto.ctf.ejb.common.domain.Repository;
import com.galroto.ctf.server.user.jpa.JPAUserLicense;

import java.util.Map;

public interface UserLicenseRepository extends Repository {

    Map<String, Integer> count();

    UserLicense create(int userSurrogateId, String licenseType);

    void delete(JPAUserLicense jpaUserLicense);

    Iterable<UserLicense> loadNextBatch(PaginationDetail<Field, UserLicense> paginationDetail);
}
