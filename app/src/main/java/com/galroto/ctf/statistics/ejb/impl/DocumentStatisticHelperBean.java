package com.galroto.ctf.statistics.ejb.impl;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.statistic.model.DocumentStatistic;
import com.galroto.ctf.statistics.DocumentStatisticListQuery;
import com.galroto.ctf.statistics.DocumentStatisticRequest;
import com.galroto.ctf.statistics.repository.DocumentStatisticRepository;
import com.galroto.ctf.statistics.util.StatisticsDateUtil;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.statistics.DocumentStatisticFields;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.event.StatisticsEvent;
import com.jalvinex.sf.server.services.statistics.DocumentStatisticList;
import com.jalvinex.sf.server.services.statistics.DocumentStatisticListFilter;
import com.jalvinex.sf.server.types.DocumentType;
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
 * Keeps per-context document statistic rows, one per statistic period, with counts such as
 * created, edited and downloaded. Any missing period rows are created before a count is changed.
 * Dependent scope gives each injection point its own instance, and no state is held beyond the
 * injected collaborators.
 */
@Dependent
public class DocumentStatisticHelperBean {
    @Inject
    private Logger smLogger;
    
    @Inject
    private DocumentStatisticRepository documentStatisticRepository;
    
    @EJB
    CoreService coreService;

    /**
     * Creates the appropriate statistics collection requests for a document event.
     * 
     * @param eventOperation
     *            The operation performed against the document (create, update, delete)
     * @param originalDO
     *            The document before the changes have been applied
     * @param updatedDO
     *            The document after the changes have been applied
     * 
     * @return A list of statistic collection requests
     */
    public List generateDocumentStatisticRequests(String eventOperation, DocumentDO originalDO, DocumentDO updatedDO) {
        // Operations other than create and update, such as delete, give an empty list. originalDO
        // is read only in the update branch.
        List requestList = new ArrayList();

        // The request's context is the project path string. Its date is the updated document's
        // last-modified time, not the time this runs.
        String projectPathString = updatedDO.getPath().getProjectPathString();
        Date updateDate = updatedDO.getLastModifiedDate();

        if ("create".equals(eventOperation)) {
            requestList.add(new DocumentStatisticRequest(projectPathString, updateDate,
                    "created", 1));
        }
        else if ("update".equals(eventOperation)) {
            // Only increase edit count when its updated on another day 
            Date createdDate = originalDO.getCreatedDate();
            Date lastUpdateDate = originalDO.getLastModifiedDate();
            // An edit is skipped only when the previous modification fell in the current period
            // and was a real edit, meaning it differs from the created date. A document never
            // edited before (created equals last modified) is counted even within its creation
            // period.
            if (StatisticsDateUtil.isSameStatisticPeriod(new Date(), originalDO.getLastModifiedDate()) && 
                    !createdDate.equals(lastUpdateDate)) {
                if (smLogger.isDebugEnabled()) {
                    smLogger.debug("The document should have previously been added to the 'Edited' queue");
                }
            }
            else {
                requestList.add(new DocumentStatisticRequest(projectPathString, updateDate,
                        "edited", 1));
            }
        }

        return requestList;
    }

    /**
     * Processes a statistic collection request and creates any necessary statistics.
     * This method will not adjust any count type. 
     * 
     * @param documentStatisticRequest
     *            The object which contains information necessary for adjusting statistics
     */
    public Collection processRequestNoAdjustment(DocumentStatisticRequest documentStatisticRequest) {
        Collection stats = null;
        // This lookup never returns an empty collection, because it creates missing rows and
        // repeats the lookup until rows are found.
        stats = getDocumentStatisticsFromDate(documentStatisticRequest.getContext(),
                documentStatisticRequest.getStatDate());

        if (stats.isEmpty()) {
            // Create new statistic files if ones do not exist
            stats.addAll(createDocumentStatisticsToDate(documentStatisticRequest.getContext(),
                    documentStatisticRequest.getStatDate()));
        }
        
        return stats;
    }
    
    /**
     * Used to process a single statistic collection request.  This will create
     * any missed statistics files and apply the collection request on all
     * necessary statistic files. 
     * 
     * @param documentStatisticRequest
     *            The object which contains information necessary for adjusting statistics
     */
    public void processRequest(DocumentStatisticRequest documentStatisticRequest) {
        // The adjustment is applied to every returned row, not only to the row for the request's
        // date.
        Collection stats = processRequestNoAdjustment(documentStatisticRequest);
        
        Iterator iterator = stats.iterator();
        while (iterator.hasNext()) {
            DocumentStatistic documentStatistic = (DocumentStatistic) iterator.next();
            adjustProperty(documentStatistic, documentStatisticRequest);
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
        processRequest(new DocumentStatisticRequest(event.getContext(), new Date(),
                "downloaded", 1));
    }

    public DocumentStatisticList listDocumentStatistics(ProjectKey projectKey, Filter filters) {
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
        filterCombiner.add(StringFilter.newEqualsFilter(DocumentStatisticListFilter.CONTEXT, projectData.getPath()
                .getProjectPathString()));
        // Now filter by date back to beginning of project's existence
        filterCombiner.add(DateFilter.newAfterFilter(DocumentStatisticListFilter.STAT_DATE, StatisticsDateUtil
                .getFloorOfDate(projectData.getCreatedDate())));
        if (filters != null) {
            filterCombiner.add(filters);
        }

        // Send collected selection to query
        return DocumentStatisticListQuery.execute(filterCombiner);
    }

    public void countDocumentDownload(ProjectPath projectPath) {
        // This only raises an event and changes no count.
        StatisticsEvent.throwStatisticsEvent(DocumentType.getType(), projectPath.getProjectPathString());
    }

    private DocumentStatistic createDocumentStatistic(String context, Date statDate) {
        DocumentStatistic documentStatistic = null;
        Integer zero = 0;
        try {
            // All three counts start at zero.
            documentStatistic = documentStatisticRepository.create(context, statDate, zero, zero, zero);
        }
        catch (ObjectAlreadyExistsException e) {
            // Statistic already exists, so none is returned
            documentStatistic = null;
        }

        return documentStatistic;
    }

    private Collection createDocumentStatisticsToDate(String context, Date statDate) {
        // A null maximum means the context has no rows yet. In that case only the requested date's
        // row is made and nothing is backfilled.
        Date maxStatDate = getMaxStatDate(context);
        List stats = new ArrayList();

        if (maxStatDate == null) {
            // If there are no files to date, create file for the requested date
            stats.add(createDocumentStatistic(context, statDate));
        }
        else if (maxStatDate.before(statDate)) { // Add statistics files up to the statDate
            // The backfill runs from the period after the newest row up to and including statDate,
            // so no period is left without a row. For example, a newest row at P1 and a statDate
            // of P4 create P2, P3 and P4. If the newest row is at or after statDate, nothing is
            // created.
            Date date = StatisticsDateUtil.getNextDate(maxStatDate);
            while (date.before(statDate) || date.equals(statDate)) {
                stats.add(createDocumentStatistic(context, date));
                date = StatisticsDateUtil.getNextDate(date);
            }
        }
        return stats;
    }

    private Collection getDocumentStatisticsFromDate(String context, Date fromDate) {
        // After creating rows, the stored rows are read again rather than the built ones returned.
        // The recursion stops as soon as the repository finds any row.
        Collection stats = documentStatisticRepository.findByContextAndMinDate(context, fromDate);

        if (stats.isEmpty()) {
            // Create new statistic files if ones do not exist
            createDocumentStatisticsToDate(context, fromDate);
            return getDocumentStatisticsFromDate(context, fromDate);
        }

        return stats;
    }

    /**
     * Adjust the property in the model based on the request 
     * @param documentStatistic model object
     * @param request object for applying the adjustment
     */
    private void adjustProperty(DocumentStatistic documentStatistic, DocumentStatisticRequest request) {
        // Action 3 leaves the counts unchanged
        if (request.getAction() == 3) {
            return;
        }
        
        // The property name selects the accessors, so "downloaded" maps to getDownloaded and
        // setDownloaded. The getter must return Integer and the setter must take int. Any
        // reflection failure becomes an SfSystemException.
        Class documentStatisticClass = DocumentStatistic.class;
        String property = upperCaseFirst(request.getProperty());

        try {
            Method getter = documentStatisticClass.getMethod("get" + property, (Class[]) null);
            Method setter = documentStatisticClass.getMethod("set" + property, Integer.TYPE);

            // For example, a count of 5 becomes 4 with action 2, and 6 with action 1, which every
            // request built in this class uses.
            int count = ((Integer) getter.invoke(documentStatistic, (Object[]) null)).intValue();
            // Action 2 decrements, any other action increments
            count = count + (request.getAction() == 2 ? -1 : 1);
            setter.invoke(documentStatistic, new Object[] { count });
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
     * Query the repository for the most recent date for which there is a DocumentStatistic entry
     * @param context
     * @return most recently stored date
     */
    private Date getMaxStatDate(String context) {
        Date maxStatDate = null;

        DocumentStatisticFields fields = new DocumentStatisticFields();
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
