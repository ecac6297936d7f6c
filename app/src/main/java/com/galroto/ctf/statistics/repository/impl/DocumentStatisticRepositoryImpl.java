/*
 * Persists and reads daily document counts, one DocumentStatistic per context and date. create
 * first probes findByContextAndDate and treats its NoSuchObjectException as the signal to build
 * and persist a new row, so a miss from the lookup is what drives creation. Both finders call the
 * entity manager's named queries directly instead of the cached query helper that the artifact and
 * file release repositories use.
 */
package com.galroto.ctf.statistics.repository.impl;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.statistic.model.DocumentStatistic;
import com.galroto.ctf.statistics.repository.DocumentStatisticRepository;
import com.jalvinex.sf.common.util.DateUtil;

import java.util.Collection;
import java.util.Date;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;

/**
 * Stores one document count row per context and date.
 */
@Dependent
public class DocumentStatisticRepositoryImpl extends BaseRepositoryImpl<DocumentStatistic> implements DocumentStatisticRepository {
    /**
     * The logger is keyed to this repository class, whereas the artifact and task repositories key
     * theirs to the entity class.
     */
    private static final Logger logger = Logger.getLogger(DocumentStatisticRepositoryImpl.class);

    /**
     * Passes the entity class to BaseRepositoryImpl, which super.create uses to persist
     * DocumentStatistic rows.
     */
    public DocumentStatisticRepositoryImpl(){
        super(DocumentStatistic.class);
    }
    
    @Override
    public DocumentStatistic create(String context, Date date, int created, int edited, int downloaded) throws ObjectAlreadyExistsException{
        try {
            findByContextAndDate(context, date);
            // Reached only when the lookup found a row. The catch below handles only
            // NoSuchObjectException, so this exception leaves the method and reaches the caller.
            throw new ObjectAlreadyExistsException(DateUtil.formatSystemDate(date) + ":" + context);
        } catch (NoSuchObjectException e) {
            // Checking the level first means the concatenated message is not built when debug
            // logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug("No stat found.  Continuing with creation in context: " + context);
            }
            // No id is assigned here before persisting, unlike the artifact and FRS repositories.
            DocumentStatistic documentStatistic = new DocumentStatistic();
            documentStatistic.setContext(context);
            documentStatistic.setStatDate(date);
            documentStatistic.setCreated(created);
            documentStatistic.setEdited(edited);
            documentStatistic.setDownloaded(downloaded);
            // Persisting goes through the base class, and the caller gets back the same instance
            // with the counts just set.
            super.create(documentStatistic);
            return documentStatistic;
        }
    }
    
    @Override
    public DocumentStatistic findByContextAndDate(String context, Date statDate) throws NoSuchObjectException {
        DocumentStatistic statistic;
        try {
            // Uses a plain named query rather than createNamedQueryWithCache. More than one
            // matching row raises an uncaught NonUniqueResultException.
            statistic = getEntityManager().createNamedQuery("DocumentStatistic.findByContextAndDate", DocumentStatistic.class)
            .setParameter("context", context)
            .setParameter("statDate", statDate)
            .getSingleResult();
        } catch (NoResultException noRex) {
            // The message carries the context and the Date in its toString form, not the
            // system-formatted date that create uses.
            throw new NoSuchObjectException("context : " + context + " statDate :" + statDate);
        }
        return statistic;
    }

    /**
     * Unlike the artifact variant, this method declares no checked exception, because
     * getResultList does not signal an empty result by throwing.
     */
    @Override
    public Collection<DocumentStatistic> findByContextAndMinDate(String context, Date statDate) {
        // Nothing matching yields an empty collection, not an exception.
        return getEntityManager().createNamedQuery("DocumentStatistic.findByContextAndMinDate", DocumentStatistic.class)
            .setParameter("context", context)
            .setParameter("statDate", statDate)
            .getResultList();
    }
}
