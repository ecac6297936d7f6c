/*
 * Stores and queries artifact statistics through JPA named queries obtained from the inherited
 * base repository helper, one row per context and date. Creation first probes for an existing row
 * with the exact-date lookup and inserts only when that lookup throws NoSuchObjectException, so
 * the two methods work as a pair. The lookups turn JPA's NoResultException into the repository's
 * own exception or into a null date.
 */
package com.galroto.ctf.statistics.repository.impl;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.statistic.model.ArtifactStatistic;
import com.galroto.ctf.statistics.repository.ArtifactStatisticRepository;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.ArtifactStatisticKey;

import java.util.Collection;
import java.util.Date;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;

/**
 * Dependent scope gives each injection point its own instance, and this class adds no instance
 * state of its own.
 */
@Dependent
public class ArtifactStatisticRepositoryImpl extends BaseRepositoryImpl<ArtifactStatistic> implements ArtifactStatisticRepository{
    private static Logger logger = Logger.getLogger(ArtifactStatistic.class);

    public ArtifactStatisticRepositoryImpl(){
        // Passes the entity class so that the base repository is typed to ArtifactStatistic for
        // its create and query helpers.
        super(ArtifactStatistic.class);
    }
    
    @Override
    public ArtifactStatistic create(String context, Date date, int created, int edited, int open, int closed) throws ObjectAlreadyExistsException{
        try {
            // A found row means the context and date pair is already taken, so the next line
            // throws ObjectAlreadyExistsException with the formatted date, a colon and the context
            // as its message. More than one match makes getSingleResult throw
            // NonUniqueResultException, which propagates unchanged.
            findByContextAndDate(context, date);
            throw new ObjectAlreadyExistsException(DateUtil.formatSystemDate(date) + ":" + context);
        } catch (NoSuchObjectException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("No stat found.  Continuing with creation in context: " + context);
            }
            ArtifactStatistic artifactStatistic = new ArtifactStatistic();
            // The id is the GUID of a newly generated ArtifactStatisticKey.
            artifactStatistic.setId(TfKeyGenerator.generateOldWay(ArtifactStatisticKey.class).getGuid());
            artifactStatistic.setContext(context);
            artifactStatistic.setStatDate(date);
            artifactStatistic.setCreated(created);
            artifactStatistic.setEdited(edited);
            artifactStatistic.setOpened(open);
            artifactStatistic.setClosed(closed);
            super.create(artifactStatistic);
            return artifactStatistic;
        }
    }
    
    @Override
    public ArtifactStatistic findByContextAndDate(String context, Date statDate) throws NoSuchObjectException {
        ArtifactStatistic statistic;
        try {
            statistic = createNamedQueryWithCache("ArtifactStatistic.findByContextAndDate", ArtifactStatistic.class)
            .setParameter("context", context)
            .setParameter("statDate", statDate)
            .getSingleResult();
        } catch (NoResultException noRex) {
            throw new NoSuchObjectException("context : " + context + " statDate :" + statDate);
        }
        return statistic;
    }

    @Override
    public Collection<ArtifactStatistic> findByContextAndMinDate(String context, Date statDate) throws NoSuchObjectException {
        Collection<ArtifactStatistic> statistics;
        try {
            statistics = 
            createNamedQueryWithCache("ArtifactStatistic.findByContextAndMinDate", ArtifactStatistic.class)
            .setParameter("context", context)
            .setParameter("statDate", statDate)
            .getResultList();
        } catch (NoResultException noRex) {
            throw new NoSuchObjectException("context : " + context + " statDate :" + statDate);
        }
        return statistics;
    }

    @Override
    public Date findMaxStatDateByContext(String context) {
        Date maxDate;
        try {
            maxDate = createNamedQueryWithCache("ArtifactStatistic.findMaxStatDateByContext", Date.class)
            .setParameter("context", context)
            .getSingleResult();
        } catch (NoResultException noRex) {
            // Null tells the caller that no date was found for the context.
            return null;
        }
        return maxDate;
    }
}
