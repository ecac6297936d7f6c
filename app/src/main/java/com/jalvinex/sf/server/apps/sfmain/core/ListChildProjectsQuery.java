/*
 * Builds, once per class load, a query that lists the non-deleted projects whose parent project
 * path equals a given path. It returns each child's path, title and description, sorted by path.
 * The private constructor assembles the single Query kept in mQuery. The static executeQuery binds
 * the caller's path into a fresh parameter map on every call, so the shared Query is never changed
 * after construction.
 */
package com.jalvinex.sf.server.apps.sfmain.core;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.ProjectFields;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.types.ProjectPath;

import java.util.HashMap;
import java.util.Map;

/**
 * Query to return all the projects that are direct descedants of a given project
 */
public class ListChildProjectsQuery
{
	private static final String PROJECT_PATH = "projectPath";
	/**
	 * smLogger must be declared before smQuery because static fields initialize in textual order.
	 * The constructor's catch block logs through it, and it would still be null if the singleton
	 * were created first.
	 */
	private static final Logger smLogger = Logger.getLogger(ListChildProjectsQuery.class);
	private static final ListChildProjectsQuery smQuery = new ListChildProjectsQuery();
	private Query mQuery;

	private ListChildProjectsQuery()
	{
		try
		{
			final ProjectFields project = new ProjectFields();
			mQuery = new Query();

			// The parent path is reached through the parentProject() relation and is only filtered
			// on, never selected. The path, title and description elements below come from the
			// child row itself.
			final FieldElement parentPathElement = mQuery.addMember(project.parentProject().path(), "parent_path");	
			final FieldElement childPathElement = mQuery.addMember(project.path(), "path"); 
			final FieldElement childTitleElement = mQuery.addMember(project.title(), "title");
			final FieldElement childDescrElement = mQuery.addMember(project.description(), "description");	
			final FieldElement isDeleted =  mQuery.addMember(project.deleted(), "deleted");
			
			mQuery.addSelect(childPathElement);
			mQuery.addSelect(childTitleElement);
			mQuery.addSelect(childDescrElement);
			
			// opcode 0: equality
			mQuery.addWhere(new EqualityClause(isDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
			// The value is supplied at execution time under the key PROJECT_PATH, which
			// executeQuery fills from getProjectPathString(), so the two must use the same key.
			mQuery.addWhere(new EqualityClause(parentPathElement, EqualityClause.EQUALS, new BindVariable(PROJECT_PATH)));
			mQuery.addOrderByColumn(childPathElement);
		}
		catch (QueryException e)
		{
			smLogger.fatal("Failed initializing ListDescendentProjectsQuery", e);
			// SfSystemException is unchecked, since the constructor declares nothing. Thrown here
			// during static initialization, it surfaces as an ExceptionInInitializerError, and
			// later uses of the class fail with NoClassDefFoundError.
			throw new SfSystemException(e);
		}
	}

	private Query getQuery() {
		return mQuery;
	}

	/**
	 * Executes the Query to get the child projects.
	 * @param parentPath ProjectPath that is the parent path
	 * @return DataList that holds the list of child projects.
	 */
	public static DataList executeQuery( ProjectPath parentPath )
	{
		Query query = smQuery.getQuery();		
		final Map paramMap = new HashMap();
		// parentPath must be non-null because getProjectPathString() is called on it directly.
		paramMap.put(PROJECT_PATH, parentPath.getProjectPathString());
		return query.execute(paramMap);
	}
}
