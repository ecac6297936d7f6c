/*
 * Looks up Item entities by location: by full project path, folder path and name, by folder and
 * name, or by all items in one folder. Every lookup binds its parameters into a named query and
 * returns the JPA result directly. The single-result methods therefore throw NoResultException
 * when nothing matches.
 */
package com.galroto.ctf.core.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.core.model.Item;
import com.galroto.ctf.core.repository.ItemRepository;

import java.util.Collection;

import javax.enterprise.context.Dependent;
import javax.persistence.TypedQuery;

@Dependent
public class ItemRepositoryImpl extends BaseRepositoryImpl<Item> implements ItemRepository {

    public ItemRepositoryImpl() {
        super(Item.class);
    }

    @Override
    public Item findByPath(String projectPath, String folderPath, String itemName) {
        // Built directly on the entity manager, unlike the two folder lookups, which go through
        // the base class's createNamedQueryWithCache.
        TypedQuery<Item> query  = getEntityManager().createNamedQuery("Item.findByPath", Item.class);
        query.setParameter("projectPath", projectPath);
        query.setParameter("folderPath", folderPath);
        query.setParameter("itemName", itemName);

        // Exactly one match is required; none raises NoResultException and several raise
        // NonUniqueResultException, both reaching the caller unchanged.
        return query.getSingleResult();
    }

    @Override
    public Item findByFolderAndName(String folder, String itemName) {
        TypedQuery<Item> query  = createNamedQueryWithCache("Item.findByFolderAndName", Item.class);
        query.setParameter("folder", folder);
        query.setParameter("itemName", itemName);

        return query.getSingleResult();
    }

    @Override
    public Collection<Item> findByFolder(String folder) {
        TypedQuery<Item> query = createNamedQueryWithCache("Item.findByFolder", Item.class);
        query.setParameter("folder", folder);

        // An empty folder yields an empty collection rather than an exception.
        return query.getResultList();
    }

}
