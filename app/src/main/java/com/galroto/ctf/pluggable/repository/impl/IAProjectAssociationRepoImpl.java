/*
 * Links a pluggable component to a project and lets the rest of the system find those links by
 * project, component or prefix. create first tries to reuse an existing link for the same project
 * and component. It then resolves the project through CoreService, persists the link, and attaches
 * a folder extension for it under the project's root folder. The remaining methods are named-query
 * finders. The single-result finders throw when nothing or more than one row matches, and create
 * relies on that when it probes for an existing link.
 */
package com.galroto.ctf.pluggable.repository.impl;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.pluggable.model.IAProjectAssociation;
import com.galroto.ctf.pluggable.repository.IAProjectAssociationRepo;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.LinkPluggableComponentFolderKey;
import com.jalvinex.sf.server.types.LinkPluggableComponentFolderType;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.Collection;

import javax.persistence.TypedQuery;

public class IAProjectAssociationRepoImpl
        extends BaseRepositoryImpl<IAProjectAssociation> implements
        IAProjectAssociationRepo {

    public IAProjectAssociationRepoImpl() {
        super(IAProjectAssociation.class);
    }

    /**
     * Used only by create, to log folder extension failures that are not rethrown.
     */
    private final static Logger smLogger = Logger
                                                 .getLogger(IAProjectAssociationRepoImpl.class);

    public IAProjectAssociation create(ProjectKey projectKey,
            PluggableComponentKey pckey) {
        // Starts as a fresh entity and is replaced only if the lookup below finds a link for the
        // same project and component.
        IAProjectAssociation iAPC = new IAProjectAssociation();

        // Any exception is swallowed here, including the NoResultException that getSingleResult
        // raises when no link exists yet. In that case the fresh entity from above is kept and the
        // method continues.
        try {
            iAPC = findByLinkPluggableComponent(projectKey.getGuid(),
                    pckey.getGuid());
        } catch (Exception e) {
            //ignored
        }

        CoreService coreService = ServiceUtil.getCoreService();

        Project project = null;
        // The project is resolved before anything is persisted, so an unknown project key surfaces
        // as IllegalArgumentException and no row is written by this call.
        try {
            project = (Project) coreService.getProjectHandle(projectKey);
        } catch (NoSuchObjectException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        iAPC.setProject(projectKey.getGuid());
        iAPC.setPluggableId(pckey.getGuid());
        // The entity is persisted before the folder extension is created. The extension below is
        // keyed by this entity's id, which is read after this call.
        super.create(iAPC);

        // The extension hangs off the project's root folder, which is why the project had to be
        // resolved first.
        FolderKey folderKey = coreService.getFolderKey(project.getRootFolder());
        try {
            // The link's id is used twice: wrapped as a LinkPluggableComponentFolderKey for the
            // extension, and as that key's guid string.
            coreService.createFolderExtension(
                    new LinkPluggableComponentFolderKey(iAPC.getId()),
                    folderKey, new LinkPluggableComponentFolderKey(iAPC
                            .getId()).getGuid(), "Pluggable_Applications",
                    "Pluggable Application for Project",
                    (FolderType) (Object) LinkPluggableComponentFolderType.getType());

        } catch (ObjectAlreadyExistsException e) {
            // Failures to create the extension are only logged, so create still returns the
            // persisted link even when no folder extension exists for it.
            smLogger.error(e.getMessage(), e);
        } catch (InvalidNameException e) {
            smLogger.error(e.getMessage(), e);
        } catch (NoSuchObjectException e) {
            smLogger.error(e.getMessage(), e);
        }

        return iAPC;
    }

    public IAProjectAssociation findByLinkPluggableComponent(String projectId,
            String plugcompId) {

        TypedQuery<IAProjectAssociation> query = getEntityManager()
                .createNamedQuery(
                        "IAProjectAssociation.findByLinkPluggableComponent",
                        IAProjectAssociation.class);
        query.setParameter("projectid", projectId);
        query.setParameter("pluggableid", plugcompId);

        // create calls this to detect an existing link; when nothing matches, it throws
        // NoResultException rather than returning null.
        return query.getSingleResult();
    }

    public IAProjectAssociation findByProjectPluggableComponentPrefix(
            String prefix) {
        TypedQuery<IAProjectAssociation> query = getEntityManager()
                .createNamedQuery(
                        "IAProjectAssociation.findByProjectPluggableComponentPrefix",
                        IAProjectAssociation.class);
        query.setParameter("prefix", prefix);

        return query.getSingleResult();
    }

    public Collection<IAProjectAssociation> findByLinkPluggableComponentPrefix(
            String prefix) {
        TypedQuery<IAProjectAssociation> query = getEntityManager()
                .createNamedQuery(
                        "IAProjectAssociation.findByLinkPluggableComponentPrefix",
                        IAProjectAssociation.class);
        query.setParameter("prefix", prefix);

        return query.getResultList();
    }

    public Collection<IAProjectAssociation> findByLinkPluggableComponentPrefixAndProject(
            String prefix, String projectId) {
        TypedQuery<IAProjectAssociation> query = getEntityManager()
                .createNamedQuery(
                        "IAProjectAssociation.findByLinkPluggableComponentPrefixAndProject",
                        IAProjectAssociation.class);
        query.setParameter("prefix", prefix);
        query.setParameter("projectId", projectId);

        return query.getResultList();
    }
    
    public Collection<IAProjectAssociation> findByPluggableComponentLinkProject(
            String projectId) {
        TypedQuery<IAProjectAssociation> query = getEntityManager()
                .createNamedQuery(
                        "IAProjectAssociation.findByPluggableComponentLinkProject",
                        IAProjectAssociation.class);
        query.setParameter("projectId", projectId);

        return query.getResultList();
    }

    public Collection<IAProjectAssociation> findByProjectsPluggableComponentId(
            String pluggableId) {
        TypedQuery<IAProjectAssociation> query = getEntityManager()
                .createNamedQuery(
                        "IAProjectAssociation.findByProjectsPluggableComponentId",
                        IAProjectAssociation.class);
        query.setParameter("iaId", pluggableId);

        return query.getResultList();
    }
    

    public Collection<IAProjectAssociation> findAllProjectsByPluggableComponentId(
            String pluggableId) {
        TypedQuery<IAProjectAssociation> query = getEntityManager()
                .createNamedQuery(
                        "IAProjectAssociation.findAllProjectsByPluggableComponentId",
                        IAProjectAssociation.class);
        query.setParameter("iaId", pluggableId);

        return query.getResultList();
    }

}
