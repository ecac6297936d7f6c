/*
 * Persists and reads daily task counts for a context, all held on one TaskStatistic row. The row
 * holds simple totals and counts per status, per priority and per status and priority pair. create
 * rejects a context and date that already has a row by probing findByContextAndDate. On a miss it
 * assigns a generated guid id, copies every count in a fixed order and persists the entity. The
 * finders use plain entity-manager named queries, and the single-row finder turns no result into
 * NoSuchObjectException so that create can detect a miss.
 */
package com.galroto.ctf.statistics.repository.impl;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.statistic.model.TaskStatistic;
import com.galroto.ctf.statistics.repository.TaskStatisticRepository;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.TaskStatisticKey;

import java.util.Collection;
import java.util.Date;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;

/**
 * Stores one task count row per context and date, with counts by status, by priority, and by each
 * status and priority pair.
 */
@Dependent
public class TaskStatisticRepositoryImpl extends BaseRepositoryImpl<TaskStatistic> implements TaskStatisticRepository{
    /**
     * The logger is keyed to the TaskStatistic entity class rather than to this repository.
     */
    private static Logger logger = Logger.getLogger(TaskStatistic.class);

    /**
     * Gives the base repository the entity type that super.create persists.
     */
    public TaskStatisticRepositoryImpl(){
        super(TaskStatistic.class);
    }
    
    /**
     * There are 39 int counts after context and date: 4 simple counts, 5 statuses, 5 priorities,
     * and 25 status and priority pairs. All are int, so the compiler cannot catch two swapped
     * arguments. Callers must follow this exact order.
     */
    @Override
    public TaskStatistic create(String context, Date date, int created, int edited, int open, int closed,
            int statusAlert,
            int statusComplete,
            int statusOK,
            int statusNotStarted,
            int statusWarning,
            int priorityHighest,
            int priorityHigh,
            int priorityMedium,
            int priorityLow,
            int priorityLowest,
            int statusAlertPriorityHighest,
            int statusAlertPriorityHigh,
            int statusAlertPriorityMedium,
            int statusAlertPriorityLow,
            int statusAlertPriorityLowest,
            int statusCompletePriorityHighest,
            int statusCompletePriorityHigh,
            int statusCompletePriorityMedium,
            int statusCompletePriorityLow,
            int statusCompletePriorityLowest,
            int statusOKPriorityHighest,
            int statusOKPriorityHigh,
            int statusOKPriorityMedium,
            int statusOKPriorityLow,
            int statusOKPriorityLowest,
            int statusNotStartedPriorityHighest,
            int statusNotStartedPriorityHigh,
            int statusNotStartedPriorityMedium,
            int statusNotStartedPriorityLow,
            int statusNotStartedPriorityLowest,
            int statusWarningPriorityHighest,
            int statusWarningPriorityHigh,
            int statusWarningPriorityMedium,
            int statusWarningPriorityLow,
            int statusWarningPriorityLowest) throws ObjectAlreadyExistsException {
        // The lookup must come first. A hit throws ObjectAlreadyExistsException, which passes
        // through the NoSuchObjectException catch. Only a miss reaches the construction below.
        try {
            // A NoSuchObjectException from this call means no row exists for this context and
            // date, which is the only path to creation.
            findByContextAndDate(context, date);
            // The message is the system-formatted date, a colon, then the context, so a caller can
            // tell which day and context collided.
            throw new ObjectAlreadyExistsException(DateUtil.formatSystemDate(date) + ":" + context);
        } catch (NoSuchObjectException e) {
            // The guard skips building the message string when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug("No stat found.  Continuing with creation in context: " + context);
            }
            // A fresh entity is built on each call, because the lookup returned nothing to reuse.
            TaskStatistic taskStatistic = new TaskStatistic();
            // The id is generated from a TaskStatisticKey guid before persist.
            taskStatistic.setId(TfKeyGenerator.generateOldWay(TaskStatisticKey.class).getGuid());
            // Context and date are the keys the finders later match on, so they must equal the
            // values just probed.
            taskStatistic.setContext(context);
            taskStatistic.setStatDate(date);
            
            // Simple count stats
            taskStatistic.setCreated(created);
            taskStatistic.setEdited(edited);
            taskStatistic.setOpen(open);
            taskStatistic.setClosed(closed);
            
            // Status stats
            taskStatistic.setStatusAlert(statusAlert);
            // The status order here, Alert, Complete, OK, NotStarted, Warning, is also the order
            // of the pair groups below.
            taskStatistic.setStatusComplete(statusComplete);
            taskStatistic.setStatusOK(statusOK);
            taskStatistic.setStatusNotStarted(statusNotStarted);
            taskStatistic.setStatusWarning(statusWarning);
            
            // Priority stats
            taskStatistic.setPriorityHighest(priorityHighest);
            // Priorities run from Highest to Lowest, the same order used inside each status group
            // of the pair counts.
            taskStatistic.setPriorityHigh(priorityHigh);
            taskStatistic.setPriorityMedium(priorityMedium);
            taskStatistic.setPriorityLow(priorityLow);
            taskStatistic.setPriorityLowest(priorityLowest);
            
            // Status/Priority stas
            taskStatistic.setStatusAlertPriorityHighest(statusAlertPriorityHighest);
            // Pair counts run status by status, each through priorities Highest to Lowest, so
            // zero-based pair k has status k / 5 and priority k % 5. For example, k = 7 gives
            // status 1 (Complete) and priority 2 (Medium), which is statusCompletePriorityMedium.
            taskStatistic.setStatusAlertPriorityHigh(statusAlertPriorityHigh);
            taskStatistic.setStatusAlertPriorityMedium(statusAlertPriorityMedium);
            taskStatistic.setStatusAlertPriorityLow(statusAlertPriorityLow);
            taskStatistic.setStatusAlertPriorityLowest(statusAlertPriorityLowest);
            // The Complete group fills pair positions 5 to 9.
            taskStatistic.setStatusCompletePriorityHighest(statusCompletePriorityHighest);
            taskStatistic.setStatusCompletePriorityHigh(statusCompletePriorityHigh);
            taskStatistic.setStatusCompletePriorityMedium(statusCompletePriorityMedium);
            taskStatistic.setStatusCompletePriorityLow(statusCompletePriorityLow);
            taskStatistic.setStatusCompletePriorityLowest(statusCompletePriorityLowest);
            // The OK group fills pair positions 10 to 14.
            taskStatistic.setStatusOKPriorityHighest(statusOKPriorityHighest);
            taskStatistic.setStatusOKPriorityHigh(statusOKPriorityHigh);
            taskStatistic.setStatusOKPriorityMedium(statusOKPriorityMedium);
            taskStatistic.setStatusOKPriorityLow(statusOKPriorityLow);
            taskStatistic.setStatusOKPriorityLowest(statusOKPriorityLowest);
            // The NotStarted group fills pair positions 15 to 19.
            taskStatistic.setStatusNotStartedPriorityHighest(statusNotStartedPriorityHighest);
            taskStatistic.setStatusNotStartedPriorityHigh(statusNotStartedPriorityHigh);
            taskStatistic.setStatusNotStartedPriorityMedium(statusNotStartedPriorityMedium);
            taskStatistic.setStatusNotStartedPriorityLow(statusNotStartedPriorityLow);
            taskStatistic.setStatusNotStartedPriorityLowest(statusNotStartedPriorityLowest);
            // Warning is the last status group, so these five fill pair positions 20 to 24.
            taskStatistic.setStatusWarningPriorityHighest(statusWarningPriorityHighest);
            taskStatistic.setStatusWarningPriorityHigh(statusWarningPriorityHigh);
            taskStatistic.setStatusWarningPriorityMedium(statusWarningPriorityMedium);
            taskStatistic.setStatusWarningPriorityLow(statusWarningPriorityLow);
            taskStatistic.setStatusWarningPriorityLowest(statusWarningPriorityLowest);
            // The entity is fully populated before it is persisted.
            super.create(taskStatistic);
            // Counts are stored exactly as passed. Nothing here checks for negative values or
            // checks that the pairs sum to the status or priority totals.
            return taskStatistic;
        }
    }
    
    /**
     * Matches one row on the exact context and date. create relies on the NoSuchObjectException
     * thrown when nothing matches.
     */
    @Override
    public TaskStatistic findByContextAndDate(String context, Date statDate) throws NoSuchObjectException {
        TaskStatistic statistic;
        try {
            // Uses a plain named query without the cache helper. Two matching rows raise an
            // uncaught NonUniqueResultException.
            statistic = 
                getEntityManager().createNamedQuery("TaskStatistic.findByContextAndDate", TaskStatistic.class)
                .setParameter("context", context)
                .setParameter("statDate", statDate)
                .getSingleResult();
        } catch (NoResultException noRex) {
            // The date in this message is in Date.toString form, unlike the system format used by
            // create.
            throw new NoSuchObjectException("context : " + context + " statDate :" + statDate);
        }
        return statistic;
    }

    /**
     * Unlike the artifact repository's version, this method declares no checked exception.
     */
    @Override
    public Collection<TaskStatistic> findByContextAndMinDate(String context, Date statDate) {
        // No matching row yields an empty collection rather than an exception.
        return getEntityManager().createNamedQuery("TaskStatistic.findByContextAndMinDate", TaskStatistic.class)
            .setParameter("context", context)
            .setParameter("statDate", statDate)
            .getResultList();
    }
}
