package com.galroto.ctf.core.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.core.model.Item;

import java.util.Collection;

public interface ItemRepository extends BaseRepository<Item> {

    /**
     * findByPath resolves by project path, folder path and item name; findByFolderAndName resolves by folder id
     * and name.
     */
    Item findByPath(String projectPath, String folderPath, String itemName);

	Item findByFolderAndName(String folderId, String name);

	Collection<Item> findByFolder(String folderId);

}
