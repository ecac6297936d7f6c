package com.galroto.ctf.core.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.core.model.Item;

import java.util.Collection;

public interface ItemRepository extends BaseRepository<Item> {

    /**
     * findByPath resolves by project id, path and name; findByFolderAndName resolves by folder id
     * and name.
     */
    Item findByPath(String projectId, String path, String name);

	Item findByFolderAndName(String folderId, String name);

	Collection<Item> findByFolder(String folderId);

}
