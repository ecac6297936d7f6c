/*
 * Stores and reads user license entities through the entity manager inherited from JPARepository.
 * It tallies rows from a named query into a map, persists and removes single licenses, and
 * delegates page loading to the injected PaginationDetailProcessor.
 */
package com.galroto.ctf.ejb.user.domain;

import com.galroto.ctf.base.util.IterableAdapter;
import com.galroto.ctf.common.field.Field;
import com.galroto.ctf.common.pagination.PaginationDetail;
import com.galroto.ctf.common.server.user.domain.UserLicense;
import com.galroto.ctf.ejb.common.domain.JPARepository;
import com.galroto.ctf.ejb.processor.PaginationDetailProcessor;
import com.galroto.ctf.server.user.jpa.JPAUserLicense;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.TypedQuery;

@Dependent
public class UserLicenseRepositoryImpl extends JPARepository implements UserLicenseRepository {

    @Inject
    private PaginationDetailProcessor<Field, UserLicense> paginationDetailProcessor;

    @Override
    public Map<String, Integer> count() {
        TypedQuery<Object[]> query = createNamedQueryWithCache("findUserLicenseCount", Object[].class);
        Map<String, Integer> counts = new HashMap<>();
        List<Object[]> results = query.getResultList();
        // Each row's first column becomes the key and its second column is parsed as an int
        // through its text form. For example, a row ('typeA', 5) maps 'typeA' to 5, and a repeated
        // key keeps the last row's value.
        for (Object[] res : results) {
            counts.put(res[0].toString(), Integer.parseInt(res[1].toString()));
        }
        return counts;
    }

    @Override
    public UserLicense create(int userSurrogateId, String licenseType) {
        // Only the license type is set before the entity is persisted.
        JPAUserLicense userLicense = new JPAUserLicense();
        userLicense.setLicenseType(licenseType);
        newJPAObject(userLicense);
        return userLicense;
    }

    @Override
    public void delete(JPAUserLicense jpaUserLicense) {
        // A null argument does nothing, and a non-null one is removed through the entity manager.
        if (null != jpaUserLicense) {
            getEntityManager().remove(jpaUserLicense);
        }

    }

    @Override
    public Iterable<UserLicense> loadNextBatch(PaginationDetail<Field, UserLicense> paginationDetail) {
        TypedQuery<? extends UserLicense> query = paginationDetailProcessor.processPaginationDetail(
                getEntityManager(), paginationDetail, JPAUserLicense.class);
        return new IterableAdapter<UserLicense>(query.getResultList());
    }
}
