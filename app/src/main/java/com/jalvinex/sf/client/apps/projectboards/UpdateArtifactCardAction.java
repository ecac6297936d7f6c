/*
 * Applies an edit made on a project board card, posted as a JSON object, to a tracker artifact and
 * answers with a JSON object stored in the "json" request attribute. protectedExecute loads the
 * artifact, checks login and permission, and runs validateMandatoryFields, which uses checkIfZero,
 * existsInFieldsCollection and validateOtherTransitionRequiredFields. Only then does it copy the
 * request values onto the artifact, including processOtherFields and processFlexFields. It then
 * saves the artifact, reads it back for the new version and renders the result. Each handled
 * exception becomes an error message in the same attribute; some are rethrown as
 * SfSystemException.
 */
package com.jalvinex.sf.client.apps.projectboards;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidTagException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.apps.tracker.ArtifactJSONRenderer;
import com.jalvinex.sf.client.apps.tracker.TrackerFieldsUtil;
import com.jalvinex.sf.client.apps.tracker.TrackerUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactFieldRequiredException;
import com.jalvinex.sf.server.services.tracker.DependencyViolationException;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.services.tracker.TeamAssignmentRuleViolationException;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

public class UpdateArtifactCardAction extends AbstractProjectBoardsAction
{
  private static final Logger smLogger = Logger.getLogger(UpdateArtifactCardAction.class);

  /**
   * Updates the artifact information and renders results in JSON format
   */
  @Override
  public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
    // Stays null only until the end of the try block or a catch branch; every branch that does not
    // rethrow assigns it before the shared forward.
    JSONObject json  = null;
    // Read outside the try block, so a failure while parsing the posted data is not turned into a
    // JSON error by the catch branches below.
    JSONObject requestData = getJSONPostData(request);  //The json request data coming from the client
    try
    {
      TrackerKey trackerKey = (TrackerKey) getFolderKey();
      ArtifactKey artifactKey = (ArtifactKey) getItemKey();
      // A missing item key is answered straight away, without calling the tracker service.
      if (artifactKey == null)
      {
        json = ArtifactJSONRenderer.renderErrorMessage("Artifact not found");
        request.setAttribute("json", json);
        return findForward(actionMapping, "json");
      }

      //Retrieve the artifact data
      TrackerService tracker = ServiceUtil.getTrackerService();
      // The artifact is read before the login check, so a NoSuchObjectException here yields the
      // update error even for a session that is not logged in.
      ArtifactDO artifactDO = tracker.getArtifactData(artifactKey, new UserSessionKey[]{getSessionKey()});

      if (!isLoggedIn())
      {
        json = ArtifactJSONRenderer.renderRefresh();
        request.setAttribute("json", json);
        return findForward(actionMapping, "json");
      }

      // When the current user's username equals the artifact's creator, the create-artifact
      // permission on the tracker is checked; otherwise the edit permission is needed.
      if (artifactDO.getCreatedBy() != null && SessionManager.getUserData(request) != null
          && artifactDO.getCreatedBy().equals(SessionManager.getUserData(request).getUsername()))
      {
        AccessControl.checkPermission(request, TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT, trackerKey);
      }
      else
      {
        AccessControl.checkPermission(request, ArtifactType.CATEGORY_EDIT.EDIT, trackerKey);
      }

      //Validation of mandatory fields
      validateMandatoryFields(request, getSessionKey(), artifactDO, trackerKey, requestData);

      //Update the artifact data
      artifactDO.setTitle(requestData.get("title").toString());
      artifactDO.setDescription(requestData.get("description").toString());
      artifactDO.setStatus(requestData.get("status").toString());
      // The value is parsed as a decimal integer, so "2" becomes 2 and a non-numeric value throws
      // NumberFormatException.
      artifactDO.setPriority(Integer.parseInt(requestData.get("priority").toString()));
      // The value sent by the client is passed through getUsername, and the name that call returns
      // is what the artifact stores.
      String assignedUser = getUserService()
          .getUsername(requestData.get("assignedTo").toString(), new UserSessionKey[]{getSessionKey()});
      artifactDO.setAssignedTo(assignedUser);

      // An empty selectedTeam clears the team; any other value is wrapped as a TeamKey.
      if (StringUtil.isEmpty(requestData.get("selectedTeam").toString()))
      {
        artifactDO.setTeamId(null);
      }
      else
      {
        String teamId = requestData.get("selectedTeam").toString();
        TeamKey teamKey = new TeamKey(teamId);
        artifactDO.setTeamId(teamKey);
      }

      // Update the effort values in the artifact do.
      if (requestData.get("estimatedEffort") != null)
      {
        artifactDO.setEstimatedEffort(Integer.parseInt(requestData.get("estimatedEffort").toString()));
      }
      if (requestData.get("actualEffort") != null)
      {
        artifactDO.setActualEffort(Integer.parseInt(requestData.get("actualEffort").toString()));
      }
      if (requestData.get("remainingEffort") != null)
      {
        artifactDO.setRemainingEffort(Integer.parseInt(requestData.get("remainingEffort").toString()));
      }
      if (requestData.get("points") != null)
      {
        artifactDO.setPoints(Integer.parseInt(requestData.get("points").toString()));
        // Reflect the points value held by the artifact back into the response data.
        requestData.put("points", artifactDO.getPoints());
      }
      // The version the client last saw is put on the artifact before saving, or 0 if none was
      // sent; a VersionMismatchException from the save is answered with the not-latest message.
      artifactDO.setVersion(null != requestData.get("version") ? Integer.parseInt(requestData.get("version").toString()) : 0);
      String comment = null;
      // The comment is trimmed; without a comments key null is passed to the save.
      if(null != requestData.get("comments")){
        comment = requestData.get("comments").toString().trim();
      }

      // Other fields and flex fields are applied after the fixed fields and before the save, so
      // they are part of the same update.
      processOtherFields(requestData, artifactDO);
      processFlexFields(requestData, artifactDO);

      //Update the artifact data
      tracker.setArtifactData(artifactDO, comment, null, false, false, false,
          new UserSessionKey[]{getSessionKey()});

      // Reads the saved artifact back so a non-zero version can be copied onto artifactDO for the
      // response.
      ArtifactDO updatedDO = tracker.getArtifactData(artifactDO.getId(), new UserSessionKey[]{getSessionKey()});
      if (updatedDO.getVersion() != 0) {
          artifactDO.setVersion(updatedDO.getVersion());
      }

      // User data is fetched for every assignee, but for "nobody" the raw name is shown instead of
      // a full name.
      UserDO assignedUserData = getUserService()
          .getUserData(artifactDO.getAssignedTo(), new UserSessionKey[]{getSessionKey()});

      if ("nobody".equals(artifactDO.getAssignedTo()))
      {
        requestData.put("assignedToText", artifactDO.getAssignedTo());
      }
      else
      {
        requestData.put("assignedToText", assignedUserData.getFullName());
      }

      // The planning folder's tracker unit is handed to the renderer alongside the request data
      // and the updated artifact.
      TrackerUnitDO pfTrackerUnit = TrackerUtil.getTrackerUnitForPlanningFolder(getSessionKey(),
          artifactDO.getPlanningFolderId());

      //Set the successful json response
      json = PlanningBoardJSONUtil.renderArtifactUpdateData(requestData, artifactDO, pfTrackerUnit);
    }
    catch (NoSuchObjectException e)
    {
      // Reports a generic update failure and logs the exception.
      json = ArtifactJSONRenderer.renderErrorMessage(getMessage(request, "artifact.editor.update.error"));
      smLogger.error("UpdateArtifactAction", e);

    }
    catch (RBACPermissionDeniedException|PermissionDeniedException e)
    {
      // Permission denials are reported without logging.
      json = ArtifactJSONRenderer.renderErrorMessage(getMessage(request, "projectboard.planning.permission.denied"));
    }
    catch (InvalidUsernameException e)
    {
      // An unknown username is not rendered as a message but escapes as a system exception.
      throw new SfSystemException(e);
    }
    catch (FieldValueLengthException e)
    {
      smLogger.error("UpdateArtifactAction", e);
      json = ArtifactJSONRenderer.renderErrorMessage(getMessage(request, "artifact.editor.update.error"));
    }
    catch (ArtifactFieldRequiredException e)
    {
        // The field name is upper-cased into the message, so "priority" appears as "PRIORITY".
        json = ArtifactJSONRenderer.renderErrorMessage(MessageUtil.renderString(request,
                "tracker", "edit.artifact.field.required.error", new String[]{e.getFieldName().toUpperCase()}));
    }
    catch (InvalidFieldValueException e) {
      String message = null;
      // An assignee who is disabled and an assignee lacking permission get their own messages; any
      // other invalid value shows the exception's own message.
      if (e.isAssignedUserDisabledType())
      {
        message = MessageUtil.renderString(request,
                "tracker", "update.artifact.assignedTo.disabled.message.error");
      }
      else if (e.isPermissionAssignedToType())
      {
        message = MessageUtil.renderString(request,
                "tracker", "view.artifact.assignedTo.permission.error");
      }
      else
      {
        message = e.getLocalizedMessage();
      }
    	json = ArtifactJSONRenderer.renderErrorMessage(message);
    }
    catch (TransitionViolationException e)
    {
      // Validation in this class always passes "" as the field value, so such messages carry an
      // empty value.
      json = ArtifactJSONRenderer.renderErrorMessage(MessageUtil.renderString(request,
              "tracker", "inline.edit.error.transition.violation", new String[]{e.getFieldName()
              .toUpperCase(), e.getFieldValue()}));
    }
    catch (DependencyViolationException e) 
    {
      json = ArtifactJSONRenderer.renderErrorMessage(getMessage(request, "errors.artifact.update.status.dependency"));
    }
    catch (PlanningFolderRuleViolationException e) 
    {
      // Planning folder and team assignment rule violations, and invalid tags, are logged and
      // rethrown instead of rendered.
      smLogger.error("UpdateArtifactAction", e);
      throw new SfSystemException(e);
    }
    catch (TeamAssignmentRuleViolationException e) 
    {
      smLogger.error("UpdateArtifactAction", e);
      throw new SfSystemException(e);
    }
    catch (VersionMismatchException e)
    {
      json = ArtifactJSONRenderer.renderErrorMessage(getMessage(request, "planning.artifact.not.latest"));
    }
    catch (InvalidTagException e)
    {
      smLogger.error("UpdateArtifactAction", e);
      throw new SfSystemException(e);
    }
    catch (AbortEventException e)
    {
      // The error text comes from the event exception.
      json = ArtifactJSONRenderer.renderErrorMessage(UiUtil.getErrorStringFromEventException(e));
    }
    // Shared exit for the success path and every catch branch that did not rethrow.
    request.setAttribute("json", json);
    return findForward(actionMapping, "json");
  }

  /**
   * Sends each entry of otherFields, with its value converted by toString, to
   * TrackerUtil.processOtherFields; without an otherFields object nothing happens.
   */
  private void processOtherFields(JSONObject requestData, ArtifactDO artifactDO)
  {
    JSONObject otherFields = (JSONObject)requestData.get("otherFields");
    if (otherFields != null) {
        for (Object key : otherFields.keySet()) {
          String fieldName = (String) key;
          String fieldValue = otherFields.get(fieldName).toString();
          TrackerUtil.processOtherFields(fieldName, fieldValue, artifactDO);
        }
    }
  }

  /**
   * Only flex fields already present in the artifact's flex map are overwritten, each with its
   * value converted by toString; keys the artifact does not have are ignored.
   */
  private void processFlexFields(JSONObject requestData, ArtifactDO artifactDO)
  {
    JSONObject flexFields = (JSONObject)requestData.get("flexFields");
    if (flexFields != null && artifactDO.getFlexFields() != null) {
      for (Object key : flexFields.keySet()) {
        if (artifactDO.getFlexFields().containsKey(key)) {
          artifactDO.getFlexFields().put(key, flexFields.get(key).toString());
        }
      }
    }
  }

  /**
   * Walks every field of the artifact's folder and throws for the first one that fails. A field is
   * checked if it is marked required or, when the status changes, if its GUID is among the fields
   * the target status requires. Failures on required fields throw ArtifactFieldRequiredException;
   * failures on fields needed only by the transition throw TransitionViolationException.
   */
  private void validateMandatoryFields(HttpServletRequest request, UserSessionKey sessionKey, ArtifactDO artifactDO,
      TrackerKey trackerKey, JSONObject requestData)
      throws ArtifactFieldRequiredException, NoSuchObjectException, TransitionViolationException
  {
    FieldDO[] fields = ServiceUtil.getFieldService().getAllFields(artifactDO.getFolderId(),
        new UserSessionKey[] {getSessionKey()});
    Set<String> transitionRequiredFields = null;
    // The set stays null when the status is unchanged, leaving only the isRequired checks.
    if (!artifactDO.getStatus().equals(requestData.get("status").toString()))
    {
      List<TransitionData> transitionlist = TrackerFieldsUtil.getTransitionList(request, artifactDO, trackerKey, sessionKey);
      // Looks up the required field IDs for the requested target status; a null result again
      // leaves only the isRequired checks.
      transitionRequiredFields = (Set) TrackerFieldsUtil.getTransitionMap(transitionlist).get(requestData.get("status")
          .toString());
    }

    JSONObject requestDataOtherFields = (JSONObject)requestData.get("otherFields");
    JSONObject requestDataFlexFields = (JSONObject)requestData.get("flexFields");
    ValueMap flexFields = artifactDO.getFlexFields();
    for (FieldDO field : fields)
    {
      String fieldName = field.getName();
      boolean isRequired = field.getIsRequired();
      // Because && binds tighter than ||, this reads as isRequired, or a non-null transition set
      // containing the field's GUID.
      if (isRequired || null != transitionRequiredFields && transitionRequiredFields.contains(field.getId().getGuid()))
      {
        // A flex field the request does not carry is checked against its stored value instead.
        if (flexFields.containsKey(fieldName) && (null == requestDataFlexFields
            || !existsInFieldsCollection(requestDataFlexFields.keySet(), fieldName)))
        {
          Object[] fieldValues = flexFields.get(fieldName);
          // A value counts as empty when it is null, has no elements, or holds exactly one empty
          // string; [""] fails, while ["a"] and ["", ""] pass.
          if (null == fieldValues || (fieldValues.length == 0)
              || ((fieldValues.length == 1) && StringUtil.isEmpty(fieldValues[0].toString())))
          {
            if (isRequired)
            {
              throw new ArtifactFieldRequiredException(trackerKey, fieldName);
            }
            else
            {
              throw new TransitionViolationException(trackerKey, fieldName, "");
            }
          }
        }
        else if (TrackerUtil.isOtherFieldType(fieldName)
          && null != requestDataOtherFields && existsInFieldsCollection(requestDataOtherFields.keySet(), fieldName))
        {
          if (StringUtil.isEmpty(requestDataOtherFields.get(fieldName).toString()))
          {
            if (isRequired)
            {
              throw new ArtifactFieldRequiredException(trackerKey, fieldName);
            }
            else
            {
              throw new TransitionViolationException(trackerKey, fieldName, "");
            }
          }
        }
        else
        {
          // Effort fields are checked for zero only when the artifact is not autosumming; priority
          // is always checked. The request value is looked up under the field's own name.
          if (!artifactDO.getAutosumming() && TrackerUtil.isEffortFieldType(fieldName))
          {
            checkIfZero(trackerKey, fieldName, requestData.get(fieldName), isRequired);
          }
          else if (field.getName().equals("priority"))
          {
            checkIfZero(trackerKey, fieldName, requestData.get(fieldName), isRequired);
          }
        }
      }
    }

    // Requirements such as assignee, comment and attachment are checked separately from the field
    // loop.
    if (transitionRequiredFields != null)
    {
      validateOtherTransitionRequiredFields(sessionKey, artifactDO, trackerKey, requestData, transitionRequiredFields);
    }
  }

  /**
   * Checks in order that an assignee other than "nobody" is given, that a non-empty comment is
   * sent, and that the artifact has at least one attachment, each only when the transition
   * requires it. It throws for the first requirement that is not met.
   */
  private void validateOtherTransitionRequiredFields(UserSessionKey sessionKey, ArtifactDO artifactDO, TrackerKey trackerKey,
      JSONObject requestData, Set<String> transitionRequiredFields) throws NoSuchObjectException,
      TransitionViolationException
  {
    if (transitionRequiredFields.contains("assignedTo") && ((null == requestData.get("assignedTo"))
        || "nobody".equals(getUserService()
            .getUsername(requestData.get("assignedTo").toString(), new UserSessionKey[]{getSessionKey()}))))
    {
      throw new TransitionViolationException(trackerKey, "assignedTo", "");
    }
    else if (transitionRequiredFields.contains("comment") && ((null == requestData.get("comments")) || requestData
        .get("comments").toString().length() == 0))
    {
      throw new TransitionViolationException(trackerKey, "comment", "");
    }
    else if (transitionRequiredFields.contains("attachment") && 0 == ServiceUtil.getAttachmentService()
        .getAttachmentCount(artifactDO.getId(), new UserSessionKey[]{sessionKey}))
    {
      throw new TransitionViolationException(trackerKey, "attachment", "");
    }
  }

  /**
   * Linear, case-insensitive search, so "Severity" matches "severity"; an empty set returns false.
   */
  private boolean existsInFieldsCollection(Set fieldNamesSet, String fieldName)
  {
    for (Object fieldNameInSet : fieldNamesSet)
    {
      if (fieldName.equalsIgnoreCase((String) fieldNameInSet))
      {
        return true;
      }
    }

    return false;
  }
  
  /**
   * A missing value passes; "0" fails; "5" passes. A non-numeric value throws
   * NumberFormatException. The isRequired flag chooses which exception is thrown.
   */
  private void checkIfZero(TrackerKey trackerKey, String fieldName, Object fieldValue, boolean isRequired)
      throws ArtifactFieldRequiredException, TransitionViolationException {
    if (null != fieldValue
        && Integer.parseInt(fieldValue.toString()) == 0) {
      if (isRequired) {
        throw new ArtifactFieldRequiredException(trackerKey, fieldName);
      } else {
        throw new TransitionViolationException(trackerKey, fieldName, "");
      }
    }
  }
}
