/*
 * Loads one user's saved preferences for one folder. getQuery builds a new query selecting the
 * preference id, folder id, owner username, name, visible columns, default flag, and sort columns
 * and orders, filtered by two named bind variables. executeQuery supplies the folder guid and user
 * name for those variables and runs the query into a FolderPreferenceList.
 */
package com.jalvinex.sf.server.apps.tracker;

import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.FolderPreferenceFields;
import com.jalvinex.sf.server.services.core.FolderPreferenceList;
import com.jalvinex.sf.server.types.FolderKey;

import java.util.HashMap;
import java.util.Map;

public class ListFolderPreferencesQuery
{
    /**
     * These bind variable names must match the map keys set in executeQuery, or the where clauses
     * get no values.
     */
    private static final String FOLDER_ID = "folder_id";
    private static final String USER_NAME = "user_name";

    /**
     * The private constructor allows only static use.
     */
    private ListFolderPreferencesQuery()
	{
		super();
		
	}

	private static Query getQuery()
	{
		Query query = new Query();
		FolderPreferenceFields fields = new FolderPreferenceFields();
		
		// Each field is registered under an alias. The folder and user elements are also reused in
		// the where clauses below.
		FieldElement idElement = query.addMember(fields.id(), "id");
		FieldElement folderElement = query.addMember(fields.folderId().id(),
				"folderKey");
		FieldElement userElement = query.addMember(fields.userId().username(),
				"userName");
		FieldElement nameElement = query.addMember(fields.name(), "name");
		FieldElement visibleColumnsElement = query.addMember(fields
				.visibleColumns(), "visibleColumns");
		FieldElement defaultPreferenceElement = query.addMember(fields
				.defaultPreference(), "defaultPreference");
		FieldElement sortColumnsElement = query.addMember(fields.sortColumns(),
				"sortColumns");
		FieldElement sortOrdersElement = query.addMember(fields.sortOrders(),
				"sortOrders");
                
		query.addSelect(idElement);
		query.addSelect(folderElement);
		query.addSelect(userElement);
		query.addSelect(nameElement);
		query.addSelect(visibleColumnsElement);
		query.addSelect(defaultPreferenceElement);
		query.addSelect(sortColumnsElement);
		query.addSelect(sortOrdersElement);
                
		// Both conditions compare against bind variables rather than literals, so one query shape
		// serves every folder and user.
		query.addWhere(new EqualityClause(folderElement,
				EqualityClause.EQUALS, new BindVariable(FOLDER_ID)));
		query.addWhere(new EqualityClause(userElement,
				EqualityClause.EQUALS, new BindVariable(USER_NAME)));

		return query;
	}

	/**
	 * Returns the folder preferences of the given user for the given folder.
	 */
	public static FolderPreferenceList executeQuery(FolderKey folderKey, String userName)
	{
		Map bindVariables = new HashMap();
		bindVariables.put(FOLDER_ID, folderKey.getGuid());
		bindVariables.put(USER_NAME, userName);

		// The query is rebuilt on every call and bound with this call's folder and user values.
		FolderPreferenceList rv =  (FolderPreferenceList) getQuery()
				.execute(new FolderPreferenceList(), bindVariables);
		
				
		return rv;
	}

}
