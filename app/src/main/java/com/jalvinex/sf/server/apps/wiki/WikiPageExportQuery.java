/*
 * Builds an export query over wiki page versions. For each version it selects the page and version
 * ids, the page name and title, the version comment, and the full and user names of the version
 * creator, page author and last modifier. It also selects the folder and project paths and the
 * stored file's id, MIME type and file name. Rows are limited to one page through the "id" bind
 * variable and filtered on the item's deleted flag, and a query error during building is logged as
 * fatal and rethrown unchecked.
 */
package com.jalvinex.sf.server.apps.wiki;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.common.querygenerator.AbstractSearchExportQuery;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.LeftJoinClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.StoredFileFields;
import com.jalvinex.sf.server.fields.wiki.WikiPageFields;
import com.jalvinex.sf.server.fields.wiki.WikiPageVersionFields;

/**
 * The wiki export based query
 * 
 */
public class WikiPageExportQuery extends AbstractSearchExportQuery {

	/**
	 * the logger
	 */
	private static final Logger smLogger = Logger.getLogger(WikiPageExportQuery.class);   	 

	protected void generateQuery() {
		
		try {	
			WikiPageVersionFields fields = new WikiPageVersionFields();
			WikiPageFields wikiPageFields = new WikiPageFields();
			// The page id member links the version's page reference to the page's id field; it is
			// reused as the first selected column and in the final filter on the "id" bind
			// variable.
			FieldElement wikiPageId = addMember(fields.wikiPage().id(), wikiPageFields.id());

			// bring along the internal version number
			addMember(fields.versionNumber());
			
			// common fields returned by query
			FieldElement pageIdField = wikiPageId;
			addSelect(pageIdField);
			
			FieldElement versionIdField = addMember(fields.id());
			addSelect(versionIdField);
			
			FieldElement pageNameField = addMember(fields.wikiPage().extensionItem().name());
			addSelect(pageNameField);
			
			FieldElement pageTitleField = addMember(fields.wikiPage().extensionItem().title());
			addSelect(pageTitleField);
			
			FieldElement versionCommentField = addMember(fields.versionComment());
			addSelect(versionCommentField);
			
			FieldElement createdByNameField = addMember(fields.versionCreatedBy().fullName());
			addSelect(createdByNameField);
			
			FieldElement createdByUserNameField = addMember(fields.versionCreatedBy().username());
			addSelect(createdByUserNameField);
			
			FieldElement authoredByNameField = addMember(fields.wikiPage().extensionItem().createdBy().fullName());
			addSelect(authoredByNameField);
			
			FieldElement authoredByUserNameField = addMember(fields.wikiPage().extensionItem().createdBy().username());
			addSelect(authoredByUserNameField);
			
			FieldElement lastModifiedByNameField = addMember(fields.wikiPage().extensionItem().lastModifiedBy().fullName());
			addSelect(lastModifiedByNameField);
			
			FieldElement lastModifiedByUserNameField = addMember(fields.wikiPage().extensionItem().lastModifiedBy().username());
			addSelect(lastModifiedByUserNameField);
			
			FieldElement folderPathField = addMember(fields.wikiPage().extensionItem().folder().path());
			addSelect(folderPathField);
			
			FieldElement projectPathField = addMember(fields.wikiPage().extensionItem().folder().project().path());
			addSelect(projectPathField);
			
			addDeleted(fields.wikiPage().extensionItem().deleted());
						
			// only fetch the stored file table keys, and make a 'fake' foreign key
			FieldElement fileIdField = addMember(fields.storedFileId().toString());
			// The stored file id is added through its string form and selected ahead of the
			// stored-file columns that the left join matches it against.
			addSelect(fileIdField);
						
			StoredFileFields storedFileFields = new StoredFileFields();
			// Stored-file columns are added on the inner query with explicit aliases; this id is
			// used only in the join and is never selected.
			FieldElement storedFileIdField = getQuery().addMember(storedFileFields.id(), "stored_file_fields");
			
			FieldElement mimeTypeField = getQuery().addMember(storedFileFields.mimeType(), "mimeType");
			addSelect(mimeTypeField);
			
			FieldElement fileNameField= getQuery().addMember(storedFileFields.fileName(), "fileName");
			addSelect(fileNameField);
		
			// A left join keeps versions that have no matching stored file, leaving their MIME
			// type and file name columns null.
			LeftJoinClause storedFileLeft = new LeftJoinClause(fileIdField,storedFileIdField);
			getQuery().addWhere(storedFileLeft);
			
			// add where clause based on the page id
			addWhere(new EqualityClause(wikiPageId, EqualityClause.EQUALS, new BindVariable("id")));
			
		} catch (QueryException e) {
			// Any QueryException aborts construction; it is logged and wrapped in an unchecked
			// SfSystemException.
			smLogger.fatal("Failed initializing WikiPageExportQuery",e);
			throw new SfSystemException(e);
		}
	}

}
