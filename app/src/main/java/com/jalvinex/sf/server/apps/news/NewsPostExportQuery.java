package com.jalvinex.sf.server.apps.news;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.common.querygenerator.AbstractSearchExportQuery;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.news.NewsPostFields;

/**
 * NewsPostExportQuery generates querys for the News app export.
 */
public class NewsPostExportQuery extends AbstractSearchExportQuery {

	private static final Logger smLogger = Logger.getLogger(NewsPostExportQuery.class);

	/**
	 * Initializes the query. The select fields and where clauses of the query
	 * should be built in this method.
	 */
	protected void generateQuery() {
		try {
			NewsPostFields newsPost = new NewsPostFields();
			// Kept in a variable because the id is both selected and bound in the where clause
			// below.
			FieldElement id = addMember(newsPost.id());
			addSelect(id);
			addSelect(addMember(newsPost.body()));
			// select out NewsPost data
			addSelect(addMember(newsPost.extensionItem().title()));
			addSelect(addMember(newsPost.extensionItem().createdBy().fullName()));
			addSelect(addMember(newsPost.extensionItem().createdBy().username()));
			addSelect(addMember(newsPost.extensionItem().folder().project().path()));

			// exclude deleted items
			addDeleted(newsPost.extensionItem().deleted());
			// put in the where clause
			addWhere(new EqualityClause(id, EqualityClause.EQUALS, new BindVariable("id")));
		} catch (QueryException ex) {
			// Any QueryException is logged and rethrown unchecked, so callers of generateQuery
			// never see a checked exception.
			smLogger.fatal("Failed initializing NewsPostExportQuery", ex);
			throw new SfSystemException(ex);
		}
	}
}
