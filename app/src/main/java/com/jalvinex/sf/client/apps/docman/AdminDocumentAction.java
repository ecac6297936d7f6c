/*
 * Serves the administration page of a project's document root folder: after checking the admin
 * permission, it loads the folder key, the field map and the status field into the request, then
 * either dispatches a submitted button value or, on a plain request, opens a separator popup or
 * shows the page with the saved default reviewers. Submitted actions cover editing status
 * transitions, reordering the folder layout, saving default reviewers and enabling, disabling,
 * deleting or editing a selected field or layout entry. The separator type chosen in the popup is
 * kept in the HTTP session and read back on later requests to preselect the form. Successful
 * actions queue a session message and forward to success; validation problems collect in an
 * ActionErrors that is saved before the admin page is redisplayed.
 */
package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.field.service.FieldService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.SfActionServlet;
import com.jalvinex.sf.client.util.DocumentUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.docman.CannotDeleteFieldException;
import com.jalvinex.sf.server.services.docman.CannotDisableFieldException;
import com.jalvinex.sf.server.services.docman.DependencyViolationException;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.docman.FieldValueInUseException;
import com.jalvinex.sf.server.services.field.DisabledAndRequiredException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldValueAlreadyExistsException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.FieldValueRequiredException;
import com.jalvinex.sf.server.services.field.FolderLayoutDO;
import com.jalvinex.sf.server.services.field.HiddenAndRequiredException;
import com.jalvinex.sf.server.services.field.InvalidDefaultFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFieldPatternException;
import com.jalvinex.sf.server.services.field.InvalidFieldUserFilterException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFlagFieldHierarchyException;
import com.jalvinex.sf.server.services.field.InvalidParentFieldException;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderLayoutKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Action for administer Document Folder
 *
 */

public class AdminDocumentAction extends AbstractAction {

    /**
     * Submit values exposed as constants; protectedExecute compares the submitted value against
     * EditTransition, ApplyChanges and SaveReviewers, while Delete, Edit, Disable and Enable are
     * matched as literals.
     */
    public static final String FORM_OPTION_SAVE = "Save";
    public static final String FORM_OPTION_CANCEL = "Cancel";
    public static final String FORM_OPTION_EDIT_TRANSITION = "EditTransition";
    public static final String FORM_APPLY_CHANGES = "ApplyChanges";
    public static final String FORM_ADD_SEPARATOR = "AddSeparator";

    /**
     * Session attribute holding the separator type last chosen in the label popup; it outlives the
     * request so later admin-page requests can preselect the same type.
     */
    private static final String SESSION_DEFAULT_SEPARATOR = "defaultSeparator";

    public static final String FORM_SAVE_REVIEWERS = "SaveReviewers";

    private static Logger smLogger = Logger.getLogger(AdminDocumentAction.class);

    /**
     * The admin permission check runs before any service call, so a user without it gets
     * RBACPermissionDeniedException and nothing is read or changed. Unless a branch returns early,
     * the method ends by saving the collected errors and forwarding to adminDocument.
     */
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws RBACPermissionDeniedException, FieldException, FieldValueAlreadyExistsException, FieldValueRequiredException, NoSuchObjectException, VersionMismatchException, InvalidFieldUserFilterException, InvalidFlagFieldHierarchyException, PermissionDeniedException, CannotDeleteFieldException, ObjectAlreadyExistsException, InvalidFieldValueException, InvalidDefaultFieldValueException, DisabledAndRequiredException, CannotDisableFieldException, FieldValueInUseException, FieldValueLengthException, DependencyViolationException, InvalidFieldPatternException, InvalidParentFieldException, HiddenAndRequiredException {

        //Make sure User has permission to administer
        AccessControl.checkPermission(httpServletRequest, DocumentFolderType.CATEGORY_ADMIN.ADMIN);

        /*
         * Initialize errors.
         */
        ActionErrors errors = new ActionErrors();

        /*
         * Initialize Variables
         */
        DocumentService docService = ServiceUtil.getDocumentService();
        UserSessionKey sessionKey = getSessionKey();
        this.getItemPath();
        AdminDocumentForm form = (AdminDocumentForm) actionForm;
        FieldService fieldService = ServiceUtil.getFieldService();
        CoreService coreservice = ServiceUtil.getCoreService();
        // The three separator kinds the page can offer, exposed as separatorTypes on every
        // request.
        List separatorTypes = new ArrayList();
        separatorTypes.add("sectionSeparator");
        separatorTypes.add("columnSeparator");
        separatorTypes.add("rowSeparator");
        HttpSession session = httpServletRequest.getSession();
        httpServletRequest.setAttribute("separatorTypes",separatorTypes);
        // The project path must already be present as a request attribute; without it the next
        // line throws NullPointerException.
        ProjectPath projectPath = (ProjectPath) httpServletRequest.getAttribute("projectPath");
        FolderKey folderKey = this.getDocumentRootFolderKey(projectPath.getProjectPathString());
        this.getFolderPath();

        httpServletRequest.setAttribute("folderKey", folderKey);
        // From here on the root folder key is used as a DocumentFolderKey for field lookups,
        // preferences and layout changes.
        DocumentFolderKey dfKey = (DocumentFolderKey)folderKey;
        DocumentUtil.loadFieldsMapInRequest(httpServletRequest, sessionKey);
        // The root folder's status field is loaded on every request, submitted or not, and exposed
        // as statusField.
        FieldDO statusField = fieldService.getFieldData(dfKey, "status", new UserSessionKey[] {sessionKey});
        httpServletRequest.setAttribute("statusField", statusField);

        String selectedTab = getSanitizedParameter("selectedTab");
        // An empty or missing tab leaves the selectedTab attribute unset.
        if(!StringUtil.isEmpty(selectedTab)){
            httpServletRequest.setAttribute("selectedTab", selectedTab);
        }

        if (isSubmitted()) {
            String sfsubmit = getSubmittedValue();

            // Runs before the dispatch so that, if no branch returns, the redisplayed page still
            // shows the separator type stored in the session or the sectionSeparator default.
            setSeparatorTypeInRequest(httpServletRequest, session, form);

            // A submission without a submit value matches no branch and simply redisplays the
            // admin page.
            if (sfsubmit != null) {
                if (sfsubmit.equals(FORM_OPTION_EDIT_TRANSITION)) {
                    String selectedStatusId = form.getSelectedStatus();
                    // The form's reset clears selectedStatus on every request, so null means no
                    // status was chosen; then nothing is forwarded and the admin page is shown
                    // again without an error. For example, a selected status id of s1 forwards to
                    // editTransition with fromVal=s1.
                    if (selectedStatusId != null) {
                        Map paramMap = new HashMap();
                        paramMap.put("fromVal", selectedStatusId);
                        return findForward(actionMapping, "editTransition", paramMap);
                    }
                } else if (sfsubmit.equals(FORM_APPLY_CHANGES)) {
                    try {
                        // Any failure while reordering, including a missing folderLayoutIds value,
                        // is rethrown as SfSystemException.
                        return applyChanges(httpServletRequest, actionMapping, form, sessionKey, dfKey);
                    }
                    catch (Exception e) {
                        throw new SfSystemException(e);
                    }
                } else if (FORM_SAVE_REVIEWERS.equals(sfsubmit)) {
                    try {
                        // The reviewer list is sanitized and HTML-escaped once, and that same
                        // string is both echoed to the page and stored.
                        String reqReviewerUserIds = sanitizeAndEscapeHtml(form.getRequiredReviewers());
                        httpServletRequest.setAttribute("reviewers", reqReviewerUserIds);
                        // Stored as the Default_Document_Reviewers preference on the root folder
                        // key, the same name read back on a plain page load.
                        coreservice.setPreference(this.getRequestedObjectType(),null, dfKey,
                                "Default_Document_Reviewers", reqReviewerUserIds, new UserSessionKey[] {
                                    sessionKey
                                });
                        SessionMessages.addSessionMessage(httpServletRequest, "message.document.reviewers.success");
                        // Only a null tab is replaced by admin; the tab is passed to the success
                        // forward so the page reopens on it.
                        if(selectedTab == null){
                            selectedTab = "admin";
                        }
                        Map paramMap = new HashMap();
                        paramMap.put( "selectedTab", selectedTab );
                        return findForward(actionMapping, "success", paramMap);
                    }
                    catch (Exception e) {
                        throw new SfSystemException(e);
                    }
                } else {
                    // If we get here, that means the user has submitted a request to take action against a field/folder layout object.
                    FieldDO fieldDO;
                    // But first make sure that a field/folder layout object has been selected
                    String selectedFieldId = form.getSelectedField();

                    // Reset clears selectedField, so null means the user submitted without
                    // choosing any entry; the error is saved and the page redisplayed.
                    if (selectedFieldId == null) {
                        // tell them no field was selected.
                        errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.noFieldSelected"));
                    } else {
                      //"delete" command gets sent when it was never possible to present the admin page i,e no fields in DB
                        if (sfsubmit.equals("Delete") && (selectedFieldId.length() == 0)) {
                            SessionMessages.addSessionMessage(httpServletRequest, "admin.document.fieldDelete.success");
                            return findForward(actionMapping, "success");
                        } else if (sfsubmit.equals("Edit")) {
                            Map paramMap = new HashMap();
                            paramMap.put("fieldid", selectedFieldId);
                            // Edit forwards by id alone, without resolving what kind of object the
                            // id names.
                            return findForward(actionMapping, "editField", paramMap);
                        } else {
                            // If the user selected a field in the list, then they are
                            // really requesting an action against that selected field.

                            // Since GUID on jsp is immutable, test the type of object it is a proxy for
                            boolean fieldActionSucceeded = false;
                            // The page holds only a GUID, so the registry is asked which kind of
                            // key it stands for: a layout entry or a field.
                            ObjectKey objectKey = ServiceUtil.getApplicationRegistryService().getObjectKey(selectedFieldId);

                            // A layout entry is handled here only for Delete; other cases fall to
                            // the field check below, and anything matching neither branch leaves
                            // fieldActionSucceeded false.
                            if (objectKey instanceof FolderLayoutKey && sfsubmit.equals("Delete")) {
                                // A layout entry is deleted only when Delete was submitted.
                                fieldActionSucceeded = this.deleteFolderFieldOrLayoutSeparator((FolderLayoutKey) objectKey);
                            } else if (objectKey instanceof FieldKey) {
                                fieldDO = fieldService.getFieldData((FieldKey) objectKey, new UserSessionKey[]
                                        {sessionKey});
                                if (sfsubmit.equals("Disable")) {
                                    // Disable may refuse, adding its reason to errors and
                                    // returning false, so the page is redisplayed with that error.
                                    fieldActionSucceeded = handleDisableCommand(fieldDO,
                                            null,
                                            sessionKey,
                                            errors,
                                            httpServletRequest);
                                } else if (sfsubmit.equals("Enable")) {
                                    // Enable has no preconditions: the flag is cleared and the
                                    // field saved through the document service.
                                    fieldDO.setIsDisabled(false);
                                    docService.setFieldData(fieldDO, new UserSessionKey[]{sessionKey});
                                    SessionMessages.addSessionMessage(httpServletRequest, "admin.document.fieldEnable.success");
                                    fieldActionSucceeded = true;
                                } else if (sfsubmit.equals("Delete")) {
                                    // Exceptions from the delete propagate unwrapped, unlike those
                                    // in the ApplyChanges and SaveReviewers branches.
                                    docService.deleteField(fieldDO.getId(),
                                            new UserSessionKey[]
                                                    {sessionKey});
                                    SessionMessages.addSessionMessage(httpServletRequest, "admin.document.fieldDelete.success");
                                    fieldActionSucceeded = true;
                                }
                            }
                            // When no action succeeded, control falls through to saving errors and
                            // redisplaying the admin page.
                            if (fieldActionSucceeded) {
                                return findForward(actionMapping, "success");
                            }
                        }
                    }

                }
            }
        } else {
            // labelPopup is checked before fldly, so a request carrying both opens the popup for a
            // new separator.
            if ( httpServletRequest.getParameter("labelPopup") != null) {
            //else if label Popup avoid fetching preference
                return launchSeparatorPopup(actionMapping,httpServletRequest, dfKey, session, false );
            }
            else if ( httpServletRequest.getParameter("fldly") != null) {
                return launchSeparatorPopup(actionMapping,httpServletRequest, dfKey, session, true );
            }
            else{
                setSeparatorTypeInRequest(httpServletRequest, session, form);

                 try {
                    // Whatever value the preference service returns is exposed as reviewers; an
                    // InvalidUsernameException is only logged and the page still renders without
                    // that attribute.
                    String preference = (String)coreservice.getPreferenceValue(this.getRequestedObjectType(),null, dfKey, "Default_Document_Reviewers", new UserSessionKey[] {sessionKey});
                    httpServletRequest.setAttribute("reviewers", preference);
                }catch(InvalidUsernameException e1){
                    smLogger.error("InvalidUserNameException" +e1);
                }
            }
        }

        // Errors from the no-selection or disable checks reach the page here; with none, an empty
        // set is saved.
        saveErrors(httpServletRequest, errors);
        return findForward(actionMapping, "adminDocument");
    }
    /**
     * Reads the layout entry before deleting it so its type and name are still known for the
     * success message. Separators get a message key built from their field name, so a name of
     * columnSeparator gives admin.document.delete.columnSeparator.separator.success; other entries
     * share the field-delete message. Whenever it returns, it returns true; a failed lookup or
     * delete throws instead.
     */
    private boolean deleteFolderFieldOrLayoutSeparator(FolderLayoutKey folderLayoutKey) throws NoSuchObjectException {
        UserSessionKey sessionKey = getSessionKey();
        HttpServletRequest httpServletRequest = SfActionServlet.getRequest();
        FolderLayoutDO folderLayout = ServiceUtil.getFolderLayoutService().getFolderLayoutData(folderLayoutKey,
                new UserSessionKey[] {sessionKey});
        String folderLayoutType = folderLayout.getFieldType();
        ServiceUtil.getFolderLayoutService().deleteFolderLayout(folderLayoutKey, new UserSessionKey[] {sessionKey});
        if ("separator".equals(folderLayoutType)) {
            String fieldName = folderLayout.getFieldName();
            SessionMessages.addSessionMessage(httpServletRequest, "admin.document.delete." + fieldName + ".separator.success");
        } else {
            SessionMessages.addSessionMessage(httpServletRequest, "admin.document.fieldDelete.success");
        }
        boolean fieldActionSucceeded = true;

        return fieldActionSucceeded;
    }
    /**
     * Prepares the separator popup in one of two modes. For a new separator it takes the type from
     * the labelPopup parameter, stores it in the session and exposes the current number of layout
     * entries as layoutSize; for an edit it loads the entry named by the fldly parameter and
     * exposes its field name as the type and its label as currentLabel. Both modes forward to
     * separatorPopup.
     */
    private ActionForward launchSeparatorPopup(ActionMapping actionMapping,HttpServletRequest httpServletRequest, DocumentFolderKey folderKey, HttpSession session, boolean forEdit) throws NoSuchObjectException {
        if( ! forEdit) {
            String separatorType = this.getSanitizedParameter("labelPopup");
            List folderLayoutList = DocumentUtil.getDocFolderLayoutList(httpServletRequest, this.getSessionKey());
            httpServletRequest.setAttribute("separatorType", separatorType);
            httpServletRequest.setAttribute("folderKey", folderKey);
            httpServletRequest.setAttribute("layoutSize", folderLayoutList.size());
            // Saving the type in the session is what lets setSeparatorTypeInRequest preselect it
            // on later admin-page requests.
            session.setAttribute(SESSION_DEFAULT_SEPARATOR, separatorType);
        }
        else {
                String folderLayoutId = this.getSanitizedParameter("fldly");
                try {
                    FolderLayoutDO folderLayout = ServiceUtil.getFolderLayoutService().getFolderLayoutData(new
                        FolderLayoutKey(folderLayoutId), new UserSessionKey[]{this.getSessionKey()});
                    httpServletRequest.setAttribute("separatorType", folderLayout.getFieldName());
                    httpServletRequest.setAttribute("currentLabel", folderLayout.getFieldLabel());
                }
                catch (NoSuchObjectException e) {
                    // A missing layout id surfaces as SfSystemException rather than as the
                    // NoSuchObjectException the method declares.
                    throw new SfSystemException(e);
                }
                httpServletRequest.setAttribute("fldyId", folderLayoutId );
        }
        return findForward(actionMapping, "separatorPopup");
    }
    /**
     * Copies the session's separator type into the form and resolves its display text from the
     * DocMan messages; for example, rowSeparator looks up
     * admin.document.separator_type.value.rowSeparator. With no value or an empty one in the
     * session, sectionSeparator is used. Nothing here clears the session attribute, so the choice
     * persists for the rest of the session.
     */
    private void setSeparatorTypeInRequest(HttpServletRequest httpServletRequest, HttpSession session, AdminDocumentForm form) {
        if (! StringUtil.isEmpty((String)session.getAttribute(SESSION_DEFAULT_SEPARATOR))) {
            String separatorType = (String)session.getAttribute(SESSION_DEFAULT_SEPARATOR);
            form.setSeparatorType(separatorType);
            httpServletRequest.setAttribute("separatorTypeDisplay", MessageUtil.renderStringIfExists(httpServletRequest,
                    "DocMan",
                    "admin.document.separator_type.value." + separatorType));
        } else {
            httpServletRequest.setAttribute("separatorTypeDisplay", MessageUtil.renderStringIfExists(httpServletRequest,
                    "DocMan",
                    "admin.document.separator_type.value.sectionSeparator"));
            form.setSeparatorType("sectionSeparator");
        }
    }

    /**
     * Reorders the folder layout from the comma-separated GUID list in the form: each GUID's
     * position becomes its entry's display order. For example, ids g3,g1,g2 give g3 order 0, g1
     * order 1 and g2 order 2. The whole list, including entries whose GUID did not appear, is then
     * saved in one call.
     */
    private ActionForward applyChanges(HttpServletRequest httpServletRequest, ActionMapping actionMapping, AdminDocumentForm form,
                                       UserSessionKey sessionKey, DocumentFolderKey folderKey) throws Exception {
        List folderLayoutList = DocumentUtil.getDocFolderLayoutList(httpServletRequest, this.getSessionKey());
        // Indexing by GUID lets each submitted id find its layout object without a nested search.
        Map idFolderLayoutDOMap = new HashMap(folderLayoutList.size());
        for( Iterator itr = folderLayoutList.iterator(); itr.hasNext(); ) {
            FolderLayoutDO folderLayoutDO = (FolderLayoutDO)itr.next();
            idFolderLayoutDOMap.put(folderLayoutDO.getKey().getGuid(), folderLayoutDO);
        }
        String folderLayoutIds = form.getFolderLayoutIds();
        // A null folderLayoutIds throws NullPointerException here; an empty string yields one
        // empty id that matches nothing.
        String[] ids = folderLayoutIds.split(",");
        for( int i = 0; i < ids.length; i++ ) {
            String id = ids[i];
            FolderLayoutDO folderLayoutDO = ( FolderLayoutDO )idFolderLayoutDOMap.get(id);
            // Unknown ids are skipped but still use up their index, so later entries keep their
            // submitted positions and the order can have gaps.
            if ( folderLayoutDO != null) {
                folderLayoutDO.setDisplayOrder(i);
            }
        }
        // Entries absent from the submitted ids keep the display order they were loaded with.
        ServiceUtil.getFolderLayoutService().setFolderLayout(folderKey, folderLayoutList,  new UserSessionKey[] {sessionKey});
        SessionMessages.addSessionMessage(httpServletRequest, "admin.document.changeSaved.success");

        return findForward(actionMapping, "success");
    }

    private void setRequestAttributes(HttpServletRequest httpServletRequest, DocumentDO documentDO) {
        //Save project data in request
        httpServletRequest.setAttribute("projectData", getProjectData());
    }

    /**
     * Disables a field unless it must carry a value: a field marked required, or one required in
     * any workflow transition, is refused with a matching error added to errors, and only the
     * first applicable reason is reported. On success the field's disabled flag is saved through
     * the document service, a success message is queued and true is returned; a refusal returns
     * false and saves nothing.
     */
    public boolean handleDisableCommand(FieldDO fieldDO,
                                        DocumentDO documentDO,
                                        UserSessionKey sessionKey,
                                        ActionErrors errors,
                                        HttpServletRequest httpServletRequest) throws VersionMismatchException,
            FieldException,
            FieldValueAlreadyExistsException,
            FieldValueRequiredException,
            NoSuchObjectException,
            InvalidFieldValueException,
            ObjectAlreadyExistsException,
            FieldValueLengthException,
            InvalidFieldUserFilterException,
            InvalidDefaultFieldValueException,
            CannotDisableFieldException,
            DisabledAndRequiredException,
            InvalidFieldPatternException,
            InvalidParentFieldException,
            InvalidFlagFieldHierarchyException,
            FieldValueInUseException,
            DependencyViolationException,
            HiddenAndRequiredException {

        FieldService fieldService = ServiceUtil.getFieldService();
        DocumentService docService = ServiceUtil.getDocumentService();
        boolean disableField = false;

        // If this field is required, we cannot disable it because they must
        // have a value.
        if (fieldDO.getIsRequired()) {
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.invalid.requiredAndDisabled"));
        }
        // Is the field required in any transition?
        else if (fieldService.isFieldRequiredInAnyTransitions(fieldDO.key(), null, new UserSessionKey[]
                {sessionKey})) {
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.invalid.requiredInTransitionAndDisabled"));
        } else {
            // Change the display status
            disableField = true;
        }

        if (disableField) {
            // Update the disabled flag of the field
            fieldDO.setIsDisabled(true);
            docService.setFieldData(fieldDO, new UserSessionKey[]
                    {sessionKey});

            // store message for success
            SessionMessages.addSessionMessage(httpServletRequest, "admin.document.fieldDisable.success");
        }

        return disableField;
    }


}
