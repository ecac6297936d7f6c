package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.PagedEntityCollection;
import com.jalvinex.sf.server.services.docman.DocumentList;
import com.jalvinex.sf.server.services.docman.DocumentRow;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.UriBuilder;

/**
 * One page of documents, with self, next and previous links built from the caller's URI builder.
 */
@ApiModel(value = "Documents", description = "Document collection")
@EntityVersion(1)
public class GetDocumentsEntity extends PagedEntityCollection<GetDocumentEntity> {

	/**
	 * The document row columns a document list may be sorted by.
	 */
	public static final List<String> DOCUMENTS_SORTING_ALLOWED_FIELDS = Collections.unmodifiableList(Arrays.asList(
			"id", "name", "title", "description", "createdBy", "dateCreated", "lastModifiedBy",
			"dateLastModified", "versionNumber", "currentVersion", "versionStatus", "versionComment",
			"versionCreatedBy", "dateVersionCreated", "fileName", "mimeType", "fileSize", "lockedBy",
			"folderTitle", "projectTitle"));

	public GetDocumentsEntity(Collection<GetDocumentEntity> items, int offset, int pageSize, int total) {
		super(items, offset, pageSize, total);
	}

	/**
	 * Factory method to get one page of documents from a list of document rows.
	 * 
	 * @param uriBuilder
	 *            URI builder
	 * @param docList
	 *            document list
	 * @param offset
	 *            offset, clamped into 0..total
	 * @param count
	 *            number of results per page; a negative count means the rest of the list
	 * @param entityVersion
	 *            version of the entity
	 * @return document page
	 */
	public static GetDocumentsEntity fromDocumentList(UriBuilder uriBuilder, DocumentList<DocumentRow> docList,
			int offset, int count, int entityVersion) {
		Collection<GetDocumentEntity> entities = new ArrayList<GetDocumentEntity>();
		int total = docList.size();
		int useOffset = offset < 0 ? 0 : offset >= total ? total : offset;
		if (count < 0)
			count = total;
		int useCount = count > total - useOffset ? total - useOffset : count;
		if (useCount > 0) {
			int endIndex = useOffset + useCount;
			for (int i = useOffset; i < endIndex; i++) {
				entities.add(GetDocumentEntity.fromDocumentRow(docList.get(i), entityVersion));
			}
		}
		GetDocumentsEntity result = new GetDocumentsEntity(entities, useOffset, useCount, total);
		result.getLinks().addSelf(getLink(uriBuilder, useOffset, useCount));
		if (useCount > 0 && (useOffset + useCount) < total) {
			result.getLinks().add("next", getLink(uriBuilder, useOffset + useCount, useCount));
		}
		if (useOffset > 0) {
			// The previous page has the requested size, or covers the rows before this page if it
			// would start below 0.
			int prevOffset = useOffset - count;
			int prevCount = count;
			if (prevOffset < 0) {
				prevOffset = 0;
				prevCount = useOffset;
			}
			result.getLinks().add("previous", getLink(uriBuilder, prevOffset, prevCount));
		}
		return result;
	}

	/**
	 * Returns a link to the given offset and count in the collection of documents. The builder is
	 * cloned, so the caller's builder keeps no query parameters.
	 */
	private static Link getLink(UriBuilder pathBuilder, int offset, int count) {
		UriBuilder uriBuilder = pathBuilder.clone().queryParam("offset", offset).queryParam("count", count);
		return new Link("~" + uriBuilder.build().toString());
	}
}
