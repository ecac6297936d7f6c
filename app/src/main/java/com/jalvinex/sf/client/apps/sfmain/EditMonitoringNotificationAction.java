package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.DiscussionAppFolderType;
import com.jalvinex.sf.server.types.DiscussionApplication;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.DocumentAppFolderType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FrsAppFolderType;
import com.jalvinex.sf.server.types.FrsApplication;
import com.jalvinex.sf.server.types.MonitoringSubscriptionType;
import com.jalvinex.sf.server.types.ScmAppFolderType;
import com.jalvinex.sf.server.types.ScmApplication;
import com.jalvinex.sf.server.types.TaskAppFolderType;
import com.jalvinex.sf.server.types.TaskMgrApplication;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiAppFolderType;
import com.jalvinex.sf.server.types.WikiApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action to edit project-wide monitoring notification settings. Handle input so that the user can select the notification mode specified for that application
 */
public class EditMonitoringNotificationAction extends AbstractAction {

    /**
     * Attribute containing the list of application names to be displayed.
     */
    public static final String APPLICATION_NAMES_ATTRIBUTE = "applicationNames";

    /**
     * Attribute containing whether user has any activated applications.
     */
    public static final String HAS_ANY_APPLICATIONS_ATTRIBUTE = "hasAnyApplications";

    /**
     * Attribute containing the list of valid transport choices.
     */
    public static final String NOTIFICATION_CHOICE_LIST_ATTRIBUTE = "preferenceChoices";

    /**
     * Insertion order is kept, so the choices show on the page in this order. The same set is also
     * the list of values accepted on Save.
     */
    private static Set smTransportChoiceSet = new LinkedHashSet();
    static {
        // "default" is never stored. It stands for an unset preference, written as null on save
        // and shown again when the stored value is empty.
        smTransportChoiceSet.add("default");
        smTransportChoiceSet.add("email");
        smTransportChoiceSet.add("digest");
        smTransportChoiceSet.add("none");
    }


    /**
     * Handle input so that the user can select the notification mode specified for that application
     *
     * @param mapping     mapping to apply
     * @param form        form
     * @param request     servlet request
     * @param httpServletResponse        servlet response
     * @return forward to the list page, or to the monitoring settings page after a submit
     */
    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse httpServletResponse) {
        String submitMode = getSubmittedValue();
        MapForm pluginForm = (MapForm)form;

        // Cancel or any other submit value falls through to the redirect without writing
        // preferences.
        if (isSubmitted() && submitMode != null) {
            // Process the edit form
            if (submitMode.equals("Save")) {
                // Application names come from the submitted map, so every name is checked against
                // its original value and the allowed choices before anything is written.
                Set entrySet = pluginForm.getMap().keySet();
                for (Iterator iterator = entrySet.iterator(); iterator.hasNext();) {
                    String appName = (String)iterator.next();
                    String notificationChoice = pluginForm.getValue(appName);

                    // Unchanged choices are skipped, so only edited applications get a write and a
                    // message.
                    if (notificationChoice.equals(pluginForm.getOriginalValue(appName))) {
                        continue;
                    }

                    // An unknown choice is reported with an error message and skipped. The other
                    // applications are still processed.
                    if (!smTransportChoiceSet.contains(notificationChoice)) {
                        SessionMessages.addSessionMessage(request, "sfmain", "edit_monitoring_notification.message.badChoice.error", notificationChoice);
                        continue;
                    }

                        String rootFolderName = getApplicationRootFolderName(appName);
                        FolderPath folderPath = new FolderPath(getProjectPath(), rootFolderName); // NOPMD
                        FolderKey folderId = getCoreService().getFolderKey(folderPath, new UserSessionKey[]{getSessionKey()});

                        // Maps "default" to null so the stored preference is cleared rather than
                        // set to the literal word.
                        if ("default".equals(notificationChoice)) {
                            notificationChoice = null;
                        }
                        try {
                            // Stored per user and per application root folder under the
                            // "monitorNotification" preference name.
                            getCoreService().setPreference(MonitoringSubscriptionType.getType(),
                                    getUserName(), folderId, "monitorNotification",
                                    notificationChoice, new UserSessionKey[]{getSessionKey()});
                        } catch (InvalidUsernameException e) {
                            // Should never happen, since we are always submitting the current user's name
                            throw new SfSystemException(e);
                        }
                        SessionMessages.addSessionMessage(request, "sfmain", "edit_monitoring_notification.message.changed.success", StringEscapeUtils.unescapeHtml( MessageUtil.renderCommonString(request, "application_title." + appName)));
                    }
                }
            // fall through if submit mode == cancel

            // redisplay the original list page
            Map params = new HashMap();
            // Reopens the settings page on the notification tab.
            params.put("selectedTab", "notification");
            return findForward(mapping, "myMonitoringSettings", params);
        } else {
            // populate the application names and status
            List appNames = new ArrayList(8);
            // The order of these calls is the order of the application list on the page.
            checkApplicationStatusAndPreference(pluginForm, TrackerApplication.getName(), TrackerAppFolderType.CATEGORY_VIEW.VIEW, appNames);
            checkApplicationStatusAndPreference(pluginForm, TaskMgrApplication.getName(), TaskAppFolderType.CATEGORY_VIEW.VIEW, appNames);
            checkApplicationStatusAndPreference(pluginForm, ScmApplication.getName(), ScmAppFolderType.CATEGORY_VIEW.VIEW, appNames);
            checkApplicationStatusAndPreference(pluginForm, FrsApplication.getName(), FrsAppFolderType.CATEGORY_VIEW.VIEW, appNames);
            checkApplicationStatusAndPreference(pluginForm, DocManApplication.getName(), DocumentAppFolderType.CATEGORY_VIEW.VIEW, appNames);
            checkApplicationStatusAndPreference(pluginForm, WikiApplication.getName(), WikiAppFolderType.CATEGORY_VIEW.VIEW, appNames);
            checkApplicationStatusAndPreference(pluginForm, DiscussionApplication.getName(), DiscussionAppFolderType.CATEGORY_VIEW.VIEW, appNames);

            request.setAttribute(APPLICATION_NAMES_ATTRIBUTE, appNames);
            request.setAttribute(HAS_ANY_APPLICATIONS_ATTRIBUTE, appNames.size() != 0);
            // The same set used to check submitted values, so the page offers only choices Save
            // accepts.
            request.setAttribute(NOTIFICATION_CHOICE_LIST_ATTRIBUTE, smTransportChoiceSet);
            request.setAttribute("selectedTab", "notification");
        }

        return findForward(mapping, "list");
    }


    /**
     * Convenience method to check the user's view permission on a root folder of an application. If view is allowed, add the application to the list to be displayed.
     *
     * @param form        form
     * @param appName     the name of the application. Must be a valid application name.
     * @param operation       the view operation to check
     * @param appNames    the list of activated application names
     */
    private void checkApplicationStatusAndPreference(MapForm form, String appName, Operation operation, List appNames) { // NOPMD
        try {
            String rootFolderName = getApplicationRootFolderName(appName);
            FolderPath folderPath = new FolderPath(getProjectPath(), rootFolderName); // NOPMD
            // Here the folder key is fetched before the permission check, so the lookup also runs
            // for applications the user cannot view.
            FolderKey folderId = getCoreService().getFolderKey(folderPath, new UserSessionKey[]{getSessionKey()});
            getAccessControlService().checkPermission(getUserName(), getProjectPath(), operation, folderPath, true, new UserSessionKey[]{getSessionKey()});
            appNames.add(appName);

            String preference = (String)getCoreService().getPreferenceValue(MonitoringSubscriptionType.getType(),
                    getUserName(), folderId, "monitorNotification", true, new UserSessionKey[]{getSessionKey()});
            // Null or empty means no preference is set. It is shown as "default", matching the
            // null written when "default" is saved.
            if (StringUtil.isEmpty(preference)) {
                preference = "default";
            }
            form.setValue(appName, preference);
            // Current and original values start equal, so Save writes only choices the user
            // changed.
            form.setOriginalValue(appName, preference);
        } catch (RBACPermissionDeniedException e) { // NOPMD
            // Do not add it to the application list
        } catch (InvalidUsernameException e) {
            // Should never happen, since we are always submitting the current user's name
            throw new SfSystemException(e);
        }
    }

}
