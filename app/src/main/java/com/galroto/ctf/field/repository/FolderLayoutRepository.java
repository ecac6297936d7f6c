/*
 * Contract for per-folder layout entries, each of which places a field with a visibility, display
 * type, sort order and group. Layouts can be listed for a folder, filtered by folder and name, or
 * fetched for a single field.
 */
package com.galroto.ctf.field.repository;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.field.model.FolderLayout;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FolderKey;

import java.util.Collection;
import java.util.List;

public interface FolderLayoutRepository extends BaseRepository<FolderLayout> {
   
    FolderLayout create(FolderKey folderKey, FieldKey field, String visibility, String displayType,
            int sortOrder, String group);

    List<FolderLayout> findFolderLayout(String folderId);

    Collection<FolderLayout> findFolderLayoutByFolderAndName(String folderId, String name);

    FolderLayout findFolderLayoutByField(String fieldId) throws NoSuchObjectException;

    @Override
    void remove(FolderLayout layout);
}
