/*
 * Declares persistence operations for document statistics keyed by context and date, carrying
 * created, edited and download counts. Creation can fail with ObjectAlreadyExistsException and the
 * exact lookup with NoSuchObjectException, while the minimum-date lookup declares no checked
 * exception.
 */
package com.galroto.ctf.statistics.repository;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.statistic.model.DocumentStatistic;

import java.util.Collection;
import java.util.Date;

public interface DocumentStatisticRepository extends BaseRepository<DocumentStatistic>{
    
    public DocumentStatistic create(String context, Date date, int created, int edited, int download) throws ObjectAlreadyExistsException;
    
    public DocumentStatistic findByContextAndDate(String context, Date statDate) throws NoSuchObjectException;
    
    public Collection<DocumentStatistic> findByContextAndMinDate(String context, Date statDate);
}
