/*
 * Persists integrated applications built from pluggable component data objects, and looks them up
 * through the base repository's cached named queries. create copies the component's fields onto a
 * new entity, assigns a freshly generated id and the given category id, and marks it enabled. It
 * then passes the entity to the base create before returning it. Each finder binds one parameter
 * by name to a named query and returns either the full result list or a single result.
 */
package com.galroto.ctf.pluggable.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.pluggable.model.IntegratedApplication;
import com.galroto.ctf.pluggable.repository.IntegratedApplicationRepo;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentDO;
import com.jalvinex.sf.server.types.IntegratedAppCategoryKey;
import com.jalvinex.sf.server.types.PluggableComponentKey;

import java.util.Collection;

import javax.persistence.TypedQuery;

public class IntegratedApplicationRepoImpl extends BaseRepositoryImpl<IntegratedApplication> implements IntegratedApplicationRepo {

    public IntegratedApplicationRepoImpl() {
        super(IntegratedApplication.class);
    }

    @Override
    public IntegratedApplication create(PluggableComponentDO pluggableComponentDO, IntegratedAppCategoryKey categorykey) {
        IntegratedApplication iApp = new IntegratedApplication();
        // The id is the guid of a newly generated PluggableComponentKey, not any key held by the
        // data object, so every call produces a distinct entity id.
        iApp.setId(TfKeyGenerator.generateOldWay(PluggableComponentKey.class).getGuid());
        iApp.setName(pluggableComponentDO.getName());
        iApp.setDescription(pluggableComponentDO.getDescription());
        iApp.setBaseurl(pluggableComponentDO.getBaseurl());
        // A component without an icon key stores a null icon id, because calling getGuid on the
        // absent key would throw NullPointerException.
        if (pluggableComponentDO.getIconKey() == null) {
            iApp.setIconId(null);
        } else {
            iApp.setIconId(pluggableComponentDO.getIconKey().getGuid());
        }
        iApp.setPrefix(pluggableComponentDO.getPrefix());

        iApp.setGoUrl(pluggableComponentDO.getGourl());
        iApp.setEndPoint(pluggableComponentDO.getEndpoint());
        iApp.setPrefixInXml(pluggableComponentDO.getPrefixinxml());
        iApp.setIsScmRequired(pluggableComponentDO.getIsScmRequired());
        iApp.setAdminUrl(pluggableComponentDO.getAdminurl());
        iApp.setIsPageComponentRequired(pluggableComponentDO.getIsPageComponentRequired());
        iApp.setPceInputType(pluggableComponentDO.getPceInputType());
        iApp.setPceResultFormat(pluggableComponentDO.getPceResultFormat());
        iApp.setPceDescription(pluggableComponentDO.getPceDescription());
        iApp.setPceTitle(pluggableComponentDO.getPceTitle());
        // New applications always start enabled, whatever state the data object carries.
        iApp.setEnabled(true);
        iApp.setIdPattern(pluggableComponentDO.getIdPattern());
        iApp.setServiceType(pluggableComponentDO.getServiceType());
        // categorykey has no null check, so a null category throws NullPointerException here
        // before anything is persisted.
        iApp.setCategory(categorykey.getGuid());
        iApp.setIsBaseApp(pluggableComponentDO.getIsBaseApp());
        iApp.setIsSearchSupported(pluggableComponentDO.getIsSearchSupported());
        iApp.setLicense(pluggableComponentDO.getLicense());
        // The entity is handed to the base repository before it is returned, so the caller gets
        // the same instance with its generated id already set.
        super.create(iApp);
        return iApp;
    }

    @Override
    public Collection<IntegratedApplication> findByPluggableComponentPrefix(final String prefix) {
        // The parameter name "prefix" must match the placeholder in the named query, or binding
        // fails at runtime with IllegalArgumentException.
        TypedQuery<IntegratedApplication> query = createNamedQueryWithCache("IntegratedApplication.findByPluggableComponentPrefix", IntegratedApplication.class);
        query.setParameter("prefix", prefix);
        return query.getResultList();
    }

    @Override
    public Collection<IntegratedApplication> findByPluggableComponentName(final String name) {
        TypedQuery<IntegratedApplication> query = createNamedQueryWithCache("IntegratedApplication.findByPluggableComponentName", IntegratedApplication.class);
        query.setParameter("name", name);
        return query.getResultList();
    }

    @Override
    public Collection<IntegratedApplication> findByPluggableComponentByCategory(final String categoryId) {
        TypedQuery<IntegratedApplication> q = createNamedQueryWithCache("IntegratedApplication.findByPluggableComponentByCategory", IntegratedApplication.class);
        q.setParameter("category", categoryId);
        return q.getResultList();
    }

    @Override
    public IntegratedApplication findByPluggableComponentUrl(final String baseurl) {
        TypedQuery<IntegratedApplication> q = createNamedQueryWithCache("IntegratedApplication.findByPluggableComponentUrl", IntegratedApplication.class);
        q.setParameter("baseUrl", baseurl);
        // getSingleResult throws NoResultException when no application has this base URL and
        // NonUniqueResultException when several do, instead of returning null.
        return q.getSingleResult();
    }

}
