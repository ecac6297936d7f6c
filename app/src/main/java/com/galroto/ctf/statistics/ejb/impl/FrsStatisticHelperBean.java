package com.galroto.ctf.statistics.ejb.impl;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.statistic.model.FrsStatistic;
import com.galroto.ctf.statistics.FrsStatisticListQuery;
import com.galroto.ctf.statistics.FrsStatisticRequest;
import com.galroto.ctf.statistics.repository.FrsStatisticRepository;
import com.galroto.ctf.statistics.util.StatisticsDateUtil;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.statistics.FrsStatisticFields;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.event.StatisticsEvent;
import com.jalvinex.sf.server.services.frs.PackageDO;
import com.jalvinex.sf.server.services.statistics.FrsStatisticList;
import com.jalvinex.sf.server.services.statistics.FrsStatisticListFilter;
import com.jalvinex.sf.server.types.FrsFileType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Keeps per-context file release statistic rows, one per statistic period, with counts such as
 * created, edited and downloaded. Any missing period rows are created before a count is changed.
 * Dependent scope gives each injection point its own instance.
 */
@Dependent
public class FrsStatisticHelperBean {
    @Inject
    private Logger smLogger;
    
    @Inject
    private FrsStatisticRepository frsStatisticRepository;
    
    @EJB 
    private CoreService coreService;

    /**
     * Creates the appropriate statistics collection requests for a file release package event.
     * 
     * @param eventOperation
     *            The operation performed against the file release (create, update, delete)
     * @param originalDO
     *            The file release before the changes have been applied
     * @param updatedDO
     *            The file release after the changes have been applied
     * 
     * @return A list of statistic collection requests
     */
    public List generateFrsStatisticRequests(String eventOperation, PackageDO originalDO, PackageDO updatedDO) {
        // Operations other than create and update, such as delete, give an empty list. originalDO
        // is read only in the update branch.
        List requestList = new ArrayList();

        // The request's context is the project path string. Its date is the updated package's
        // last-modified time, not the time this runs.
        String projectPathString = updatedDO.getPath().getProjectPathString();
        Date updateDate = updatedDO.getLastModifiedDate();

        if ("create".equals(eventOperation)) {
            requestList.add(new FrsStatisticRequest(projectPathString, updateDate,
                    "created", 1));
        }
        else if ("update".equals(eventOperation)) {
            // Only increase edit count when its updated on another day
            Date createdDate = originalDO.getCreatedDate();
            Date lastUpdateDate = originalDO.getLastModifiedDate();
            // An edit is skipped only when the previous modification fell in the current period
            // and differs from the created date, meaning it was a real edit. A package never
            // edited before is counted even within its creation period.
            if (StatisticsDateUtil.isSameStatisticPeriod(new Date(), originalDO.getLastModifiedDate()) && 
                    !createdDate.equals(lastUpdateDate)) {
                if (smLogger.isDebugEnabled()) {
                    smLogger.debug("The file release package should have previously been added to the 'Edited' queue");
                }
            }
            else {
                requestList.add(new FrsStatisticRequest(projectPathString, updateDate,
                        "edited", 1));
            }
        }

        return requestList;
    }
    
    /**
     * Processes a statistic collection request and creates any necessary statistics.
     * This method will not adjust any count type. 
     * 
     * @param frsStatisticRequest
     *            The object which contains information necessary for adjusting statistics
     */
    public Collection processRequestNoAdjustment(FrsStatisticRequest frsStatisticRequest) {
        Collection stats = null;
        // This lookup never returns an empty collection, because it creates missing rows and
        // repeats the lookup until rows are found.
        stats = getFrsStatisticsFromDate(frsStatisticRequest.getContext(), frsStatisticRequest.getStatDate());

        if (stats.isEmpty()) {
            // Create new statistic files if ones do not exist
            stats.addAll(createFrsStatisticsToDate(frsStatisticRequest.getContext(), frsStatisticRequest.getStatDate()));
        }
        
        return stats;
    }
    
    /**
     * Used to process a single statistic collection request.  This will create
     * any missed statistics files and apply the collection request on all
     * necessary statistic files. 
     * 
     * @param frsStatisticRequest
     *            The object which contains information necessary for adjusting statistics
     */
    public void processRequest(FrsStatisticRequest frsStatisticRequest) {
        // The adjustment is applied to every returned row, not only to the row for the request's
        // date.
        Collection stats = processRequestNoAdjustment(frsStatisticRequest);
        
        Iterator iterator = stats.iterator();
        while (iterator.hasNext()) {
            FrsStatistic frsStatistic = (FrsStatistic) iterator.next();
            adjustProperty(frsStatistic, frsStatisticRequest);
        }
    }
    
    /**
     * Processes a statistics event by applying a download collection request to
     * the appropriate statistics file.
     * 
     * @param event the statistics event
     */
    public void processEvent(StatisticsEvent event) {
        // The download is dated when the event is processed, not when it was raised.
        processRequest(new FrsStatisticRequest(event.getContext(), new Date(),
                "downloaded", 1));
    }

    public FrsStatisticList listFrsStatistics(ProjectKey projectKey, Filter filters) {
        ProjectDO projectData;
        try {
            // An empty session key array is passed. A missing project is rethrown as an unchecked
            // SfSystemException.
            projectData = coreService.getProjectData(projectKey, new UserSessionKey[0]);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        // The filters are ANDed: the project context, a stat date after the floor of the project's
        // creation date, then the caller's filters. A null filters argument adds nothing.
        FilterAndCombiner filterCombiner = new FilterAndCombiner();
        // Build the path context we are looking for
        filterCombiner.add(StringFilter.newEqualsFilter(FrsStatisticListFilter.CONTEXT, projectData.getPath()
                .getProjectPathString()));
        // Now filter by date back to beginning of project's existence
        filterCombiner.add(DateFilter.newAfterFilter(FrsStatisticListFilter.STAT_DATE, StatisticsDateUtil
                .getFloorOfDate(projectData.getCreatedDate())));
        if (filters != null) {
            filterCombiner.add(filters);
        }

        // Send collected selection to query
        return FrsStatisticListQuery.execute(filterCombiner);
    }

    public void countFrsDownload(ProjectPath projectPath) {
        // This only raises an event and changes no count.
        StatisticsEvent.throwStatisticsEvent(FrsFileType.getType(), projectPath.getProjectPathString());
    }

    private FrsStatistic createFrsStatistic(String context, Date statDate) {
        FrsStatistic frsStatistic = null;
        Integer zero = 0;
        try {
            // All three counts start at zero.
            frsStatistic = frsStatisticRepository.create(context, statDate, zero, zero, zero);
        }
        catch (ObjectAlreadyExistsException e) {
            // Statistic already exists so fetch and return it instead
            try {
                // On a collision the existing row is returned, so every requested date yields a
                // row. If that row cannot be found, the original creation exception is wrapped.
                frsStatistic = frsStatisticRepository.findByContextAndDate(context, statDate);
            }
            catch (NoSuchObjectException e1) {
                // This shouldn't happen
                throw new SfSystemException(e);
            }
        }

        return frsStatistic;
    }

    private Collection createFrsStatisticsToDate(String context, Date statDate) {
        // A null maximum means the context has no rows yet, so only the requested date's row is
        // made.
        Date maxStatDate = getMaxStatDate(context);
        List stats = new ArrayList();

        if (maxStatDate == null) {
            // If there are no files to date, create file for the requested date
            stats.add(createFrsStatistic(context, statDate));
        }
        else if (maxStatDate.before(statDate)) { // Add statistics files up to the statDate
            // The backfill runs from the period after the newest row up to and including statDate.
            // For example, a newest row at P1 and a statDate of P4 create P2, P3 and P4. If the
            // newest row is at or after statDate, nothing is created.
            Date date = StatisticsDateUtil.getNextDate(maxStatDate);
            while (date.before(statDate) || date.equals(statDate)) {
                stats.add(createFrsStatistic(context, date));
                date = StatisticsDateUtil.getNextDate(date);
            }
        }
        
        return stats;
    }

    private Collection getFrsStatisticsFromDate(String context, Date fromDate) {
        // After creating rows, the stored rows are read again. The recursion stops as soon as the
        // repository finds any row.
        Collection stats = frsStatisticRepository.findByContextAndMinDate(context, fromDate);

        if (stats.isEmpty()) {
            // Create new statistic files if ones do not exist
            createFrsStatisticsToDate(context, fromDate);
            return getFrsStatisticsFromDate(context, fromDate);
        }

        return stats;
    }

    /**
     * Adjust the property in the model based on the request 
     * @param frsStatistic model object
     * @param request object for applying the adjustment
     */
    private void adjustProperty(FrsStatistic frsStatistic, FrsStatisticRequest request) {
        // Action 3 leaves the counts unchanged
        if (request.getAction() == 3) {
            return;
        }
        
        // The property name selects the accessors, so "downloaded" maps to getDownloaded and
        // setDownloaded. The getter must return Integer and the setter must take int. Any
        // reflection failure becomes an SfSystemException.
        Class frsStatisticClass = FrsStatistic.class;
        String property = upperCaseFirst(request.getProperty());

        try {
            Method getter = frsStatisticClass.getMethod("get" + property, (Class[]) null);
            Method setter = frsStatisticClass.getMethod("set" + property, Integer.TYPE);

            // For example, a count of 5 becomes 4 with action 2, and 6 with action 1, which every
            // request built here uses.
            int count = ((Integer) getter.invoke(frsStatistic, (Object[]) null)).intValue();
            // Action 2 decrements, any other action increments
            count = count + (request.getAction() == 2 ? -1 : 1);
            setter.invoke(frsStatistic, new Object[] { count });
        }
        catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            throw new SfSystemException(e);
        }
    }

    private static String upperCaseFirst(String val) {
        // Only the first character is upper-cased, so "edited" gives "Edited". An empty string
        // throws StringIndexOutOfBoundsException.
        return val.substring(0, 1).toUpperCase() + val.substring(1);
    }

    /**
     * Query the repository for the most recent date for which there is a FrsStatistic entry
     * @param context
     * @return most recently stored date
     */
    private Date getMaxStatDate(String context) {
        Date maxStatDate = null;

        FrsStatisticFields fields = new FrsStatisticFields();
        // Selects MAX(statDate) over the rows whose context equals the argument.
        Query query = new Query();
        // Add statDate field
        FieldElement statDateElem = query.addMember(fields.statDate(), "statDate");
        // Add context field
        FieldElement contextElem = query.addMember(fields.context(), "context");
        // Add max statDate field
        FieldElement maxStatDateElem = query.addOperator(Aggregators.MAX, statDateElem, "maxStatDate");

        // Filter by the context
        query.addWhere(new EqualityClause(contextElem, EqualityClause.EQUALS, context));
        // Add the max date value to the selector list
        query.addSelect(maxStatDateElem);

        // Now make the query
        DataList dataList = query.execute();
        DataListIterator iter = dataList.getListIterator();
        // Only the first result row is read, since the aggregate yields at most one.
        if (iter.next()) {
            maxStatDate = iter.getDate(0);
        }

        return maxStatDate;
    }
}
