package com.galroto.ctf.statistics.ejb.impl;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.statistic.model.ArtifactStatistic;
import com.galroto.ctf.statistics.ArtifactStatisticListQuery;
import com.galroto.ctf.statistics.ArtifactStatisticRequest;
import com.galroto.ctf.statistics.ejb.ArtifactStatisticHelper;
import com.galroto.ctf.statistics.repository.ArtifactStatisticRepository;
import com.galroto.ctf.statistics.util.StatisticsDateUtil;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.tracker.ArtifactFields;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.statistics.ArtifactStatisticList;
import com.jalvinex.sf.server.services.statistics.ArtifactStatisticListFilter;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.ejb.AccessTimeout;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.Singleton;
import javax.inject.Inject;

import org.hibernate.exception.ConstraintViolationException;

/**
 * One shared instance with container-managed locking. Methods default to a shared READ lock,
 * methods marked WRITE run one at a time, and a caller waits up to 600 seconds for the lock before
 * the call fails. Calls from one method of this bean to another run inside the lock of the outer
 * business call.
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
@Lock(LockType.READ)
@AccessTimeout(unit=TimeUnit.SECONDS, value=600L)
public class ArtifactStatisticHelperBean implements ArtifactStatisticHelper {

    @EJB
    private TrackerService trackerService;

    @EJB
    private CoreService coreService;

    @Inject
    private Logger smLogger;

    /**
     * Maps an artifact status class to the statistic property it counts. Any other non-null class
     * is logged as invalid and produces no request.
     */
    private static final Map smStatusClassPropertyMap = new ConcurrentHashMap();

    static {
        smStatusClassPropertyMap.put("Open", "open");
        smStatusClassPropertyMap.put("Close", "closed");
    }

    @Inject
    private ArtifactStatisticRepository artifactStatisticRepository;


    /**
     * Keys are the context plus statDate.toString(), and values are the creation time in
     * milliseconds. While a key is present, createArtifactStatistic does not create that day
     * again; keys are purged in createArtifactStatisticsToDate.
     */
    private Map<String, Long> artifactStatCreated = new ConcurrentHashMap<String,Long>();

    /**
     * Process an artifact create/update/delete/move an return a list of
     * ArtifactStatisticRequest
     *
     * @param   eventOperation String create, update, delete, move
     * @param   originalDO the artifact before the change
     * @param   updatedDO the artifact after the change
     * @return  List of ArtifactStatisticRequest
     * @see com.galroto.ctf.statistics.ejb.ArtifactStatisticHelper#generateArtifactStatisticRequests(String, ArtifactDO, ArtifactDO)
     */
    @Override
    public List generateArtifactStatisticRequests(String eventOperation,
            final ArtifactDO originalDO, final ArtifactDO updatedDO) {

        // create an empty list of ArtifactStatisticRequests
        List requestList = new ArrayList();

        // get some common artributes
        String projectPathString = updatedDO.getPath().getProjectPathString();
        // Every request for this event uses the updated artifact's last-modified date as its
        // statistic date, including deletions and moves.
        Date updateDate = updatedDO.getLastModifiedDate();
        
        // Request actions are 1 to add the count, 2 to subtract it and 3 for no change; the last
        // argument is the count. A create adds 1 to created and, through a null old class, 1 to
        // the new status class. A delete only subtracts 1 from the old class.
        if ("create".equals(eventOperation)) {
            // handle artifact creation (action 1 = increment)
            requestList.add(new ArtifactStatisticRequest(projectPathString,updateDate,
                    "created", 1,1));
            requestList.addAll(this.processArtifactStatusClass(projectPathString,updateDate,null,
                    updatedDO.getStatusClass(),1));

        } else if ("update".equals(eventOperation)) {

            // An update needs originalDO, and its created date must not be null because equals is
            // called on it.
            Date createdDate = originalDO.getCreatedDate();
            Date lastUpdateDate = originalDO.getLastModifiedDate();

            if (!StatisticsDateUtil.isSameStatisticPeriod(new Date(),originalDO.getLastModifiedDate()) || createdDate.equals(lastUpdateDate)){
                // count the artifact as edited only if it was last modified in a
                // previous statistic period or has not been updated since creation;
                // to be added to the edited count, the request must increment the
                // edited property
                requestList.add(new ArtifactStatisticRequest(projectPathString,updateDate,
                        "edited", 1,1));
            }else{
                if (smLogger.isDebugEnabled()) {
                    smLogger.debug("The artifact should have previously been added to the 'Edited' queue");
                }
            }

            // handle status class changes
            requestList.addAll(this.processArtifactStatusClass(projectPathString,updateDate,
                    originalDO.getStatusClass(), updatedDO.getStatusClass(),1));

        } else if ("delete".equals(eventOperation)) {
            // handle artifact deletion
            requestList.addAll(this.processArtifactStatusClass(
                    projectPathString,updateDate,updatedDO.getStatusClass(),null,1));

        } else if ("move".equals(eventOperation)) {
            // handle the status class problems a lot like edit
            requestList.addAll(this.processArtifactMove(
                    updateDate, // stat date
                    originalDO.getStatusClass(), // old status
                    updatedDO.getStatusClass(),  // new status
                    originalDO.getPath().getProjectPathString(),  // old project
                    updatedDO.getPath().getProjectPathString())); // new project id
        }

        return requestList;
    }

    /**
     * Process a status field change an return a list of
     * ArtifactStatisticRequest
     *
     * @param   originalDO FieldDO
     * @param   updatedDO FieldDO
     * @return  List of ArtifactStatisticRequest
     */
    @Override
    public List generateArtifactStatisticRequests(FieldDO originalDO, FieldDO updatedDO) {

        // create an empty list of ArtifactStatisticRequests
        List requestList = new ArrayList();

        // only process status fields
        if((originalDO.getName() != null) && (!originalDO.getName().equals("status")))
        {
            // A null field name does not return here, so such a field is handled as the status
            // field.
            return requestList;
        }

        // compare the original values with the updated ones
        FieldValueDO[] originalValues = originalDO.getFieldValues();
        FieldValueDO[] updatedValues = updatedDO.getFieldValues();

        // Values are paired by id across the two arrays; a value present on only one side produces
        // no request.
        for(FieldValueDO originalValue:originalValues)
        {
            for(FieldValueDO updatedValue:updatedValues)
            {
                if(originalValue.getId().equals(updatedValue.getId()))
                {
                    // only process if the meta-status has changed
                    if((originalValue.getValueClass() == null) ||
                            (originalValue.getValueClass().equals(updatedValue.getValueClass())))
                    {
                        // Skips a value whose class was null before or is unchanged, so a change
                        // from null to a class is not counted.
                        continue;
                    }

                    if(smLogger.isDebugEnabled())
                    {
                        smLogger.debug("Found field meta-status change for " + originalValue.getValue());
                    }

                    // The field's folder must be a tracker, otherwise this cast fails.
                    TrackerKey trackerKey = (TrackerKey)updatedDO.getFolderId();

                    TrackerDO trackerDO = null;
                    try
                    {
                        // The tracker is looked up again for each changed value; a missing tracker
                        // is rethrown unchecked.
                        trackerDO = trackerService.getTrackerData(trackerKey, false, new UserSessionKey[0]);
                    }
                    catch (NoSuchObjectException e)
                    {
                        throw new SfSystemException(e);
                    }

                    // get some common attributes
                    String projectPathString = trackerDO.getPath().getProjectPathString();
                    // As for artifact events, the statistic date is the updated field's last-modified
                    // date, the day of the change.
                    Date updateDate = updatedDO.getLastModifiedDate();

                    // step 1 - get the number of artifacts with that status
                    int numAffectedArtifacts= this.getNumArtifactsWithStatus(updatedValue.getId());
                    if(smLogger.isDebugEnabled())
                    {
                        smLogger.debug("Found " + numAffectedArtifacts + " affected artifacts.");
                    }

                    // handle status class changes
                    requestList.addAll(this.processArtifactStatusClass(projectPathString,updateDate,
                            originalValue.getValueClass(), updatedValue.getValueClass(),numAffectedArtifacts));
                }
            }
        }

        return requestList;
    }

    /**
     * Counts artifacts that are not deleted and whose status is the given field value. All of them
     * change status class together, so the resulting requests carry this count instead of 1.
     */
    private int getNumArtifactsWithStatus(ObjectKey statusValueKey)
    {
        Query query = new Query();
        ArtifactFields artifact = new ArtifactFields();

        FieldElement artifactId = query.addMember(artifact.id(), "id");
        FieldElement idCount =  query.addOperator(Aggregators.COUNT, artifactId, "artifact_count");
        query.addSelect(idCount);

        query.addMember(artifact.extensionItem().deleted(), "deleted");
        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        query.addMember(artifact.status().id(), "status");
        query.addWhere(new EqualityClause(query.getFieldElement("status"), EqualityClause.EQUALS, statusValueKey.getGuid()));

        DataList result = query.execute();
        // The count has no grouping, so it is read from the first row.
        Integer count = (Integer) result.getColumnList("artifact_count").get(0);
        return count;
    }

    /**
     * Returns the least amount of ArtifactStatisticRequests needed to reflect
     * the change in affected properties.
     *
     * @param context the statistics context (project path)
     * @param statDate the statistics date
     * @param oldStatusClass the origial status class
     * @param newStatusClass the new status class
     * @param count the number of affected artifacts
     * @return never null
     */
    private List processArtifactStatusClass(String context, Date statDate, String oldStatusClass, String newStatusClass, int count){

        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Now processing status class stats: " +
                    "Old->" + oldStatusClass + ", New->" + newStatusClass);
        }

        List requestList = new ArrayList();

        // ignore situations when the supplied status classes are equal
        if (((oldStatusClass != null) && (oldStatusClass.equals(newStatusClass))) ||
                (oldStatusClass == null) && (newStatusClass == null)) {

            if (smLogger.isDebugEnabled()) {
                smLogger.debug("Ignoring equal status classes");
            }

            return requestList;
        }

        // A null or unmapped class on one side yields no request for that side; an unmapped class
        // is also logged.
        boolean validOldStatus = true;
        boolean validNewStatus = true;

        if (oldStatusClass == null) {
            validOldStatus = false;
        } else if (smStatusClassPropertyMap.get(oldStatusClass) == null) {
            smLogger.warn("An invalid status class was passed in the old artifact data object (Status: " + oldStatusClass + ")");
            validOldStatus = false;
        }

        if (newStatusClass == null) {
            validNewStatus = false;
        } else if (smStatusClassPropertyMap.get(newStatusClass) == null) {
            smLogger.warn("An invalid status class was passed in the new artifact data object (Status: " + newStatusClass + ")");
            validNewStatus = false;
        }

        // Example: Open to Close with count 5 gives open minus 5 and closed plus 5, while null to
        // Open with count 1 gives only open plus 1.
        if (validOldStatus) {
            requestList.add(new ArtifactStatisticRequest(
                    context,
                    statDate,
                    (String) smStatusClassPropertyMap.get(oldStatusClass),
                    2,count)); // decrement
        }

        if (validNewStatus) {
            requestList.add(new ArtifactStatisticRequest(
                    context,
                    statDate,
                    (String) smStatusClassPropertyMap.get(newStatusClass),
                    1,count)); // increment
        }

        return requestList;
    }

    /**
     * Returns the least amount of ArtifactStatisticRequests needed to reflect
     * the change in affected properties when artifacts are moved between different
     * projects.
     *
     * @param statDate the statistics date
     * @param oldStatusClass the origial status class
     * @param newStatusClass the new status class
     * @param oldProjectId the original statistics context (project path)
     * @param newProjectId the new statistics context (project path)
     * @return never null
     */
    private List processArtifactMove(Date statDate,
            String oldStatusClass, String newStatusClass,
            String oldProjectId, String newProjectId)
    {

        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Now processing status class stats after artifact moved to a new tracker");
        }

        List requestList = new ArrayList();

        // ignore situations when the supplied status classes are equal and we are moving
        // artifacts between the same projects
        //
        // When moving between projects, we need to decrement the statistic for the old and
        // increment it for the new project, even if the meta status hasn't changed
        if ((((oldStatusClass != null) && (oldStatusClass.equals(newStatusClass))) || (oldStatusClass == null) && (newStatusClass == null))
                && oldProjectId.equals(newProjectId))
        {
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("Ignoring equal status classes in same project");
            }

            return requestList;
        }

        boolean validOldStatus = true;
        boolean validNewStatus = true;

        if (oldStatusClass == null) {
            validOldStatus = false;
        } else if (smStatusClassPropertyMap.get(oldStatusClass) == null) {
            smLogger.warn("An invalid status class was passed in the old artifact data object (Status: " + oldStatusClass + ")");
            validOldStatus = false;
        }

        if (newStatusClass == null) {
            validNewStatus = false;
        } else if (smStatusClassPropertyMap.get(newStatusClass) == null) {
            smLogger.warn("An invalid status class was passed in the new artifact data object (Status: " + newStatusClass + ")");
            validNewStatus = false;
        }

        // Example: Open in project A moved to Close in project B gives open minus 1 for A and
        // closed plus 1 for B. Each move counts exactly one artifact.
        if (validOldStatus) {
            requestList.add(new ArtifactStatisticRequest(
                    oldProjectId, // this project id is different than that of the new one
                    statDate,
                    (String) smStatusClassPropertyMap.get(oldStatusClass),
                    2, 1)); // decrement
        }

        if (validNewStatus) {
            requestList.add(new ArtifactStatisticRequest(
                    newProjectId, // this project id is different than that of the old one
                    statDate,
                    (String) smStatusClassPropertyMap.get(newStatusClass),
                    1, 1)); // increment
        }

        return requestList;
    }

    /**
     * Processes an ArtifactStatisticRequest, and returns the affected
     * ArtifactStatistics without adjusting them.
     */
    @Override
    @Lock(LockType.WRITE)
    @AccessTimeout(unit=TimeUnit.SECONDS, value=600L)
    public Collection processRequestNoAdjustment(ArtifactStatisticRequest artifactStatisticRequest) {

        // Returns every stored statistic for the context dated from the request's date on, so
        // processRequest adjusts each of those days and not only the request's own day.
        Collection stats = getArtifactStatisticsFromDate(artifactStatisticRequest.getContext(),
                artifactStatisticRequest.getStatDate());

            if (stats.isEmpty()){
                stats.addAll(createArtifactStatisticsToDate(artifactStatisticRequest.getContext(),
                        artifactStatisticRequest.getStatDate()));
            }
        return stats;
    }

    @Override
    @Lock(LockType.WRITE)
    @AccessTimeout(unit=TimeUnit.SECONDS, value=600L)
    public void processRequest(ArtifactStatisticRequest artifactStatisticRequest) {
        // Runs inside this method's WRITE lock, so finding, creating and adjusting the rows for
        // one request cannot interleave with another WRITE call.
        Collection stats = processRequestNoAdjustment(artifactStatisticRequest);
        Iterator iterator = stats.iterator();
        // Every returned row gets the same change: a closed plus 1 request dated the 3rd, with
        // rows for the 3rd to the 5th, adds 1 to closed on all three.
        while (iterator.hasNext()){
            ArtifactStatistic artifactStatistic = (ArtifactStatistic) iterator.next();
            adjustProperty(artifactStatistic, artifactStatisticRequest);
        }

    }

    /**
     * Returns a filtered ArtifactStatisticList for a given project key and filter. The result will only contain statistic
     * values starting from the project creation date.
     *
     * @param projectKey the project ID
     * @param filters the filter to use. Can be <code>null</code>
     * @return never null. Will contain no data if no matching statistics were stored.
     */
    @Override
    public ArtifactStatisticList listArtifactStatistics(ProjectKey projectKey,
            Filter filters) {

        ProjectDO projectData;
        try {
            projectData = coreService.getProjectData(projectKey, new UserSessionKey[0]);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        FilterAndCombiner filterCombiner = new FilterAndCombiner();
        filterCombiner.add(StringFilter.newEqualsFilter(ArtifactStatisticListFilter.CONTEXT,
                projectData.getPath().getProjectPathString()));
        // Results are limited to the project's context and to dates after the floor of its
        // creation date; a caller's filter, when given, is ANDed with these.
        filterCombiner.add(DateFilter.newAfterFilter(ArtifactStatisticListFilter.STAT_DATE,
                StatisticsDateUtil.getFloorOfDate(projectData.getCreatedDate())));
        if (filters != null) {
            filterCombiner.add(filters);
        }

        return ArtifactStatisticListQuery.execute(filterCombiner);
    }

    /**
    * Creates the ArtifactStatistic for a given context and date, carrying over
    * the open count of the previous day. If it already exists, the stored one
    * is returned.
    *
    * @param context
    * @param statDate
    * @return
    */
    @Lock(LockType.WRITE)
    @AccessTimeout(unit=TimeUnit.SECONDS, value=600L)
    private ArtifactStatistic createArtifactStatistic(String context, Date statDate){
        ArtifactStatistic artifactStatistic = new ArtifactStatistic();
         // Only the open count carries over from the previous day's row. The other counts start at
         // zero, and with no previous row all of them do.
         ArtifactStatistic previousStatistic = getArtifactStatistic(context,
                 StatisticsDateUtil.getPreviousDate(statDate));
         Integer zero = 0;
         try {
             if (!artifactStatCreated.keySet().contains(context+statDate.toString())){
                 if (previousStatistic != null) {
                     artifactStatistic = artifactStatisticRepository.create(
                         context, statDate, zero, zero, previousStatistic.getOpened(), zero);
                 } else {
                     artifactStatistic = artifactStatisticRepository.create(
                         context, statDate, zero, zero, zero, zero);
                 }
             // The key is recorded only after a successful create, so a failed create does not
             // block a later attempt.
             artifactStatCreated.put(context+statDate.toString(), System.currentTimeMillis());
             }
         } catch (ObjectAlreadyExistsException e) {
             // The day row already exists, so the stored one is returned; if it then cannot be
             // found, the create failure is rethrown unchecked.
             try{
                 artifactStatistic = artifactStatisticRepository.findByContextAndDate(context, statDate);
             } catch (NoSuchObjectException e1) {
                 throw new SfSystemException(e);
             }
         }catch (ConstraintViolationException cve){
             // A constraint violation on create is handled the same way as an existing row.
             try {
             artifactStatistic = artifactStatisticRepository.findByContextAndDate(context, statDate);
         } catch (NoSuchObjectException e1) {
             throw new SfSystemException(cve);
         }
         }
         return artifactStatistic;
     }

    /**
     * Creates a collection containing ArtifactStatistics objects from the highest stored statistic date, up to a given date.
     * If this is the first statistic, only one day will be created.
     * @param context
     * @param statDate
     * @return
     */
    @Lock(LockType.WRITE)
    @AccessTimeout(unit=TimeUnit.SECONDS, value=600L)
    private Collection createArtifactStatisticsToDate(String context, Date statDate)
    {
        // With no stored rows only statDate itself is created, and no earlier days are filled in.
        // Otherwise each day after the latest stored one up to statDate inclusive is created, so
        // latest the 3rd and statDate the 6th creates the 4th, 5th and 6th. A latest date on or
        // after statDate creates nothing.
        Date maxStatDate = getMaxStatDate(context);
        List stats = new ArrayList();
        if(maxStatDate == null){//if no previous statistics exist
            stats.add(createArtifactStatistic(context, statDate));
        }else if(maxStatDate.before(statDate)){
            Date date = StatisticsDateUtil.getNextDate(maxStatDate);
            while (date.before(statDate) || date.equals(statDate)){
                stats.add(createArtifactStatistic(context, date));
                date = StatisticsDateUtil.getNextDate(date);
            }
        }
        //flush out keys that are more than 5 minutes old
        for (Map.Entry<String, Long> asc:artifactStatCreated.entrySet()){
            if ((System.currentTimeMillis() - asc.getValue())/1000 > 300){
                artifactStatCreated.remove(asc.getKey());
            }
        }
        return stats;
    }


    /**
     * Gets a specific ArtifactStatistic based on it's context and date keys
     *
     * @param context
     * @param statDate
     * @return
     */
    private ArtifactStatistic getArtifactStatistic(final String context, final Date statDate){
        // Returns null when the day has no stored row.
        try {
            return artifactStatisticRepository.findByContextAndDate(context, statDate);
        }catch (NoSuchObjectException e){
            return null;
        }
    }

    /**
     * Gets a collection of ArtifactStatistics objects from a given context and date
     * @param context
     * @param fromDate
     * @return
     */
      @Lock(LockType.WRITE)
      @AccessTimeout(unit=TimeUnit.SECONDS, value=600L)
      private Collection getArtifactStatisticsFromDate(String context, Date fromDate){
         Collection stats;
         try {
             stats = artifactStatisticRepository.findByContextAndMinDate(context, fromDate);
         }catch (NoSuchObjectException e){
           throw new SfSystemException(e);
        }
        // When nothing is stored from fromDate on, the missing rows are created and the query is
        // repeated after a one-second pause until it returns rows. An interrupt during the pause
        // is rethrown unchecked.
        if(stats.isEmpty()){// handle case when the statistics do not exist and need to be created
            createArtifactStatisticsToDate(context, fromDate);
            try { // pause before reading the statistics again
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                throw new SfSystemException(ie);
            }
            return getArtifactStatisticsFromDate(context, fromDate);
        }
      return stats;
    }

    /**
     * Adjust a property in the given ArtifactStatistic object according to the information
     * properties of the given ArtifactStatisticRequest.
     *
     * @param artifactStatistic   ArtifactStatistic to adjust
     * @param artifactStatisticRequest   ArtifactStatisticRequest containing property, action and optional count
     */
    private void adjustProperty(ArtifactStatistic artifactStatistic,
            ArtifactStatisticRequest artifactStatisticRequest) {

        // action 3 = no change
        if (artifactStatisticRequest.getAction() == 3){
            return;
        }

        // Action 2 negates the count, and any action other than 2 or 3 adds it; count 4 with
        // action 2 subtracts 4.
        int count = artifactStatisticRequest.getCount();
        // action 2 = decrement
        int modifier = (artifactStatisticRequest.getAction() == 2) ? -count : count;

        // A property other than created, closed, edited or open leaves the statistic unchanged.
        if ("created".equals(artifactStatisticRequest.getProperty())) {
            artifactStatistic.setCreated(artifactStatistic.getCreated() + modifier);
        } else if ("closed".equals(artifactStatisticRequest.getProperty())) {
            artifactStatistic.setClosed(artifactStatistic.getClosed() + modifier);
        } else if ("edited".equals(artifactStatisticRequest.getProperty())) {
            artifactStatistic.setEdited(artifactStatistic.getEdited() + modifier);
        } else if ("open".equals(artifactStatisticRequest.getProperty())) {
            artifactStatistic.setOpened(artifactStatistic.getOpened() + modifier);
        }
    }

    /**
     * Null when the context has no stored statistics; createArtifactStatisticsToDate relies on
     * that.
     */
    private Date getMaxStatDate(String context){
        return artifactStatisticRepository.findMaxStatDateByContext(context);
    }

}
