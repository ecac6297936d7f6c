package com.galroto.ctf.pluggable.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.pluggable.model.IAPrefixAssociation;
import com.jalvinex.sf.server.types.LinkPluggableComponentFolderKey;

import java.util.Collection;

/**
 * Deals with the prefix associations between the applications
 *
 */
public interface IAPrefixAssociationRepo extends BaseRepository<IAPrefixAssociation> {
    /**
     * Creates an instance of this object
     *
     * @param pluggableKey - The key of the parent
     * @param prefix - Prefix at project mapping level
     * @return - Returns an instance of {@link IAPrefixAssociation}
     */
    IAPrefixAssociation create(LinkPluggableComponentFolderKey pluggableKey, String prefix);
    /**
     * Fetches the prefix association for the given identifier and pluggable name
     *
     * @param identifier - Identifier to filter for the prefix associations
     * @param pluggableName - pluggable name to filter for the prefix associations
     * @return - Returns the first object in the collection of {@link IAPrefixAssociation}
     */
    IAPrefixAssociation findByPluggablePrefixAssociationComponent(String identifier, String pluggableName);

    /**
     * Fetches all the pluggable prefix associations
     *
     * @param identifier - Prim id for pluggable
     * @return - Returns a collection of {@link IAPrefixAssociation}
     */
    Collection<IAPrefixAssociation> findAllPluggablePrefixAssociationComponentforIntegration(String identifier);

    /**
     * Deletes a given object
     *
     * @param object - The object to be deleted
     */
    @Override
    void remove(IAPrefixAssociation object);
}
