/*
 * Creates and looks up application rows through JPA, using BaseRepositoryImpl for the entity
 * manager and the base create. Single-row lookups return null when nothing matches. List lookups
 * return whatever the named queries select. The status-usage check turns a numeric query result
 * into a boolean.
 */
package com.galroto.ctf.application.domain;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.common.server.application.domain.Application;
import com.galroto.ctf.server.application.jpa.JPAApplication;

import java.util.List;

import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

public class JPAApplicationRepository extends
        BaseRepositoryImpl<Application> implements ApplicationRepository {

    public JPAApplicationRepository() {
        super(Application.class);
    }

    /* (non-Javadoc)
     * @see com.galroto.ctf.application.domain.ApplicationRepository
     * #create(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public Application create(String status, String folderType, String folderId, String icon, String sourceKey, String orchSourceId) {

        // Only these six fields are assigned here. No audit dates, creator, deleted flag or
        // version are set, unlike in the attribute, component and status repositories.
        final JPAApplication application = new JPAApplication();
        application.setFolderType(folderType);
        application.setFolderId(folderId);
        application.setIcon(icon);
        application.setStatus(status);
        application.setSourceKey(sourceKey);
        application.setOrchSourceId(orchSourceId);
        super.create(application);
        return application;

    }

    /* (non-Javadoc)
     * @see com.galroto.ctf.application.domain.ApplicationRepository
     * #findApplicationById(java.lang.String)
     */
    @Override
    public Application findApplicationById(String applicationId) {

        // The query is built inside the try, but only NoResultException is caught and turned into
        // null; other persistence errors reach the caller.
        TypedQuery<JPAApplication> query = null;
        try {
            query = getEntityManager().createNamedQuery("findApplicationById", JPAApplication.class);
            query.setParameter("applicationId", applicationId);
            return query.getSingleResult();
        }
        catch( NoResultException e ) {
            return null;
        }

    }

    /* (non-Javadoc)
     * @see com.galroto.ctf.application.domain.ApplicationRepository
     * #listApplicationsByProject(java.lang.String)
     */
    @Override
    public List<String> listApplicationsByProject(String projectId) {

        Query query = getEntityManager()
                .createNamedQuery("listApplicationsByProjectId");
        query.setParameter("projectId", projectId);
        // The untyped Query result is returned as List<String> without any check, so the element
        // type depends on what the named query selects.
        return query.getResultList();
    }

    /* (non-Javadoc)
     * @see com.galroto.ctf.application.domain.ApplicationRepository
     * #getApplicationIdsforProject(java.lang.String)
     */
    @Override
    public List<Object[]> getApplicationIdsforProject(String projectId) {

        Query query = getEntityManager()
                .createNamedQuery("getApplicationDetailsForProject");
        query.setParameter("projectId", projectId);
        // Each Object[] is one result row. Its column order is fixed by the named query, not by
        // this method.
        return query.getResultList();
    }

    @Override
    public boolean isApplicationStatusUsed(String applStatusId) {

        final TypedQuery<Number> findApplByStatusKeyquery =
                getEntityManager().createNamedQuery("findByApplicationStatus",
                        Number.class);
        findApplByStatusKeyquery.setParameter("applStatusId", applStatusId);
        try {
            // The query yields a count-like Number. A value of 0 gives false, 3 gives true, and no
            // row at all also gives false.
            Number res = findApplByStatusKeyquery.getSingleResult();
            if (res.intValue() > 0) {
                return true;
            } else {
                return false;
            }
        } catch (NoResultException e) {
                return false;
        }

    }

    @Override
    public String findApplicationIdByName(String name, String projectId) {

        // Both name and project id are bound as parameters. No match returns null, and several
        // matches raise NonUniqueResultException, which is not caught.
        final TypedQuery<String> query = getEntityManager().createNamedQuery("findApplicationIdByName", String.class);
        query.setParameter("name", name);
        query.setParameter("projectId", projectId);

        try {
            return query.getSingleResult();
        }
        catch(NoResultException e){
            return null;
        }
    }

}
