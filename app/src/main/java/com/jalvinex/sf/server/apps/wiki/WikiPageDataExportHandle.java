/*
 * Supplies the wiki page export query, plus export options that route the stored-file id column
 * through a FileStorageIdHandler.
 */
package com.jalvinex.sf.server.apps.wiki;

import com.jalvinex.sf.server.common.querygenerator.SearchExportQuery;
import com.jalvinex.sf.server.fields.wiki.WikiPageVersionFields;
import com.jalvinex.sf.server.services.applicationexport.AbstractQueryBasedExportHandle;
import com.jalvinex.sf.server.services.applicationexport.DataListExportOptions;
import com.jalvinex.sf.server.services.applicationexport.FileStorageIdHandler;

/**
 * the wiki pages export handle, which return the wiki page export query
 */
public class WikiPageDataExportHandle extends AbstractQueryBasedExportHandle {

	/**
	 * A new query object is built on each call.
	 */
	protected SearchExportQuery getQuery() {
		return new WikiPageExportQuery();
	}

	protected DataListExportOptions getDataListExportOptions() {

		// initialize the column handler for the stored file id
		WikiPageVersionFields wikiPageVersionFields = new WikiPageVersionFields();
		// The handler is registered under the field name with dots replaced by underscores, so a
		// name "x.y" becomes the key "x_y".
		String storedFileId = wikiPageVersionFields.storedFileId().toString()
				.replace('.', '_');
		DataListExportOptions dataListExportOptions = new DataListExportOptions();
		dataListExportOptions.setColumnHandlerForColumn(storedFileId,
				new FileStorageIdHandler());

		return dataListExportOptions;
	}
}
