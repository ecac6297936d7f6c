package com.galroto.ctf.tracker.artifact.ejb.impl;

import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidTagException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.ejb.tag.TagHelper;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.tracker.artifact.model.Artifact;
import com.jalvinex.sf.common.InvalidProjectIdException;
import com.jalvinex.sf.server.apps.sfmain.auditing.AuditingEventFilter;
import com.jalvinex.sf.server.apps.sfmain.monitoring.MonitoringEventFilter;
import com.jalvinex.sf.server.apps.sfmain.monitoring.automonitoring.AutoMonitoringEventFilter;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactFieldRequiredException;
import com.jalvinex.sf.server.services.tracker.DependencyViolationException;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.services.tracker.TeamAssignmentRuleViolationException;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class ArtifactHelperBean extends AbstractArtifactHelperBean {

  @EJB
  private FieldService fieldService;

  @EJB
  private PlanningFolderService planningService;

  @EJB
  private AttachmentService attachmentService;
  
  @EJB
  private CoreService coreService;
  
  @Inject
  private TagHelper tagHelper;

  public void changePlanningFolderAndTeam(ArtifactKey artifactKey,
    PlanningFolderKey planningFolderKey, String teamId)
    throws VersionMismatchException,
    NoSuchObjectException,
    PlanningFolderRuleViolationException,
    FieldValueLengthException {

    // Save the caller's thread-local override values so the finally block can put them back,
    // leaving nested callers' settings intact.
    boolean autoMonitoringEventFilterOverride = (Boolean) AutoMonitoringEventFilter.OVERRIDE_SET_TO_FALSE.get();
    boolean recentAccessEventFilterOverride = (Boolean) AuditingEventFilter.RECENT_ACCESS_OVERRIDE_SET_TO_FALSE.get();
    
    try {
      
      Artifact artifact = (Artifact) artifactRepository.findById(artifactKey.getGuid());

      // Set only after the artifact lookup. From here to the end of the try, auto-monitoring and
      // recent-access updates are overridden for this save.
      AutoMonitoringEventFilter.OVERRIDE_SET_TO_FALSE.set(Boolean.TRUE);
      AuditingEventFilter.RECENT_ACCESS_OVERRIDE_SET_TO_FALSE.set(Boolean.TRUE);

      ArtifactDO originalDO = getArtifactData(artifact);
      // Nothing to do when the artifact has no planning folder before or after. Two non-null keys
      // still go through the full update, even when they are equal.
      if (planningFolderKey == null && originalDO.getPlanningFolderId() == null) {
        return;
      } else {
        // Edit a clone so originalDO stays the pre-edit snapshot for rule enforcement and the
        // update event.
        ArtifactDO updatedDO = (ArtifactDO) originalDO.clone();
        updatedDO.setPlanningFolderId(planningFolderKey);
        
        //Change Rank based on updated planning folder id
        changeRankOnUpdate(artifact, originalDO.getPlanningFolderId(), updatedDO.getPlanningFolderId(), updatedDO.getProjectId().getGuid());
        List<List<ArtifactDO>> pfEventList = planningService.enforcePlanningFolderRuleForArtifactEdit(originalDO, updatedDO, new UserSessionKey[0]);
        
        // Team change handling builds on the planning folder event lists. The merged result is
        // raised only after the save.
        List<List<ArtifactDO>> updatedEventsList = enforceTeamChangeForArtifactEdit(updatedDO, pfEventList, teamId);

        coreService.setItemData(updatedDO);
        // Re-read after saving so the event carries the stored state rather than the edited copy.
        updatedDO = getArtifactData(artifact);

        ItemEvent.notifyUpdate(originalDO, updatedDO);

        planningService.raiseArtifactUpdateEvents(updatedEventsList, new UserSessionKey[0]);

      }

    } catch (CloneNotSupportedException e) {
      // Cloning an ArtifactDO is not expected to fail, so it is wrapped as an unchecked system
      // exception.
      throw new SfSystemException(e);
    }

    finally {
      // Restore the saved values on every exit, including the early return and exceptions.
      AutoMonitoringEventFilter.OVERRIDE_SET_TO_FALSE.set(autoMonitoringEventFilterOverride);
      AuditingEventFilter.RECENT_ACCESS_OVERRIDE_SET_TO_FALSE.set(recentAccessEventFilterOverride);
    }

  }

  public void setArtifactData(ArtifactDO artifactDO, String comment,
      StoredFileDO[] attachmentFiles, boolean suppressMessaging,
      boolean suppressAutomonitoring, boolean suppressRecentAccessUpdate)
      throws VersionMismatchException, NoSuchObjectException,
      ArtifactFieldRequiredException, InvalidUsernameException,
      FieldValueLengthException, TransitionViolationException,
      InvalidFieldValueException, DependencyViolationException,
      PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException {

    // Planning folder rules are enforced by default.
    setArtifactData(artifactDO, comment, attachmentFiles, suppressMessaging, suppressAutomonitoring, suppressRecentAccessUpdate, false);
  }

  public void setArtifactData(ArtifactDO artifactDO, String comment,
      StoredFileDO[] attachmentFiles, boolean suppressMessaging,
      boolean suppressAutomonitoring, boolean suppressRecentAccessUpdate, boolean suppressPlanningFolderRuleCheck)
      throws VersionMismatchException, NoSuchObjectException,
      ArtifactFieldRequiredException, InvalidUsernameException,
      FieldValueLengthException, TransitionViolationException,
      InvalidFieldValueException, DependencyViolationException,
      PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException {
    
    // The update event is sent by default.
    setArtifactData(artifactDO, comment, attachmentFiles, suppressMessaging, suppressAutomonitoring, suppressRecentAccessUpdate, suppressPlanningFolderRuleCheck, false);
  }

  /**
   * Saves a full artifact edit and notifies listeners. Field-level changes go through rank,
   * planning folder, team and release handling. Otherwise only a changed title or description, a
   * comment or attachments cause a save. Each suppress flag affects only this call's
   * notifications.
   */
  public void setArtifactData(ArtifactDO artifactDO, String comment,
    StoredFileDO[] attachmentFiles, boolean suppressMessaging, boolean suppressAutomonitoring, boolean suppressRecentAccessUpdate, 
    boolean suppressPlanningFolderRuleCheck, boolean suppressEvent)
    throws VersionMismatchException, NoSuchObjectException,
    ArtifactFieldRequiredException, InvalidUsernameException,
    FieldValueLengthException, TransitionViolationException,
    InvalidFieldValueException, DependencyViolationException,
    PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException, InvalidTagException, PermissionDeniedException {
    
    // Capture the current thread-local flags so the finally block can restore them. The flags are
    // changed only inside the try.
    boolean bypassingMonitoring = MonitoringEventFilter.isBypassingMonitoring();
    boolean autoMonitoringCheckSpecialPropertiesOverride = (Boolean) AutoMonitoringEventFilter.CHECK_SPECIAL_PROPERTIES_OVERRIDE_SET_TO_FALSE.get();
    boolean recentAccessEventFilterOverride = (Boolean) AuditingEventFilter.RECENT_ACCESS_OVERRIDE_SET_TO_FALSE.get();

    // Light-weight DO's cannot be set in this manner.
    if (artifactDO.getLightWeight()) {
      // Thrown before any flag is changed or any data is written.
      throw new SfSystemException("can not use a lightweight artifact");
    }
    ArtifactKey artifactKey = artifactDO.key();
    Artifact artifact = (Artifact) artifactRepository.findById(artifactKey.getGuid());
    ArtifactDO originalDO = getArtifactData(artifact);

    // if we are autosumming effort values then trim and/or zero out fields
    validateAndSetEffortFieldsWhenAutosumming(artifactDO, originalDO);   
    
    //if we are autosumming story point values then zero out children fields
    validateAndSetPointsFieldsWhenAutoSumming(artifactDO, originalDO);
    
    
    TrackerKey trackerKey = (TrackerKey) artifactDO.getFolderId();
    
    // These stay null and false in this method and are passed unchanged to updateArtifactFields.
    Date closeDate = null;
    boolean updateCloseDate = false;




    // Fetched once and used both for transition hidden-field validation and for the field update.
    FieldDO[] fields = fieldService.getAllFields(trackerKey, true, new UserSessionKey[0]);

    // on a status change, apply the transition's hidden fields and set the status class
    if (!originalDO.getStatus().equals(artifactDO.getStatus())) {
        
      FieldDO statusField = fieldService.getFieldData(trackerKey, "status",
          new UserSessionKey[0]);
      
      FieldValueDO sourceStatusFieldValue = getTargetStatusField(originalDO.getStatus(), statusField);
      FieldValueDO targetStatusFieldValue = getTargetStatusField(artifactDO.getStatus(), statusField);
          
      List<String> transitionHiddenFieldIds = Arrays.asList(fieldService.listHiddenFieldIdsForTransition(statusField.key(), sourceStatusFieldValue.key(),
          targetStatusFieldValue.getId().getGuid(), new UserSessionKey[0]));

      if (transitionHiddenFieldIds != null && transitionHiddenFieldIds.size() > 0) {
        if (transitionHiddenFieldIds.contains("comment")) {          
          // A hidden comment is dropped. It then counts as no comment in the unchanged-fields
          // check and is not sent with the event.
          comment = null;
        }
        if (transitionHiddenFieldIds.contains("attachment")) {
          // A null array counts as no attachments in the unchanged-fields check.
          attachmentFiles = null;
        }
        validateTransitionHiddenField(artifactDO, originalDO, transitionHiddenFieldIds, fields, false);
      }

      Map statusValueToValueClassMap = getStatusValueToValueClassMap(statusField);
      // The class comes from the new status value and is null when that value is not in the map.
      artifactDO.setStatusClass((String) statusValueToValueClassMap
          .get(artifactDO.getStatus()));
    } else {
      // With the status unchanged, keep its class. For a Closed status, case-insensitive, a
      // missing close date is filled from the original so it is not cleared.
      artifactDO.setStatusClass(originalDO.getStatusClass());
      if (originalDO
          .getStatus().equalsIgnoreCase("Closed")
          && artifactDO.getCloseDate() == null) {
        artifactDO.setCloseDate(originalDO.getCloseDate());
      } 
    }    
    
    // Runs before the try, so tag mappings are updated even when the method returns early below
    // without saving.
    tagHelper.setTagArtifactMapping(originalDO.getTagIds(), artifactDO.getTagIds(), originalDO.getId().getGuid());

    ArrayList requiredFlexFields = new ArrayList();

    Object[] releaseValues = null;
    Object[] resolvedInReleaseValues = null;
    try {
      
      List<List<ArtifactDO>> pfEventList = null;
      if (haveFieldValuesChanged(originalDO, artifactDO)) {
        
        changeRankOnUpdate(artifact, originalDO.getPlanningFolderId(), artifactDO.getPlanningFolderId(), artifactDO.getProjectId().getGuid());
        
        // pfEventList stays null when the check is suppressed or no field changed, and is still
        // passed to raiseArtifactUpdateEvents.
        if (!suppressPlanningFolderRuleCheck) {
          pfEventList = planningService.enforcePlanningFolderRuleForArtifactEdit(originalDO, artifactDO, new UserSessionKey[0]);
        }
        
        getTeamAndValidate(trackerKey, artifactDO.getTeamId(), coreService);

        updateArtifactFields(fieldService, fields, originalDO, artifactDO, trackerKey, artifactKey, artifact, comment, attachmentFiles, closeDate, updateCloseDate, requiredFlexFields);

        // Both release value arrays stay null when no field changed.
        releaseValues = setReleaseField(artifactKey, "reportedInRelease",
            originalDO.getReleaseId(), originalDO.getReleasePath(), artifactDO.getReleaseId(),
            artifactDO.getReleasePath());
        resolvedInReleaseValues = setReleaseField(artifactKey, "resolvedInRelease",
            originalDO.getResolvedReleaseId(), originalDO.getResolvedReleasePath(), artifactDO.getResolvedReleaseId(),
            artifactDO.getResolvedReleasePath());
      } else {
        // Without field changes, the description, title, comment and
        // attachments still decide whether the artifact is updated.
        if (StringUtil.isEqual(originalDO.getDescription(), artifactDO.getDescription()) && StringUtil.isEqual(originalDO.getTitle(), artifactDO.getTitle()) &&
            StringUtil.isEmpty(comment) && (attachmentFiles == null || attachmentFiles.length == 0)) {
          // Nothing is saved and no event is sent, but tag mappings were already updated above.
          return;
        }
      }
      
      // set at mention user ids to be monitored
      if (!StringUtil.isEmpty(comment)) {
    	  addAtMentionUsersToMonitoringList(comment, artifactDO);
      }
      // artifactDO must have a non-null description here.
      if (!artifactDO.getDescription().equals(originalDO.getDescription())) {
    	  addAtMentionUsersToMonitoringList(artifactDO.getDescription(), artifactDO);
      }

      // Validated before setItemData, so invalid effort or point values stop the save.
      validateEffortsAndStoryPoints(artifactDO.getEstimatedEffort(), artifactDO.getRemainingEffort(), artifactDO.getActualEffort(), artifactDO.getPoints());

      coreService.setItemData(artifactDO);
      // The entity's description is set directly alongside the item data.
      artifact.setDescription(artifactDO.getDescription());      

      // Attachments are created after the item data is saved, and the result is sent with the
      // event.
      AttachmentDO[] attachments = attachmentService.createAttachments(artifactKey, attachmentFiles, new UserSessionKey[0]);        
        
      ArtifactDO updatedDO = getArtifactData(artifact);
      if (StringUtil.isEmpty(artifactDO.getAssignedTo())) {
        // An empty assignee is shown as "nobody" in the event data only; the saved item is not
        // changed here.
        updatedDO.setAssignedTo("nobody");
      } else {
        updatedDO.setAssignedTo(artifactDO.getAssignedTo());
      }

      updateReleaseFields(releaseValues, resolvedInReleaseValues, updatedDO);

      // The suppress flags are set after the save, so they affect only the notifications below.
      // The finally block restores them.
      if (suppressMessaging) {
        MonitoringEventFilter.setBypassingMonitoring(true);

      }    
      
      if (suppressAutomonitoring) {
        AutoMonitoringEventFilter.CHECK_SPECIAL_PROPERTIES_OVERRIDE_SET_TO_FALSE.set(true);
      }
      
      if (suppressRecentAccessUpdate) {
        AuditingEventFilter.RECENT_ACCESS_OVERRIDE_SET_TO_FALSE.set(true);
      }

      // Suppressing the item event does not stop the planning folder events raised below.
      if (!suppressEvent) {
        List<ArtifactDO> artifactList = new ArrayList<ArtifactDO>();
        artifactList.add(originalDO);
        artifactList.add(updatedDO);
        // Both snapshots get tag details so the event can compare tags.
        setTagDetails(artifactList);
        
        ItemEvent.notifyUpdate(originalDO, updatedDO, comment, attachments);
      }

      planningService.raiseArtifactUpdateEvents(pfEventList, new UserSessionKey[0]);      
      
      
    } catch (EJBException e) {
      if (e.getCause() instanceof InvalidPathException) {
        // The replacement exception is built from artifactDO's reported release path.
        throw new InvalidPathException(artifactDO.getReleasePath());
      }

      processOracleError(e);

      
    } catch (InvalidProjectIdException e) {
      // The original exception is kept as the cause.
      throw new NoSuchObjectException(e.getMessage(), e);
    } finally {
      MonitoringEventFilter.setBypassingMonitoring(bypassingMonitoring);
      AutoMonitoringEventFilter.CHECK_SPECIAL_PROPERTIES_OVERRIDE_SET_TO_FALSE.set(autoMonitoringCheckSpecialPropertiesOverride);
      AuditingEventFilter.RECENT_ACCESS_OVERRIDE_SET_TO_FALSE.set(recentAccessEventFilterOverride);
    }
  }

  /**
   * Rank rules by folder change: none to none does nothing. None to a folder gets a fresh rank via
   * setRankOnCreate. A folder to none resets the rank to 0. A folder to any folder keeps the
   * current rank.
   */
  public void changeRankOnUpdate(Artifact artifact, PlanningFolderKey originalPlanningFolderKey, PlanningFolderKey updatedPlanningFolderKey, String projectId) {
    if (originalPlanningFolderKey == null) {
      if (updatedPlanningFolderKey == null) {
        return;
      } else {
        setRankOnCreate(artifact, projectId);
      }
    } 
    else if (updatedPlanningFolderKey == null){
        artifact.setRank((long)0);    
    }
    else {
      return;
    }
  }
    
    
    
  /**
   * Monitoring messages are bypassed for every artifact in this status. An update event is still
   * raised for each one.
   */
  public void setCloseDateToArtifactsByStatus(FieldValueKey fieldValueKey, Date closeDate) throws VersionMismatchException, NoSuchObjectException, InvalidUsernameException, FieldValueLengthException {

    boolean bypassingMonitoring = MonitoringEventFilter.isBypassingMonitoring();
    try {

      MonitoringEventFilter.setBypassingMonitoring(true);


      Collection<Artifact> artifacts = artifactRepository.findArtifactForStatus(fieldValueKey.getGuid());
      for(Iterator<Artifact> it= artifacts.iterator(); it.hasNext();) {
        Artifact artifact = it.next();
        // Snapshot taken before the close date is set, so the event diff shows the new date.
        ArtifactDO originalDO = getArtifactData(artifact);
        artifact.setCloseDate(closeDate);
        ArtifactDO updatedDO = (ArtifactDO) originalDO.clone();
        coreService.setItemData(updatedDO);
        updatedDO = getArtifactData(artifact);
        ItemEvent.notifyUpdate(originalDO, updatedDO);

      }

    }      catch (CloneNotSupportedException e) {
      // should never occur
      throw new SfSystemException(e);
    }
    finally {
      MonitoringEventFilter.setBypassingMonitoring(bypassingMonitoring);
    }


  }

  /**
   * Returns one ArtifactDO per matching date, with only lastModifiedDate set. No matches give an
   * empty list. Any failure becomes NoSuchObjectException and the cause is dropped.
   */
  public List<ArtifactDO> getArtifactStatsForStatus(ProjectKey projectKey, String status, Date startDate, Date endDate) throws RBACPermissionDeniedException, NoSuchObjectException {

    List<ArtifactDO> artifactDOs = new ArrayList<ArtifactDO>();
    try {
      Collection<Date> artifacts = artifactRepository.findArtifactStatsForStatus(projectKey.getGuid(),status, startDate, endDate);
      for(Iterator<Date> it= artifacts.iterator(); it.hasNext();) {
        Date statDate = it.next();
        ArtifactDO artifactDO = new ArtifactDO();
        artifactDO.setLastModifiedDate(statDate);
        artifactDOs.add(artifactDO);
      }

      return artifactDOs;
    } catch(Exception e) {
      throw new NoSuchObjectException("Invalid Object Id");
    }

  }

  public void setArtifactCommentAndAttachments(ArtifactKey artifactKey, String comment,
      StoredFileDO[] attachmentFiles)
      throws NoSuchObjectException {

    // Returns without a lookup or an event when there is neither a comment nor a file.
    if (StringUtil.isEmpty(comment)
        && (attachmentFiles == null || attachmentFiles.length == 0)) {
      return;
    }

    // Attachments are created before the artifact is looked up.
    AttachmentDO[] attachments = attachmentService.createAttachments(artifactKey,
        attachmentFiles, new UserSessionKey[0]);

    Artifact artifact = (Artifact) artifactRepository.findById(artifactKey.getGuid());
    ArtifactDO origData = getArtifactData(artifact);

    // The item is only touched. The comment reaches listeners through the update event.
    coreService.touchItem(artifactKey);

    ArtifactDO updatedData = getArtifactData(artifact);
    ItemEvent.notifyUpdate(origData, updatedData, comment, attachments);
  }
}
