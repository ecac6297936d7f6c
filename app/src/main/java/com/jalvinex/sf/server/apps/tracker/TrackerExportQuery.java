/*
 * Builds the search-export query for a single tracker. It selects the tracker id and, from its
 * extension folder, the title, the description, the last modifier's full name and username, the
 * folder path and the project path, filtered on the "id" bind variable. A QueryException while
 * building is logged as fatal and rethrown as SfSystemException.
 */
package com.jalvinex.sf.server.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.common.querygenerator.AbstractSearchExportQuery;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.tracker.TrackerFields;

public class TrackerExportQuery
		extends AbstractSearchExportQuery {

	private static final Logger smLogger = Logger
			.getLogger(TrackerExportQuery.class);

	protected void generateQuery() {
		try {
			//
			// Query fields
			//
			TrackerFields tracker = new TrackerFields();
			FieldElement trackerId = addMember(tracker.id());
			addSelect(trackerId);
			addSelect(addMember(tracker.extensionFolder().title()));
			addSelect(addMember(tracker.extensionFolder().description()));
			addSelect(addMember(tracker.extensionFolder().lastModifiedBy()
					.fullName()));
			addSelect(addMember(tracker.extensionFolder().lastModifiedBy()
					.username()));
			addSelect(addMember(tracker.extensionFolder().path()));
			addSelect(addMember(tracker.extensionFolder().project().path()));
			// The folder's deleted flag is handed to the base class rather than added as a where
			// clause here.
			addDeleted(tracker.extensionFolder().deleted());
			// The "id" bind variable must be supplied when the query runs; it is compared with the
			// tracker id selected above.
			addWhere(new EqualityClause(trackerId, EqualityClause.EQUALS, new BindVariable("id")));
		} catch (QueryException e) {
			smLogger.fatal("Failed initializing TrackerExportQuery", e);
			throw new SfSystemException(e);
		}
	}

}
