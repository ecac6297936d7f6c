/*
 * Declares folder lookups by project, path, parent and display position. It also declares batch
 * lookups of document folders over id or path collections, and walks up or down the folder tree.
 */
package com.galroto.ctf.core.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.core.model.Folder;

import java.util.Collection;
import java.util.List;

public interface FolderRepository extends BaseRepository<Folder> {

    Folder findByProjectAndPath(String projectId, String path);

    Folder findByPath(String projectPath, String folderPath);

	Collection<Folder> findByParent(String parentFolderId);

	Collection<Folder> findByParentAndGreaterThanDisplayPosition(
			String parentFolderId, int displayPosition);

	Collection<Folder> findDocumentFoldersByPathList(String projectId,
			Collection<String> documentFolderPaths);

	Collection<Folder> findDocumentFoldersByParentIdList(String projectId,
			Collection<String> parentDocFolderIds);

	Collection<Folder> findDocumentFoldersByParentId(String projectId,
			String parentDocFolderId);

	/**
	 * Returns String values rather than Folder entities. The implementation splits large id
	 * collections the same way as the two collection lookups declared above.
	 */
	Collection<String> filterDocumentFoldersWithSubFolders(String projectId,
			Collection<String> parentDocFolderIds);

	long parentFolderIdCount(String parentFolderId);

    List<String> getAllParentFolders(String folderId);

	List<String> getAllChildFolders(String folderId);

}
