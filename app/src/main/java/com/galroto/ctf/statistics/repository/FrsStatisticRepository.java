/*
 * Declares persistence operations for Frs statistics keyed by context and date, with created,
 * edited and download counts. The exact-date lookup signals absence with NoSuchObjectException,
 * creation signals a clash with ObjectAlreadyExistsException, and the minimum-date lookup returns
 * a collection.
 */
package com.galroto.ctf.statistics.repository;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.statistic.model.FrsStatistic;

import java.util.Collection;
import java.util.Date;

public interface FrsStatisticRepository extends BaseRepository<FrsStatistic>{
    
    public FrsStatistic create(String context, Date date, int created, int edited, int download) throws ObjectAlreadyExistsException;
    
    public FrsStatistic findByContextAndDate(String context, Date statDate) throws NoSuchObjectException;
    
    public Collection<FrsStatistic> findByContextAndMinDate(String context, Date statDate);
}
