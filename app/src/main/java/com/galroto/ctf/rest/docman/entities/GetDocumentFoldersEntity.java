/*
 * Wraps folder entities in an unpaged collection, converting either a DocumentFolderList of rows
 * or a collection of core Folder objects into one entity per element, in iteration order.
 */
package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.jalvinex.sf.server.services.docman.DocumentFolderList;
import com.jalvinex.sf.server.services.docman.DocumentFolderRow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class GetDocumentFoldersEntity extends
		UnpagedEntityCollection<GetDocumentFolderEntity> {
	
	public static final String PARAMETER_RECURSIVE = "recursive";
	public static final String PARAMETER_BASIC = "basic";
	
	/**
	 * Unmodifiable because the empty entity below is shared across calls; adding to it throws
	 * UnsupportedOperationException.
	 */
	public static final List<GetDocumentFolderEntity> EMPTY_GET_DOCUMENT_FOLDERS_LIST = Collections
			.unmodifiableList(new ArrayList<GetDocumentFolderEntity>(0));

	public static final GetDocumentFoldersEntity EMPTY_GET_DOCUMENT_FOLDERS_ENTITY = new GetDocumentFoldersEntity(
			EMPTY_GET_DOCUMENT_FOLDERS_LIST);

	public GetDocumentFoldersEntity(Collection<GetDocumentFolderEntity> items) {
		super(items);
	}

	public static GetDocumentFoldersEntity fromDocumentFolderList(
			DocumentFolderList folderList, int entityVersion) {
		Collection<GetDocumentFolderEntity> entities = new ArrayList<GetDocumentFolderEntity>();

		// Elements are read as Object and cast, so any element that is not a DocumentFolderRow
		// throws ClassCastException; an empty list yields a new empty collection, not the shared
		// constant.
		for (Object folderObj : folderList) {
			DocumentFolderRow folderRow = (DocumentFolderRow) folderObj;
			GetDocumentFolderEntity entity = GetDocumentFolderEntity
					.fromDocumentFolderRow(folderRow, entityVersion);

			entities.add(entity);
		}

		return new GetDocumentFoldersEntity(entities);
	}

	public static GetDocumentFoldersEntity fromFolderCollection(
			Collection<Folder> folderColl, int entityVersion) {
		// Null and empty input both return the same shared empty instance rather than a new one.
		if (folderColl == null || folderColl.isEmpty()) {
			return EMPTY_GET_DOCUMENT_FOLDERS_ENTITY;
		}

		ArrayList<GetDocumentFolderEntity> entities = new ArrayList<GetDocumentFolderEntity>();
		for (Folder folder : folderColl) {
			// inaccessible is always false here, so each folder gets its audit fields, description
			// and links.
			GetDocumentFolderEntity entity = GetDocumentFolderEntity.fromFolder(
					folder, entityVersion, false);
			entities.add(entity);
		}

		return new GetDocumentFoldersEntity(entities);
	}

}
