/*
 * Builds a five-row growth table of project and user counts, sampled at evenly spaced dates from
 * the root project's creation date up to the current time. On the first call, listSiteStatistics
 * loads that start date and builds two count queries, which it keeps in static fields and reuses
 * on later calls. Each sample date is bound into both queries, and fixed amounts are subtracted
 * from the raw counts before each row is added.
 */
package com.galroto.ctf.statistics.util;

import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.ProjectFields;
import com.jalvinex.sf.server.fields.sfmain.UserFields;
import com.jalvinex.sf.server.services.statistics.SiteStatisticList;
import com.jalvinex.sf.server.services.statistics.SiteStatisticRow;
import com.jalvinex.sf.server.types.ProjectPath;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SiteStatisticUtil {

	/**
	 * Bind-variable name for the project query's date parameter; the parameter map in
	 * listSiteStatistics must use the same key.
	 */
	private static final String  PROJECT_DATE   = "projectDate";
	
	private static final String  USER_DATE      = "userDate";
	
	/**
	 * Number of sampled intervals; the result holds one more row than this because a zero row for
	 * the start date comes first.
	 */
	private static final int     STATISTIC_COUNT = 4;
	
	private static final int     SYSTEM_USER_COUNT = 6;
	
	/**
	 * Creation date of the root project, null until evaluateStartDate fills it.
	 */
	private static       Date    smStartDate     = null;
	
	private static       Query   smProjectCountQuery = null;
	
	private static		 Query   smUserCountQuery 	 = null; 
	
	/**
	 * Selects the creation date of the project whose path equals the root project path and caches
	 * the first result; an empty result makes get(0) throw.
	 */
	private static void evaluateStartDate() {
		ProjectFields projectfields          = new ProjectFields();
		Query startDateQuery = new Query();
		FieldElement  projectPath = startDateQuery.addMember(projectfields.path(),"rootProjectPath");
		FieldElement  projectCreated = startDateQuery.addMember(projectfields.dateCreated(), "rootProjectCreated");
		
		ProjectPath   rootProjectPath = ProjectPath.ROOT_PROJECT_PATH;
		
		startDateQuery.addWhere(new EqualityClause(projectPath,EqualityClause.EQUALS,rootProjectPath.getProjectPathString()));
		
		startDateQuery.addSelect(projectCreated);
		
		List<Date> dateList = (List<Date>)startDateQuery.selectSingle(null);
		
		smStartDate = dateList.get(0);
	}
	
	/**
	 * Builds both count queries with a date bind variable so that listSiteStatistics can run them
	 * repeatedly with different cutoff dates.
	 */
	private static void generateSatatisticsQueries()
	{	
		ProjectFields projectFields 	 = new ProjectFields();
		UserFields    userFields		 = new UserFields();
		ProjectPath   parentPath 		 = ProjectPath.PROJECTS_BRANCH;
		
		Query projectCountQuery = new Query();
		
		FieldElement  projectPath    		  = projectCountQuery.addMember(projectFields.path(),"projectPath");
		FieldElement  projectCreated 		  = projectCountQuery.addMember(projectFields.dateCreated(),"projectCreated");
		FieldElement  amPrivateProjectIdCount = projectCountQuery.addOperator(Aggregators.COUNT, projectPath, "projectCount");
		FieldElement  amPrivateProjectDeleted = projectCountQuery.addMember(projectFields.deleted(), "projectDeleted");
		
		
		projectCountQuery.addWhere(new EqualityClause(projectCreated,EqualityClause.LESS_THAN,new BindVariable(PROJECT_DATE)));
		// The trailing ".%" matches only projects below the projects branch, not the branch path
		// itself.
		projectCountQuery.addWhere(new EqualityClause(projectPath,EqualityClause.LIKE,(parentPath.getProjectPathString() + "." + "%")));
		projectCountQuery.addWhere(new EqualityClause(amPrivateProjectDeleted,EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
		
		projectCountQuery.addSelect(amPrivateProjectIdCount);
		
		smProjectCountQuery = projectCountQuery;
		
		Query uCountQuery = new Query();
		
		FieldElement  username  = uCountQuery.addMember(userFields.username(),"username");
		FieldElement  userCreated = uCountQuery.addMember(userFields.dateCreated(),"userCreated");
		FieldElement  status = uCountQuery.addMember(userFields.status(),"userStatus");
		FieldElement  puCount = uCountQuery.addOperator(Aggregators.COUNT, username, "userCount");
		
		uCountQuery.addWhere(new EqualityClause(userCreated,EqualityClause.LESS_THAN,new BindVariable(USER_DATE)));
		// Every user status except REMOVED is counted.
		uCountQuery.addWhere(new EqualityClause(status,EqualityClause.NOT_EQUALS,UserStatus.REMOVED.toString()));
		
		uCountQuery.addSelect(puCount);
		
		smUserCountQuery = uCountQuery;
		
	}
	
	/**
	 * Returns the start row with zero counts, followed by STATISTIC_COUNT rows holding counts of
	 * items created before each sample date.
	 */
	public static SiteStatisticList listSiteStatistics()
	{
		if(null == smStartDate)
		{
			evaluateStartDate();
		}	
		
		if(null == smProjectCountQuery || null == smUserCountQuery)
		{
			generateSatatisticsQueries();
		}
		
		Date    								endDate = new Date();
		long 								    startTime = smStartDate.getTime();

		long timeDiff = endDate.getTime() - startTime;
		// Integer division drops the remainder; for example, a span of 1003 ms gives an offset of
		// 250, so samples fall at start+250, +500, +750 and then at endDate.
		long timeOffset = timeDiff/STATISTIC_COUNT;
		
		SiteStatisticList siteStatisticRowList = new SiteStatisticList();
		String[] columnNames = { "statDate", "projectCount", "userCount" };
		siteStatisticRowList.setColumnNames(columnNames);
		
		
		SiteStatisticRow siteStatisticRow = new SiteStatisticRow();
		siteStatisticRow.setStatDate(smStartDate);
		siteStatisticRow.setProjectCount(0);
		siteStatisticRow.setUserCount(0);
		
		siteStatisticRowList.add(siteStatisticRow);
		
		
		Date statDate = new Date();
		
		
		for(int counter = 1 ; counter <= STATISTIC_COUNT; counter++  )
		{
			long statTime = 0;
			
			
			// The last sample uses endDate itself, so the remainder lost in the offset division
			// does not leave the final row short of the current time.
			if(STATISTIC_COUNT == counter)
			{
				statDate = endDate;
			}
			else
			{
				statTime = startTime + (timeOffset)*counter;
				statDate = new Date(statTime);
			}
				

			Map<String,Object>		  		  	projectParamMap = new HashMap<String,Object>();
			projectParamMap.put(PROJECT_DATE,statDate);
			// The first element of the returned list is the count for this date.
			List<Integer>   projectCountList = (List<Integer>)smProjectCountQuery.selectSingle(projectParamMap);
			
			Map<String,Object>		  		  	userParamMap = new HashMap<String,Object>();
			userParamMap.put(USER_DATE,statDate);
			List<Integer>   userCountList    = (List<Integer>)smUserCountQuery.selectSingle(userParamMap);
		
			SiteStatisticRow statRow = new SiteStatisticRow();
			statRow.setStatDate(statDate);
			// A positive project count is reduced by one, so 5 becomes 4, while zero stays zero
			// and no count goes negative.
			if(0 < projectCountList.get(0))
			{
				int projectCount = projectCountList.get(0);
				projectCount = projectCount - 1;
				statRow.setProjectCount(Integer.valueOf(projectCount));
			}
			else
			{
				statRow.setProjectCount(Integer.valueOf(0));
			}
			
			// Counts below SYSTEM_USER_COUNT are reported unchanged; for example, 8 becomes 2 but
			// 3 stays 3.
			if(0 < userCountList.get(0) )
			{
				int userCount = userCountList.get(0);
				
				// built-in system accounts are not counted
				if(userCount >= SYSTEM_USER_COUNT)
				{	
					userCount = userCount - SYSTEM_USER_COUNT;
					statRow.setUserCount(userCount);
				}	
				else
				{
					statRow.setUserCount((userCountList.get(0)));
				}
			}
			else
			{
				statRow.setUserCount(Integer.valueOf(0));
			}
				
			
			siteStatisticRowList.add(statRow);
		}
				
		return siteStatisticRowList;
	}
	
}
