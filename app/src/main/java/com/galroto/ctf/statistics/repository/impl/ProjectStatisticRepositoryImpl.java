/*
 * Creates, finds and increments per-project daily statistic rows through the inherited base
 * repository. New rows start with the given counts and with aggregated set to false. Later hits
 * are added by incrementStatisticsCount, which adds to the stored counts and saves through edit.
 */
package com.galroto.ctf.statistics.repository.impl;

import com.galroto.ctf.base.GuidGenerator;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.statistic.model.ProjectStatistic;
import com.galroto.ctf.statistics.repository.ProjectStatisticRepository;
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.Date;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;

@Dependent
public class ProjectStatisticRepositoryImpl extends BaseRepositoryImpl<ProjectStatistic> implements ProjectStatisticRepository{
    
    public ProjectStatisticRepositoryImpl(){
        super(ProjectStatistic.class);
    }

    @Override
    public ProjectStatistic create(ProjectKey projectId, Date date, long accessCount, long adminLoginCount) {
        ProjectStatistic projectStatistic = new ProjectStatistic();
        String id = GuidGenerator.newGuid("prst");
        projectStatistic.setId(id);
        projectStatistic.setProject(projectId.getGuid());
        projectStatistic.setStatDate(date);
        projectStatistic.setAccessCount(accessCount);
        projectStatistic.setAdminLoginCount(adminLoginCount);
        projectStatistic.setAggregated(false);
        super.create(projectStatistic);
        return projectStatistic;
    }

    @Override
    public ProjectStatistic findByProjectAndDate(String project, Date statDate) throws NoSuchObjectException {
        ProjectStatistic statistic;
        try {
            // Runs the named query on the entity manager directly, without the cached-query helper
            // that the artifact repository uses; NoResultException becomes NoSuchObjectException.
            statistic = getEntityManager().createNamedQuery("ProjectStatistic.findByProjectAndDate", ProjectStatistic.class)
            .setParameter("project", project)
            .setParameter("statDate", statDate)
            .getSingleResult();
        } catch (NoResultException noRex) {
            throw new NoSuchObjectException("project : " + project + " statDate :" + statDate);
        }
        return statistic;
    }

    @Override
    public void incrementStatisticsCount(long numHits, long numAdminLogin, ProjectStatistic projectStatistic) {
        // Adds the deltas to the current counts: for example, an accessCount of 10 plus numHits of
        // 3 stores 13, and negative deltas lower the counts.
        long accessCount = projectStatistic.getAccessCount();
        accessCount += numHits;
        projectStatistic.setAccessCount(accessCount);
        long adminLoginCount = projectStatistic.getAdminLoginCount();
        adminLoginCount += numAdminLogin;
        projectStatistic.setAdminLoginCount(adminLoginCount);
        super.edit(projectStatistic);
    }
}
