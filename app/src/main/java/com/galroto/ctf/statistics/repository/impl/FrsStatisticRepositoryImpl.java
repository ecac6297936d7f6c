/*
 * Persists and reads daily file release counts, one FrsStatistic per context and date. create
 * calls findByContextAndDate and continues only when that lookup throws NoSuchObjectException. It
 * then assigns a generated guid id, copies the three counts and persists the row. Both finders
 * read through the base class's cached named-query helper, so create's existence check and later
 * reads use the same caching path.
 */
package com.galroto.ctf.statistics.repository.impl;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.statistic.model.FrsStatistic;
import com.galroto.ctf.statistics.repository.FrsStatisticRepository;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.FrsStatisticKey;

import java.util.Collection;
import java.util.Date;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;

/**
 * Stores one file release count row per context and date.
 */
@Dependent
public class FrsStatisticRepositoryImpl extends BaseRepositoryImpl<FrsStatistic> implements FrsStatisticRepository{
    /**
     * Keyed to this repository class rather than to the entity.
     */
    private static Logger logger = Logger.getLogger(FrsStatisticRepositoryImpl.class);

    /**
     * Fixes the entity type that the base repository persists through super.create.
     */
    public FrsStatisticRepositoryImpl(){
        super(FrsStatistic.class);
    }
    
    @Override
    public FrsStatistic create(String context, Date date, int created, int edited, int downloaded) throws ObjectAlreadyExistsException{
        try {
            findByContextAndDate(context, date);
            // A found row means this context and date are already taken. This exception is not a
            // NoSuchObjectException, so it escapes the catch and reaches the caller.
            throw new ObjectAlreadyExistsException(DateUtil.formatSystemDate(date) + ":" + context);
        } catch (NoSuchObjectException e) {
            // Checking the level first avoids concatenating the message when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug("No stat found.  Continuing with creation in context: " + context);
            }
            FrsStatistic frsStatistic = new FrsStatistic();
            // The id is generated from an FrsStatisticKey guid before persist.
            frsStatistic.setId(TfKeyGenerator.generateOldWay(FrsStatisticKey.class).getGuid());
            frsStatistic.setContext(context);
            frsStatistic.setStatDate(date);
            frsStatistic.setCreated(created);
            frsStatistic.setEdited(edited);
            frsStatistic.setDownloaded(downloaded);
            // Every field, including the id, is set before super.create, so the row is persisted
            // complete. The returned object is that same instance.
            super.create(frsStatistic);
            return frsStatistic;
        }
    }
    
    /**
     * Returns the single row for the exact context and date. It turns the JPA no-result case into
     * the checked NoSuchObjectException that create relies on to detect a miss.
     */
    @Override
    public FrsStatistic findByContextAndDate(String context, Date statDate) throws NoSuchObjectException {
        FrsStatistic statistic;
        try {
            // This is a cached named query. More than one match raises an uncaught
            // NonUniqueResultException.
            statistic = createNamedQueryWithCache("FrsStatistic.findByContextAndDate", FrsStatistic.class)
            .setParameter("context", context)
            .setParameter("statDate", statDate)
            .getSingleResult();
        } catch (NoResultException noRex) {
            // The message holds both keys, with the date in its Date.toString form.
            throw new NoSuchObjectException("context : " + context + " statDate :" + statDate);
        }
        return statistic;
    }

    /**
     * Uses the same cached helper as the single-row lookup, so both queries share its caching
     * behavior.
     */
    @Override
    public Collection<FrsStatistic> findByContextAndMinDate(String context, Date statDate) {
        // An empty collection is returned when nothing matches.
        return createNamedQueryWithCache("FrsStatistic.findByContextAndMinDate", FrsStatistic.class)
            .setParameter("context", context)
            .setParameter("statDate", statDate)
            .getResultList();
    } 
}
