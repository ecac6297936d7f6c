/*
 * Declares persistence operations for per-project daily statistics that count accesses and admin
 * logins. Creation takes a ProjectKey but lookup takes the project as a String, and counts are
 * changed through an increment method rather than replaced.
 */
package com.galroto.ctf.statistics.repository;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.statistic.model.ProjectStatistic;
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.Date;

public interface ProjectStatisticRepository extends BaseRepository<ProjectStatistic>{
    
    public ProjectStatistic create(ProjectKey projectId, Date date, long accessCount, long adminLoginCount);
    
    public ProjectStatistic findByProjectAndDate(String project, Date statDate) throws NoSuchObjectException;
    
    public void incrementStatisticsCount(long numHits, long numAdminLogin, ProjectStatistic projectStatistic);
}
