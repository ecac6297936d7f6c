package com.galroto.ctf.pluggable.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.pluggable.model.IAProjectAssociation;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.Collection;

/**
 * Deals with the Project's and the pluggable mappings
 *
 */
public interface IAProjectAssociationRepo extends BaseRepository<IAProjectAssociation> {

    /**
     * Creates an instance of this object
     *
     * @param project - The Project and its unique metadata
     * @param pluggableKey - {@link PluggableComponentKey}, the pluggable component
     * @return - Returns an instance of {@link IAProjectAssociation}
     */
    IAProjectAssociation create(ProjectKey project, PluggableComponentKey pluggableKey);

    /**
     * Fetches an object that has the linked project and the pluggable component
     *
     * @param identifier - Prim id for project
     * @param pluggableName - The pluggable component name
     * @return - Returns a first object in the collection of {@link IAProjectAssociation}
     */
    IAProjectAssociation findByLinkPluggableComponent(String identifier, String pluggableName);

    /**
     * Fetches the linked source project for a given pluggable component prefix
     *
     * @param identifier- La approved prefix
     * @return - Returns a collection of {@link IAProjectAssociation}
     */
    Collection<IAProjectAssociation> findByLinkPluggableComponentPrefix(String identifier);

    /**
     * Fetches the linked source projects for a given integrated application prefix and a destination project
     * @param identifier - La approved prefix
     * @param projectId - Integrated app project id
     * @return - A collection of {@link IAProjectAssociation}
     */
    Collection<IAProjectAssociation> findByLinkPluggableComponentPrefixAndProject(String identifier, String projectId);

    /**
     * Fetches the linked source project for a given pluggable component prefix
     *
     * @param identifier- La approved prefix
     * @return - Returns the first object in the collection of {@link IAProjectAssociation}
     */
    IAProjectAssociation findByProjectPluggableComponentPrefix(String identifier);

    /**
     * Fetches the linked source project for a given pluggable component prefix
     *
     * @param identifier- La approved prefix
     * @return - Returns a collection of {@link IAProjectAssociation}
     */
    Collection<IAProjectAssociation> findByPluggableComponentLinkProject(String identifier);

    /**
     * Fetches the project associations for the given pluggable component
     *
     * @param identifier - Prim id for pluggable
     * @return - Returns a collection of {@link IAProjectAssociation}
     */
    Collection<IAProjectAssociation> findByProjectsPluggableComponentId(String identifier);

    /**
     * Fetches all the project associations for the given pluggable component
     *
     * @param identifier - Prim id for pluggable
     * @return - Returns a collection of {@link IAProjectAssociation}
     */
    Collection<IAProjectAssociation> findAllProjectsByPluggableComponentId(String identifier);

    /**
     * Deletes a given object
     *
     * @param object - The object to be deleted
     */
    @Override
    void remove(IAProjectAssociation object);
}
