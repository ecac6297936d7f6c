/*
 * Creates a planning folder from a submitted form and prepares the create page's data. Each
 * request first loads the project's planning folder fields, tracker units, burndown view modes,
 * editor setting and attachment URL into request attributes. It also resolves the parent folder's
 * key and, for a non-root parent, its dates, type and release path. Before submission it only
 * shows the input page. On submit it checks admin permission, validates the form and calls the
 * planning folder service; on any error the input page is shown again through goToInputForward.
 */
package com.jalvinex.sf.client.apps.planning;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.types.EnumPlanningFolderType;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.planning.PlanningConstants;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningAppFolderType;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.SfNameHandler;
import com.jalvinex.sf.server.types.TrackerUnitKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class CreatePlanningFolderAction extends AbstractAction {

  // attributes
  private static final String TRACKER_UNITS_VALUES = "trackerUnitsValues";
  private static final String BURNDOWN_VIEW_MODES = "burndownViewModes";

  //
  // public operations
  //

  @Override
  public ActionForward protectedExecute(
    ActionMapping actionMapping,
    ActionForm actionForm,
    HttpServletRequest request,
    HttpServletResponse response) throws NoSuchObjectException, RBACPermissionDeniedException {

    // local variables
    ProjectPath projectPath = RequestUtil.getProjectPath(request);
    // Planning application folder of the project: its key selects the planning folder fields, and
    // the admin permission check on submit runs against it.
    FolderPath appFolderPath = PlanningApplication.getApplicationFolder(projectPath);
    UserSessionKey sessionKey = getSessionKey();

    // get list of planning folder fields defined for this project
    FieldDO[] planningFolderFields = ServiceUtil.getFieldService()
      .getAllFields(
        getCoreService().getExistingFolderKey(appFolderPath, new UserSessionKey[] { sessionKey }),
        new UserSessionKey[] { sessionKey });

    //Get the tracker units for this project
    TrackerService tracker = ServiceUtil.getTrackerService();
    List<TrackerUnitDO> units = null;
    // The units are set on the request before the submit check, so both the first display and any
    // redisplay after errors have them.
    units = tracker.getUnitSystem(getProjectKey(), new UserSessionKey[] { getSessionKey() });
    request.setAttribute(TRACKER_UNITS_VALUES, units);

    request.setAttribute(BURNDOWN_VIEW_MODES, PlanningFolderUtil.getBurndownViewModes(request));

    request.setAttribute("burndownViewModePoints",
      PlanningConstants.BurndownViewMode.POINTS.toString());

    ConfigurationDO configDO = SfConfiguration.getConfiguration();
    request.setAttribute("description_editor", configDO.getPlanningFolderDescEditor());

    // URL used for adding attachments from the page
    String url = UiUtil.generateUrlForJavascript("/sf", "/sfmain", "/do/addAttachment", getFolderPath(), null);
    // Built from the folder path the request targets, before a submit may switch the parent from a
    // trackers folder to the root planning folder.
    request.setAttribute("attachmentIdString", url);

    // request attribute to define page action
    request.setAttribute("pfAction", "create");

    // local variables
    PlanningFolderService planningApp = ServiceUtil.getPlanningFolderService();
    // May be replaced on submit by the root planning folder path, while parentFolderId keeps the
    // key resolved from the original path below.
    FolderPath parentFolderPath = getFolderPath();
    PlanningFolderDO parentData = null;

    // parent folder data
    boolean validateParentData = false;
    Date parentStartDate = null;
    Date parentEndDate = null;

    // parent folder key
    FolderKey parentFolderId = null;

    // A root parent has no parent data, so validateParentData stays false and the dates are
    // checked without parent bounds; any other parent supplies its start and end dates for
    // validateDates.
    if (PlanningFolderUtil.isRootPlaningFolder(parentFolderPath)) {
      // the root planning folder's key is the planning application folder key
      parentFolderId = PlanningFolderUtil.getPlanningAppFolderKey(sessionKey, parentFolderPath.getProjectPath());
    } else {
      parentFolderId = getFolderKey();
      parentData = planningApp.getPlanningFolderData(parentFolderPath, new UserSessionKey[] { sessionKey });
      validateParentData = true;
      parentStartDate = parentData.getStartDate();
      parentEndDate = parentData.getEndDate();

      // adding request attribute to decide whether need to display release section or not
      request.setAttribute("parentPlanningFolderType", parentData.getPlanningFolderType().getValue());

      // default release selection
      request.setAttribute("userSelectedReleasePath", "__None__");

      // get parent planning folder's release path
      if (PlanningFolderUtil.isPlanningFolder(parentFolderPath)
        && !PlanningFolderUtil.isRootPlaningFolder(parentFolderPath)
        && EnumPlanningFolderType.Release.getName().equals(parentData.getPlanningFolderType().getValue())) {

        // Only a Release-type parent passes its release path to the page.
        request.setAttribute("parentPFReleasePath",
          planningApp.getPlanningFolderData(parentFolderPath, new UserSessionKey[] { sessionKey })
            .getReleasePath());
      }
    }

    // The admin check below runs only on submit, so showing the empty form does not pass through
    // it.
    if (isSubmitted()) {
      // if not admin - throw permission denied exception
      AccessControl.checkPermission(request, PlanningAppFolderType.CATEGORY_ADMIN.ADMIN, appFolderPath);

      // A trackers folder as parent is replaced by the project's root planning folder, so the new
      // folder is created under the root.
      if (PlanningFolderUtil.isTrackersFolder(parentFolderPath)) {
        parentFolderPath = PlanningFolderUtil.getRootPlanningFolderPath(projectPath);
      }

      //local variables
      ActionErrors errors = new ActionErrors();
      CreatePlanningFolderForm form = (CreatePlanningFolderForm) actionForm;
      // The converted name is made unique and passed as the folder name, while the raw form name
      // is passed to createPlanningFolder alongside it.
      String folderName = SfNameHandler.convertToValidSfName(form.getName());
      EnumPlanningFolderType folderType = EnumPlanningFolderType.getInstance(form.getType());

      // making folder name unique
      if (folderName != null) {
        // A failure to make the name unique is recorded and processing goes on, so later
        // validation errors collect in the same ActionErrors; a null name skips this step.
        try {
          folderName = getCoreService().makeUniqueFolderName(parentFolderId, folderName,
            new UserSessionKey[] { sessionKey });
        } catch (ObjectAlreadyExistsException e) {
          errors.add("name", new ActionMessage("errors.folder-cannot-make-unique"));
        }
      }

      // status field validation
      String status = PlanningFolderUtil.validateStatusValue(sessionKey, planningFolderFields, form.getStatus());
      // A null result means the submitted status is not valid for the planning folder fields.
      if (status == null) {
        errors.add("status", new ActionError("errors.invalid-status", form.getStatus()));
        saveErrors(request, errors);
      }

      // capacity field validation
      int capacity = 0, pointsCapacity = 0;
      // Each parse adds its own error under its property key when the text is invalid; the parsed
      // values reach createPlanningFolder only when no errors were recorded.
      capacity = PlanningFolderUtil.parseAndValidateCapacity(form.getCapacity(),
        PlanningConstants.CapacityType.EFFORTS_CAPACITY, errors, "capacity", "errors.invalid_capacity");
      pointsCapacity = PlanningFolderUtil.parseAndValidateCapacity(form.getPointsCapacity(),
        PlanningConstants.CapacityType.POINTS_CAPACITY, errors, "pointsCapacity", "errors.invalid_points_capacity");

      // Date validation
      String datePattern = DateUtil.getDatePattern(request, null);
      Date startDate = PlanningFolderUtil.convertStringDateToDate(request, errors, form.getStartDate(), "startDate",
        "errors.dateformat", datePattern);
      Date endDate = PlanningFolderUtil.convertStringDateToDate(request, errors, form.getEndDate(), "endDate",
        "errors.dateformat", datePattern);

      // Receives the folder type and, only for a non-root parent, the parent's start and end dates
      // to check against.
      PlanningFolderUtil.validateDates(errors, startDate, endDate, validateParentData, parentStartDate, parentEndDate,
        folderType);

      //tracker id
      TrackerUnitKey trackerUnitId = new TrackerUnitKey(form.getTrackerUnitId());

      // releaseId
      ReleaseKey releaseKey = null;
      FolderPath releasePath = null;
      // The release is optional: an empty path leaves releaseKey and releasePath null. A non-empty
      // path is resolved to its folder key, which is cast to ReleaseKey.
      if (!StringUtil.isEmpty(form.getReleasePath())) {
        releasePath = FolderPath.createFolderPathFromString(form.getReleasePath());
        releaseKey = (ReleaseKey) getCoreService().getFolderKey(releasePath, new UserSessionKey[] { sessionKey });
      }

      if (errors.isEmpty()) {
        try {
          // tries to create the folder
          planningApp.createPlanningFolder(parentFolderPath, folderType, folderName, form.getName(), form
            .getDescription(), startDate, endDate, form.getStatus(), capacity, pointsCapacity, releaseKey, trackerUnitId,
            form.getBurndownViewMode(), new UserSessionKey[] { sessionKey });
        } catch (InvalidNameException e) {
          // An invalid name and an existing name show the same already-exists message on the name
          // field; any other failure becomes a system exception.
          errors.add("name", new ActionMessage("errors.folder-already-exists"));
        } catch (ObjectAlreadyExistsException e) {
          errors.add("name", new ActionMessage("errors.folder-already-exists"));
        } catch (Exception e) {
          throw new SfSystemException(e);
        }

        // Creation errors take the same route as validation errors: the chosen type and release
        // path go back on the request so the redisplayed form keeps them.
        if (!errors.isEmpty()) {
          saveErrors(request, errors);
          request.setAttribute("userSelectedType", folderType.getName());
          request.setAttribute("userSelectedReleasePath", releasePath);
          return goToInputForward(actionMapping, request, planningFolderFields);
        }

        // The success message is kept in the session rather than the request, so the page reached
        // by the success forward can show it.
        SessionMessages.addSessionMessage(request, "message.planning.folder.created.success");

        return findForward(actionMapping, "success");
      } else {
        // In case of errors during validation
        saveErrors(request, errors);
        request.setAttribute("userSelectedType", folderType.getName());
        request.setAttribute("userSelectedReleasePath", releasePath);
        return goToInputForward(actionMapping, request, planningFolderFields);
      }
    } else {
      // not submitted yet: show the input page
      return goToInputForward(actionMapping, request, planningFolderFields);
    }
  }

  /**
   * Prepares the input page for the first display and for every redisplay after errors. It lists
   * the project's releases for the drop-down and sets frsPermission true, or sets it false when
   * the user has no permission on the release module. A search syntax error becomes a system
   * exception. Then it adds the status values and returns the mapping's input forward.
   */
  protected ActionForward goToInputForward(ActionMapping actionMapping, HttpServletRequest request,
    FieldDO[] planningFolderFields) throws SfSystemException, NoSuchObjectException {

    //The collection of project release names to populate the Releases drop down.
    FrsService frs =
      ServiceUtil.getFrsService();
    try {

      //Get the releases for this project
      DataList releaseList =
        frs.listProjectReleases(getProjectPath(), null,
          true, new UserSessionKey[] { getSessionKey() });
      request.setAttribute("releaseList", releaseList);
      request.setAttribute("frsPermission", Boolean.TRUE);
    } catch (RBACPermissionDeniedException pde) {
      // User doesn't have permission to release module
      request.setAttribute("frsPermission", Boolean.FALSE);
    } catch (PermissionDeniedException pde) {
      // User doesn't have permission to release module
      request.setAttribute("frsPermission", Boolean.FALSE);
    } catch (SearchQuerySyntaxException query) {
      throw new SfSystemException(query);
    }

    // status field values for the input page
    request.setAttribute("statusFieldValues", PlanningFolderUtil.getStatusFieldValues(request, planningFolderFields));

    return findInputForward(actionMapping);
  }
}
