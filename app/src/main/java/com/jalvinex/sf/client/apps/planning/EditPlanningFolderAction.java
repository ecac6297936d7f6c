package com.jalvinex.sf.client.apps.planning;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.types.EnumPlanningFolderType;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.planning.PlanningConstants;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.planning.PlanningFolderList;
import com.jalvinex.sf.server.services.planning.PlanningFolderRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningAppFolderType;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerUnitKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Edits an existing planning folder.
 */
public class EditPlanningFolderAction
    extends AbstractAction {

    /**
     * {@inheritDoc}
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response)
        throws NoSuchObjectException, RBACPermissionDeniedException {

        // Check if the user has permissions
        ProjectPath projectPath = RequestUtil.getProjectPath(request);
        FolderPath appFolderPath = PlanningApplication.getApplicationFolder(projectPath);
        // Admin permission on the project's planning application folder is checked before any
        // folder data is read. A failed check throws RBACPermissionDeniedException and ends the
        // request.
        AccessControl.checkPermission(request, PlanningAppFolderType.CATEGORY_ADMIN.ADMIN, appFolderPath);

        UserSessionKey sessionKey = getSessionKey();
        FolderKey folderId = getFolderKey();
        // This folder record is only used for the title shown on the page. Edits go to the
        // planning folder object loaded below.
        FolderDO currentFolderDO = getCoreService().getFolderData(folderId, sessionKey);

        // Get PT Fields
        FieldDO[] planningFolderFields =
            ServiceUtil.getFieldService().getAllFields(
                    getCoreService().getExistingFolderKey(appFolderPath, sessionKey), sessionKey);

        //set the name of folder which is being edited
        request.setAttribute("planningFolderTitle", currentFolderDO.getTitle());

        // Access service and obj
        PlanningFolderService planningApp = ServiceUtil.getPlanningFolderService();
        // The stored planning folder is used both ways. On a plain view it fills the form. On
        // submit it is overwritten field by field with form values and is saved only when no
        // errors were collected.
        PlanningFolderDO planningFolderDO = planningApp.getPlanningFolderData(getFolderPath(), sessionKey);

        // Cast appropriate form
        CreatePlanningFolderForm form = (CreatePlanningFolderForm) actionForm;

        // populate tracker unit dropdown with unit systems from the project
        TrackerService tracker = ServiceUtil.getTrackerService();
        List<TrackerUnitDO> units = null;
        // Every unit system of the project is offered in the dropdown, whether or not the request
        // is a submit.
        units = tracker.getUnitSystem(getProjectKey(), getSessionKey());
        request.setAttribute(TRACKER_UNITS_VALUES, units);

        // derive the different values to be set in burndown view
        request.setAttribute(BURNDOWN_VIEW_MODES, PlanningFolderUtil.getBurndownViewModes(request));

        // set burndownViewModePoints in the request
        request.setAttribute("burndownViewModePoints", PlanningConstants.BurndownViewMode.POINTS.toString());

        ConfigurationDO configDO = SfConfiguration.getConfiguration();
        // The description editor setting is read from the site configuration on every request.
        request.setAttribute("description_editor", configDO.getPlanningFolderDescEditor());
        String url = UiUtil.generateUrlForJavascript("/sf", "/sfmain", "/do/addAttachment", getFolderPath(), null);
        request.setAttribute("attachmentIdString", url);

        // set user selected type in edit request
        request.setAttribute("userSelectedType", planningFolderDO.getPlanningFolderType().getValue());

        //set parent planning folder related information in the request
        request.setAttribute("parentPFReleasePath", planningFolderDO.getReleasePath());

        // Check if submitted
        if (isSubmitted()) {

            // Errors from every validation below go into this one collection, so the user sees all
            // problems at once.
            ActionErrors errors = new ActionErrors();

            // Set the planning folder name in the planning folder object
            String folderName = form.getName();
            // The folder object is changed before validation. This is harmless because nothing is
            // saved unless the error list ends up empty.
            planningFolderDO.setTitle(folderName);

            // Set the planning folder description in the planning folder object
            String folderDesc = form.getDescription();
            planningFolderDO.setDescription(folderDesc);

            // Get the type of this planning folder
            EnumPlanningFolderType folderType = EnumPlanningFolderType.getInstance(form.getType());

            // These defaults mean "no parent to check against". They stay this way for a top-level
            // folder or a root parent.
            PlanningFolderDO parentData = null;
            boolean validateParentData = false;
            Date parentStartDate = null;
            Date parentEndDate = null;
            //get the parent folder path
            FolderPath parentFolderPath = getFolderPath().getParentFolderPath();
            // A null parent, or a parent path equal to this path ignoring case, is treated as
            // having no parent.
            if (parentFolderPath != null
                && (!parentFolderPath.getPathString().equalsIgnoreCase(getFolderPath().getPathString()))) {

                // validation of dates need to be done only if the parent is not a root planning folder
                if (!PlanningFolderUtil.isRootPlaningFolder(parentFolderPath)) {
                    // retrieve the parent planning folder and get its start date and end date
                    parentData = planningApp.getPlanningFolderData(parentFolderPath, sessionKey);
                    parentStartDate = parentData.getStartDate();
                    parentEndDate = parentData.getEndDate();

                    // Parent date checks are switched on only after the parent's data has actually
                    // been loaded.
                    validateParentData = true;
                }
            }

            // validate the status value
            String status = PlanningFolderUtil.validateStatusValue(sessionKey, planningFolderFields, form.getStatus());
            // A null result means the submitted status is not one of the status field's values.
            if (null == status) {
                errors.add("status", new ActionError("errors.invalid-status", form.getStatus()));
                // The errors are saved here immediately, and again later along with any other
                // errors.
                saveErrors(request, errors);
                // reset the status to the status that was originally set when the edit was invoked
                form.setStatus(planningFolderDO.getStatus());
            } else {
                planningFolderDO.setStatus(form.getStatus());
            }
            // retrieve and validate the required capacity
            int capacity = PlanningFolderUtil.parseAndValidateCapacity(form.getCapacity(),
                    PlanningConstants.CapacityType.EFFORTS_CAPACITY, errors, "capacity", "errors.invalid_capacity");
            // retrieve and validate the required number of points to be committed
            int pointsCapacity = PlanningFolderUtil.parseAndValidateCapacity(form.getPointsCapacity(),
                    PlanningConstants.CapacityType.POINTS_CAPACITY, errors, "pointsCapacity",
                    "errors.invalid_points_capacity");
            // Both capacities are stored even if parsing failed. The save is still blocked by the
            // errors it recorded.
            planningFolderDO.setCapacity(capacity);
            planningFolderDO.setPointsCapacity(pointsCapacity);

            //retrieve release path value
            FolderPath releasePath = null;
            // An empty release path clears the release. A non-empty one is HTML-escaped before it
            // becomes a folder path.
            if (!StringUtil.isEmpty(form.getReleasePath())) {
                releasePath = FolderPath.createFolderPathFromString(StringEscapeUtils.escapeHtml4(form.getReleasePath()));
            }
            // The release id is cleared on every submit, so only the path from the form is set.
            planningFolderDO.setReleaseId(null);
            planningFolderDO.setReleasePath(releasePath);

            // Both dates are parsed with the same request-derived pattern, so the user's date
            // format applies to both.
            String datePattern = DateUtil.getDatePattern(request, null); // Date Format

            // Check start date
            Date startDate = PlanningFolderUtil.convertStringDateToDate(request, errors, form.getStartDate(),
                    "startDate", "errors.dateformat", datePattern);

            // Check end date
            Date endDate = PlanningFolderUtil.convertStringDateToDate(request, errors, form.getEndDate(), "endDate",
                    "errors.dateformat", datePattern);

            // Validate start and end date with respect to parent folder start and end date
            PlanningFolderUtil.validateDates(errors, startDate, endDate, validateParentData, parentStartDate,
                    parentEndDate, folderType);

            // validate start and end date with respect to start and end dates of all the child
            // folders
            Date[] startAndEndDateArray = getChildFoldersStartAndEndDates(sessionKey, planningApp, getFolderPath());
            // Index 0 holds the earliest child start and index 1 the latest child end. Either is
            // null when no child has that date.
            Date childFoldersMinStartDate = startAndEndDateArray[0];
            Date childFoldersMaxEndDate = startAndEndDateArray[1];

            // The child range check runs only when both bounds exist. If children have start dates
            // but no end dates, the check is skipped entirely.
            if (childFoldersMinStartDate != null && childFoldersMaxEndDate != null) {
                PlanningFolderUtil.validateParentFolderDates(errors, startDate, endDate, childFoldersMinStartDate,
                        childFoldersMaxEndDate);
            }

            // Get the tracker unit selected
            TrackerUnitKey trackerUnitId = new TrackerUnitKey(form.getTrackerUnitId());
            planningFolderDO.setTrackerUnitId(trackerUnitId);

            // Update planning folder with the form-field values
            planningFolderDO.setStartDate(startDate);
            planningFolderDO.setEndDate(endDate);
            planningFolderDO.setBurndownViewMode(form.getBurndownViewMode());
            // This type comes from the form value, via a different EnumPlanningFolderType class
            // than the one used for validation.
            planningFolderDO
                    .setPlanningFolderType(com.jalvinex.sf.common.util.EnumPlanningFolderType.getInstance(form.getType()));

            // Check if there are any errors
            if (errors.isEmpty()) {

                // Update the planning folder in db
                try {
                    // Concurrent-edit and field errors from the save are not shown to the user as
                    // form errors. They are rethrown as system exceptions.
                    planningApp.setPlanningFolderData(planningFolderDO, sessionKey);
                } catch (VersionMismatchException e) {
                    throw new SfSystemException(e);
                } catch (FieldException e) {
                    throw new SfSystemException(e);
                } catch (InvalidFieldValueException e) {
                    throw new SfSystemException(e);
                }

                // Set the session message, forward to success
                SessionMessages.addSessionMessage(request, "message.planning.folder.edited.success");
                // The page is left only after a successful save.
                return findForward(actionMapping, "success");

            } else {

                // Save the error messages
                saveErrors(request, errors);
                // This replaces the stored type and release path with the submitted ones, so the
                // redisplayed form keeps the user's choices.
                request.setAttribute("userSelectedType", folderType.getName());
                request.setAttribute("userSelectedReleasePath", releasePath);
                // Return to parameterized input page
                return goToInputForward(actionMapping, request, planningFolderFields);
            }
        }

        // Fill out the form from the db
        form.setStartDate(DateUtil.formatDisplayDate(planningFolderDO.getStartDate(), request));
        // On a plain view the form is filled from the stored folder, with dates formatted for this
        // request's display format.
        form.setEndDate(DateUtil.formatDisplayDate(planningFolderDO.getEndDate(), request));
        form.setDescription(planningFolderDO.getDescription());
        form.setName(planningFolderDO.getTitle());
        form.setStatus(planningFolderDO.getStatus());
        form.setTrackerUnitId(planningFolderDO.getTrackerUnitId().getGuid());
        form.setBurndownViewMode(planningFolderDO.getBurndownViewMode());

        // Release path is not mandatory attribute. Hence validate if it is not null
        if (planningFolderDO.getReleasePath() != null) {
            // The release path is optional. The form field is left untouched when it is absent.
            form.setReleasePath(planningFolderDO.getReleasePath().getPathString());
        }

        // Set the capacity (-1 means not set)
        if (planningFolderDO.getCapacity() != -1) {
            // A stored capacity of -1 means "not set" and is shown as an empty field. For example,
            // 40 is shown as "40".
            form.setCapacity(Integer.toString(planningFolderDO.getCapacity()));
        } else {
            form.setCapacity(null);
        }

        // Set the points capacity (-1 means not set)
        if (planningFolderDO.getPointsCapacity() != -1) {
            form.setPointsCapacity(Integer.toString(planningFolderDO.getPointsCapacity()));
        } else {
            form.setPointsCapacity(null);
        }
        // Forward to input page
        return goToInputForward(actionMapping, request, planningFolderFields);
    }

    /**
     * Fills in the request attributes that the input page needs, then returns the input forward.
     * It is used both for the first view and for redisplay after errors.
     */
    protected ActionForward goToInputForward(ActionMapping actionMapping, HttpServletRequest request,
            FieldDO[] planningFolderFields)
        throws SfSystemException, NoSuchObjectException {
        UserSessionKey sessionKey = getSessionKey();
        // Now get the list of frs releases
        FrsService frs = ServiceUtil.getFrsService();
        try {
            // A user without FRS read permission still gets the page. The release list is simply
            // omitted and frsPermission is set to false.
            DataList releaseList = frs.listProjectReleases(getProjectPath(), null, true, sessionKey);
            request.setAttribute("releaseList", releaseList);
            request.setAttribute("frsPermission", Boolean.TRUE);
        } catch (RBACPermissionDeniedException e) {
            request.setAttribute("frsPermission", Boolean.FALSE);
        } catch (PermissionDeniedException deniedException) {
            // this is here so if someone has no permission to read from the FRS Service
            // the user does not get an error page
            request.setAttribute("frsPermission", Boolean.FALSE);
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }

        // Status choices come from the planning application's field definitions passed in by the
        // caller.
        request.setAttribute("statusFieldValues",
                PlanningFolderUtil.getStatusFieldValues(request, planningFolderFields));
        return findInputForward(actionMapping);
    }

    /**
     * Returns the earliest start date and the latest end date across the listed child folders.
     * Rows with null dates are ignored, and with no rows both entries are null.
     */
    private Date[] getChildFoldersStartAndEndDates(UserSessionKey sessionKey, PlanningFolderService planningApp,
            FolderPath folderPath)
        throws NoSuchObjectException, RBACPermissionDeniedException {
        Date[] startAndEndDateArray = new Date[2];
        Date childFoldersMinStartDate = null;
        Date childFoldersMaxEndDate = null;

        PlanningFolderList<PlanningFolderRow> planningFolderList;
        try {
            // get the planning folder list for all the child folders of this folder
            planningFolderList = planningApp.getPlanningFolderList(folderPath, null, true, sessionKey);
            for (PlanningFolderRow planningFolderRow : planningFolderList) {
                // determine the min child folder start date
                if (planningFolderRow.getStartDate() != null) {
                    // The comparison is strict, so the first row with the earliest date is kept on
                    // ties.
                    if ((childFoldersMinStartDate == null || childFoldersMinStartDate.after(planningFolderRow.getStartDate()))) {
                        childFoldersMinStartDate = planningFolderRow.getStartDate();
                    }
                }

                // determine the max child folder end date
                if (planningFolderRow.getEndDate() != null) {
                    if ((childFoldersMaxEndDate == null || childFoldersMaxEndDate.before(planningFolderRow.getEndDate()))) {
                        childFoldersMaxEndDate = planningFolderRow.getEndDate();
                    }
                }
            }
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }

        startAndEndDateArray[0] = childFoldersMinStartDate;
        startAndEndDateArray[1] = childFoldersMaxEndDate;

        return startAndEndDateArray;
    }

    private static final String TRACKER_UNITS_VALUES = "trackerUnitsValues";

    private static final String BURNDOWN_VIEW_MODES = "burndownViewModes";
}
