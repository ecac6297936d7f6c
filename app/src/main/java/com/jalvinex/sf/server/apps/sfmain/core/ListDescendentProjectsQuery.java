/*
 * Lists the non-deleted projects below a given project, selecting path, title and description and
 * sorting by path. Two queries are built once in the private constructor of a class-load
 * singleton. mRootQuery takes no bind variables and serves the root project. mQuery filters paths
 * with a LIKE pattern and serves any other parent. executeQuery chooses between them with
 * isRootProject() and builds the pattern in a fresh map on each call, so neither shared Query is
 * modified after construction.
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
 * Query to return all the projects which are descendents of the given
 * project (child, grand-child etc)
 */
public class ListDescendentProjectsQuery
{
	private static final String PREFIX = "prefix";
	/**
	 * Declared ahead of smQuery because static fields initialize in textual order and the
	 * constructor's catch block logs through this logger.
	 */
	private static final Logger smLogger = Logger.getLogger(ListDescendentProjectsQuery.class);
	private static final ListDescendentProjectsQuery smQuery = new ListDescendentProjectsQuery();
	private Query mRootQuery;
	private Query mQuery;

	private ListDescendentProjectsQuery()
	{
		try
		{
			final ProjectFields project = new ProjectFields();
			
			mRootQuery = new Query();
			
			final FieldElement pathElement = mRootQuery.addMember(project.path(), "path");	
			final FieldElement titleElement = mRootQuery.addMember(project.title(), "title"); 
			final FieldElement descrElement = mRootQuery.addMember(project.description(), "description");	
			final FieldElement isDeleted =  mRootQuery.addMember(project.deleted(), "deleted");
			
			mRootQuery.addSelect(pathElement);
			mRootQuery.addSelect(titleElement);
			mRootQuery.addSelect(descrElement);
			
			// opcode 0: equality, opcode 1: match at the start of the path
			mRootQuery.addWhere(new EqualityClause(isDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
			// No path is bound here, so the root query returns every non-deleted project except
			// the one whose path is exactly ".".
			mRootQuery.addWhere(new EqualityClause(pathElement, EqualityClause.NOT_EQUALS, "."));
			mRootQuery.addWhere(new EqualityClause(isDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));	
			mRootQuery.addOrderByColumn(pathElement);
			
			
			
			mQuery = new Query();
			
			// Each Query gets its own elements from its own addMember calls; the elements created
			// for mRootQuery are not shared with this one.
			final FieldElement pathElement1 = mQuery.addMember(project.path(), "path");	
			final FieldElement titleElement1 = mQuery.addMember(project.title(), "title"); 
			final FieldElement descrElement1 = mQuery.addMember(project.description(), "description");	
			final FieldElement isDeleted1 =  mQuery.addMember(project.deleted(), "deleted");			
			
			
			mQuery.addSelect(pathElement1);
			mQuery.addSelect(titleElement1);
			mQuery.addSelect(descrElement1);			
			// opcode 6: prefix match against the bound path pattern
			mQuery.addWhere(new EqualityClause(isDeleted1, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
			// The pattern is supplied at execution time under the PREFIX key, which executeQuery
			// fills with the parent path followed by ".%".
			mQuery.addWhere(new EqualityClause(pathElement1, EqualityClause.LIKE, new BindVariable(PREFIX)));
			mQuery.addWhere(new EqualityClause(isDeleted1, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
			mQuery.addOrderByColumn(pathElement1);		
		}
		catch (QueryException e)
		{
			smLogger.fatal("Failed initializing ListDescendentProjectsQuery", e);
			throw new SfSystemException(e);
		}
	}

	private Query getRootQuery() {
		return mRootQuery;
	}
	
	private Query getQuery() {
		return mQuery;
	}
	

	/**
	 * Executes the Query to get the descendent projects.
	 * @param parentPath ProjectPath that is the parent path
	 * @return DataList that holds the list of descendent projects.
	 */
	public static DataList executeQuery( ProjectPath parentPath )
	{						
		// The root is checked first because it has no parent prefix to build; its query takes no
		// parameters and runs without a map.
		if ( parentPath.isRootProject()	){
			Query rootQuery =smQuery.getRootQuery();			

			return rootQuery.execute();
		}else {
			Query query = smQuery.getQuery();		
			final Map paramMap = new HashMap();
			// The "." before the "%" wildcard keeps out the parent itself and lookalike siblings.
			// For example, if getProjectPathString() returns "x.y", the pattern is "x.y.%". That
			// pattern matches "x.y.z" and "x.y.z.w" but neither "x.y" nor "x.yz".
			paramMap.put(PREFIX, parentPath.getProjectPathString() + "." + "%");
			return query.execute(paramMap);
		}
		
	}
}
