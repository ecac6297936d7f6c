/*
 * Declares persistence operations for artifact statistics, one per context and date, holding
 * created, edited, opened and closed counts, on top of the generic base repository. An exact
 * context-and-date lookup reports absence through NoSuchObjectException, while the latest stored
 * date for a context comes back as a plain Date.
 */
package com.galroto.ctf.statistics.repository;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.statistic.model.ArtifactStatistic;

import java.util.Collection;
import java.util.Date;

public interface ArtifactStatisticRepository extends BaseRepository<ArtifactStatistic>{
    
    public ArtifactStatistic create(String context, Date date, int created, int edited, int open, int closed) throws ObjectAlreadyExistsException;
    
    public ArtifactStatistic findByContextAndDate(String context, Date statDate) throws NoSuchObjectException;
    
    public Collection<ArtifactStatistic> findByContextAndMinDate(String context, Date statDate) throws NoSuchObjectException;
    
    public Date findMaxStatDateByContext(String context);
}
