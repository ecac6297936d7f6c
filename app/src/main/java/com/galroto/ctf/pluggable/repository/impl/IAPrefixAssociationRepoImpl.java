/*
 * Records which prefixes are associated with a component-to-folder link. create gives each
 * association a fresh GuidKey id, stores the link key's guid and the prefix, and persists it. The
 * finders look associations up by that link guid string and return either all of them or the
 * single one with a given prefix.
 */
package com.galroto.ctf.pluggable.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.pluggable.model.IAPrefixAssociation;
import com.galroto.ctf.pluggable.repository.IAPrefixAssociationRepo;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.LinkPluggableComponentFolderKey;

import java.util.Collection;

import javax.persistence.TypedQuery;

public class IAPrefixAssociationRepoImpl extends
        BaseRepositoryImpl<IAPrefixAssociation> implements
        IAPrefixAssociationRepo {

    public IAPrefixAssociationRepoImpl() {
        super(IAPrefixAssociation.class);
    }

    public IAPrefixAssociation create(
            LinkPluggableComponentFolderKey lnkPckey, String prefix) {
        IAPrefixAssociation iAPC = new IAPrefixAssociation();
        // The id is drawn anew on each call. Nothing here checks whether the same link and prefix
        // already exist.
        iAPC.setId(GuidKey.newKey().getGuid());
        iAPC.setLinkedPluggableId(lnkPckey.getGuid());
        iAPC.setPrefix(prefix);
        super.create(iAPC);
        return iAPC;
    }

    public Collection<IAPrefixAssociation> findAllPluggablePrefixAssociationComponentforIntegration(
            String lnkPckey) {
        TypedQuery<IAPrefixAssociation> query = getEntityManager()
                .createNamedQuery(
                        "IAPrefixAssociation.findAllPluggablePrefixAssociationComponentforIntegration",
                        IAPrefixAssociation.class);
        query.setParameter("linkedPluggableId", lnkPckey);
        return query.getResultList();
    }

    public IAPrefixAssociation findByPluggablePrefixAssociationComponent(
            String lnkPckey, String prefix) {
        TypedQuery<IAPrefixAssociation> query = getEntityManager()
                .createNamedQuery(
                        "IAPrefixAssociation.findByPluggablePrefixAssociationComponent",
                        IAPrefixAssociation.class);
        query.setParameter("linkedPluggableId", lnkPckey);
        query.setParameter("prefix", prefix);
        // Throws NoResultException when the link has no association with this prefix, and
        // NonUniqueResultException if more than one row matches.
        return query.getSingleResult();
    }

}
