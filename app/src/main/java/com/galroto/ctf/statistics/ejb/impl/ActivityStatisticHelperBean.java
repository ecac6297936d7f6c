/*
 * Ranks every project by activity and caches the result. One query returns the project activity
 * rows ordered by activity count. Each row gets a ranking equal to its position over the row
 * count, and the rows are put in a map keyed by project id. That map is stored in the cache and
 * also returned.
 */
package com.galroto.ctf.statistics.ejb.impl;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.cache.service.CacheService;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.ProjectActivityFields;
import com.jalvinex.sf.server.services.core.ProjectActivityList;
import com.jalvinex.sf.server.services.core.ProjectActivityRow;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class ActivityStatisticHelperBean {

    @EJB
    private CacheService cacheService;

    @Inject
    private Logger smLogger;


    /**
     * Calculates project activity rankings for the entire system and puts
     * them into the cache.
     *
     */
    public Map calculateProjectActivity(){
        smLogger.info("Starting calculating activity rankings");
       
        // 1. Query for all data
        ProjectActivityFields projActFields = new ProjectActivityFields();
        Query query = ProjectActivityList.getBaseQuery(projActFields);

        FieldElement projectIdField = query.addMember(projActFields.project().id(), "projectId");
        FieldElement activityField = query.addMember(projActFields.activityCount(), "activity");
        FieldElement lastModField = query.addMember(projActFields.dateLastModified(), "dateLastModified");
        query.addSelect(projectIdField);
        query.addSelect(lastModField);
        // The activity count is only an ordering column, not selected, so a row's list position
        // stands for its rank.
        query.addOrderByColumn(activityField);

        Map projectActivityMap = new HashMap();

        ProjectActivityList dataList = (ProjectActivityList) query.execute(new ProjectActivityList());
        int count = dataList.size();

        // 2. Loop through list and put in map with calculated ranking
        for (int i = 0; i < count; i++) {
            ProjectActivityRow dataRow = dataList.get(i);
            // Casting to float before dividing avoids integer division. With 4 rows the first gets
            // 0.25 and the last 1.0. With no rows the loop is skipped, so there is no division by
            // zero.
            float ranking = (float) (i + 1) / (float) count;
            dataRow.setActivityRanking(new Float(ranking));
            // If a project id repeats, the later, higher-ranked row replaces the earlier one.
            projectActivityMap.put(dataRow.getProjectId(), dataRow);
        }

        // 3. Put in cache
        cacheService.putCachedObject("ProjectActivityCache", "ProjectActivityCache", projectActivityMap);

        smLogger.info("Finished calculating activity rankings, " + count + " projects processed");
        return projectActivityMap;

    }

}
