package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.PagedEntityCollection;
import com.jalvinex.sf.server.services.docman.DocumentDetailList;
import com.jalvinex.sf.server.services.docman.DocumentDetailRow;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.core.UriBuilder;

/**
 * One page of detailed documents, with self, next and previous links built from the caller's URI
 * builder.
 */
public class GetDetailedDocumentsEntity extends PagedEntityCollection<GetDetailedDocumentEntity> {

	public GetDetailedDocumentsEntity(Collection<GetDetailedDocumentEntity> items, int offset, int pageSize, int total) {
		super(items, offset, pageSize, total);
	}

	/**
	 * Factory method to get a detailed result list from a list of detailed
	 * document rows.
	 * 
	 * @param uriBuilder
	 *            URI builder
	 * @param docList
	 *            document search result
	 * @param offset
	 *            offset
	 * @param count
	 *            number of results per page
	 * @param entityVersion
	 *            version of the entity
	 * @param docService
	 *            service used to read the documents' flex fields
	 * @param sessionKey
	 *            session key of the requesting user
	 * @return detailed document result
	 */
	public static GetDetailedDocumentsEntity fromDocumentList(UriBuilder uriBuilder,
			DocumentDetailList<DocumentDetailRow> docList, int offset, int count, int entityVersion,
			DocumentService docService, UserSessionKey sessionKey) {
		// get the list of result page entities
		Collection<GetDetailedDocumentEntity> entities = new ArrayList<GetDetailedDocumentEntity>();
		int total = docList.size();
		// Clamps the offset into 0..total. An offset past the end gives an empty page rather than
		// an error.
		int useOffset = offset < 0 ? 0 : offset >= total ? total : offset;
		// A negative count means the rest of the list from the offset.
		if (count < 0)
			count = total;
		// The page is trimmed at the end of the list. For example, total 25, offset 20 and count
		// 10 give useCount 5; offset 30 gives useOffset 25 and useCount 0.
		int useCount = count > total - useOffset ? total - useOffset : count;
		if (useCount > 0) {
			int startIndex = useOffset;
			int endIndex = useOffset + useCount;
			// Each row costs a documentService call to fetch its flex fields, so the page size
			// bounds the number of service calls.
			for (int i = startIndex; i < endIndex; i++) {
				DocumentDetailRow documentRow = docList.get(i);
				GetDetailedDocumentEntity entity = GetDetailedDocumentEntity.fromDocumentRow(documentRow,
						entityVersion, docService, sessionKey);
				entities.add(entity);
			}
		}
		// package the result
		GetDetailedDocumentsEntity result = new GetDetailedDocumentsEntity(entities, useOffset, useCount, total);
		// add the self link
		Link selfLink = GetDetailedDocumentsEntity.getLink(uriBuilder, useOffset, useCount);
		result.getLinks().addSelf(selfLink);
		// add the next link if there is one
		boolean hasNextLink = useCount > 0 && (useOffset + useCount) < total;
		if (hasNextLink) {
			int nextOffset = useOffset + useCount;
			int nextCount = useCount;
			Link nextLink = GetDetailedDocumentsEntity.getLink(uriBuilder, nextOffset, nextCount);
			result.getLinks().add("next", nextLink);
		}
		// add the previous link if there is one
		boolean hasPrevLink = useOffset > 0;
		if (hasPrevLink) {
			// Steps back by the requested count rather than useCount, so a trimmed last page still
			// links to a full previous page. If that would go below 0, the previous link starts at
			// 0 and covers only the rows before this page. For example, offset 5 and count 10 give
			// previous offset 0 and count 5.
			int prevOffset = useOffset - count;
			int prevCount = count;
			if (prevOffset < 0) {
				prevOffset = 0;
				prevCount = useOffset;
			}
			Link prevLink = GetDetailedDocumentsEntity.getLink(uriBuilder, prevOffset, prevCount);
			result.getLinks().add("previous", prevLink);
		}
		return result;
	}

	/**
	 * Returns a link to the specified offset and count in the collection of
	 * documents.
	 * 
	 * @param pathBuilder
	 *            the URI builder containing the base path filled in
	 * @param offset
	 *            relative offset
	 * @param count
	 *            number of documents to return
	 * @return link to the collection of documents
	 */
	private static Link getLink(UriBuilder pathBuilder, int offset, int count) {
		// The builder is cloned because queryParam changes the builder it is called on, and the
		// same base builder is reused for the self, next and previous links.
		UriBuilder uriBuilder = pathBuilder.clone();
		uriBuilder = uriBuilder.queryParam("offset", offset);
		uriBuilder = uriBuilder.queryParam("count", count);
		return new Link("~" + uriBuilder.build().toString());
	}
}
