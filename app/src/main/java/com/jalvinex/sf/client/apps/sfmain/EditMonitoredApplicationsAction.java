package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.monitoring.service.MonitoringService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.DiscussionAppFolderType;
import com.jalvinex.sf.server.types.DiscussionApplication;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.DocumentAppFolderType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FrsAppFolderType;
import com.jalvinex.sf.server.types.FrsApplication;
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
 * Action to edit monitored applications.
 */
public class EditMonitoredApplicationsAction extends AbstractAction {
    /**
     * Attribute containing the list of activated application names.
     */
    public static final String APPLICATION_NAMES_ATTRIBUTE = "applicationNames";

    /**
     * Attribute containing whether user has any activated applications.
     */
    public static final String HAS_ANY_APPLICATIONS_ATTRIBUTE = "hasAnyApplications";


    /**
     * Handle input so that the user can select which applications to monitor.
     * <p/>
     * The selected tab on the My Settings page is passed in the "selectedTab" attribute.
     *
     * @param mapping      mapping to apply
     * @param form         dynamic bean with properties
     * @param request      servlet request
     * @param httpServletResponse         servlet response
     * @return forward to the list page, or to the monitoring settings page after a submit
     */
    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                             HttpServletResponse httpServletResponse) throws RBACPermissionDeniedException {
        // Null when no submit button value came with the request, so the null check below sends
        // such a request to the display branch.
        String submitMode = getSubmittedValue();
        EditMonitoredApplicationsForm applicationsForm = (EditMonitoredApplicationsForm)form;

        if (isSubmitted() && submitMode != null) {

            if (submitMode.equals("Save")) {
                Map applicationMonitoringState = applicationsForm.getApplicationMonitoringStateMap();
                Map originalApplicationMonitoringState = applicationsForm.getOriginalApplicationMonitoringStateMap();

                // Find applications that have a change in monitoring settings
                Set keys = originalApplicationMonitoringState.keySet();
                // Walks the original-state keys, so only applications whose original state came
                // back with the request are considered.
                for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
                    String appName = (String)iterator.next();
                    boolean originalState = applicationsForm.getOriginalApplicationMonitored(appName);
                    // Presence of a key counts as monitored, whatever its value. The form's reset
                    // gives a new empty map on each request, so only entries sent with this
                    // request are present.
                    boolean newState = applicationMonitoringState.containsKey(appName);

                    // Only applications whose state changed call the monitoring service and get a
                    // message. Unchanged ones cause no service call.
                    if (!(originalState == newState)) {

                        // Save the new monitoring subscription
                        String rootFolderName = getApplicationRootFolderName(appName);
                        FolderPath rootFolderPath = new FolderPath(getProjectPath(), rootFolderName); // NOPMD
                        // Looked up for both directions, but only the create call uses the key.
                        FolderKey folderKey = getCoreService().getFolderKey(rootFolderPath, new UserSessionKey[]{getSessionKey()});

                        try {
                            MonitoringService monitoringService = ServiceUtil.getMonitoringService();

                            if (newState) { // user clicked yes to monitor this application
                                // Only an application the user may view is monitored, as the list offers.
                                AccessControl.checkPermission(request,
                                        folderKey.getObjectType().findOperationByName("view.view"), rootFolderPath);
                                monitoringService.createMonitoringSubscription(rootFolderPath, folderKey, getUserName(), new UserSessionKey[]{getSessionKey()});

                                // The application title is rendered from the "application_title."
                                // key plus the application name, then HTML-unescaped before it
                                // goes into the message.
                                SessionMessages.addSessionMessage(request, "sfmain", "monitor_applications.message.createSubscription.success", StringEscapeUtils.unescapeHtml(MessageUtil.renderCommonString(request, "application_title." + appName)));
                            } else { // user clicked no to monitor this application
                                monitoringService.deleteMonitoringSubscription(rootFolderPath, getUserName(), new UserSessionKey[]{getSessionKey()});

                                SessionMessages.addSessionMessage(request, "sfmain", "monitor_applications.message.deleteSubscription.success", StringEscapeUtils.unescapeHtml(MessageUtil.renderCommonString(request, "application_title." + appName)));
                            }

                        } catch (InvalidUsernameException e) {
                            // Should never happen, since we are always submitting the current user's name
                            throw new SfSystemException(e);
                        }

                    }
                }
            }

            // User selected Save or Cancel, either way go to the regular list
            // view
            Map params = new HashMap();
            // Makes the settings page open on the applications tab after both Save and Cancel.
            params.put("selectedTab", "apps");
            return findForward(mapping, "myMonitoringSettings", params);
        } else {
            // populate the application names and status
            List appNames = new ArrayList(8);
            // Starts true so each visible application can clear it. It stays true only if every
            // visible application is monitored, and also when none is visible.
            applicationsForm.setAllApplications(true);
            // The order of these calls is the order of the application list on the page.
            checkApplicationStatus(applicationsForm, TrackerApplication.getName(), TrackerAppFolderType.CATEGORY_VIEW.VIEW, appNames);
            checkApplicationStatus(applicationsForm, TaskMgrApplication.getName(), TaskAppFolderType.CATEGORY_VIEW.VIEW, appNames);
            checkApplicationStatus(applicationsForm, ScmApplication.getName(), ScmAppFolderType.CATEGORY_VIEW.VIEW, appNames);
            checkApplicationStatus(applicationsForm, FrsApplication.getName(), FrsAppFolderType.CATEGORY_VIEW.VIEW, appNames);
            checkApplicationStatus(applicationsForm, DocManApplication.getName(), DocumentAppFolderType.CATEGORY_VIEW.VIEW, appNames);
            checkApplicationStatus(applicationsForm, WikiApplication.getName(), WikiAppFolderType.CATEGORY_VIEW.VIEW, appNames);
            checkApplicationStatus(applicationsForm, DiscussionApplication.getName(), DiscussionAppFolderType.CATEGORY_VIEW.VIEW, appNames);

            request.setAttribute(APPLICATION_NAMES_ATTRIBUTE, appNames);
            // True only if at least one check below passed its permission test.
            request.setAttribute(HAS_ANY_APPLICATIONS_ATTRIBUTE, appNames.size() != 0);
            request.setAttribute("selectedTab", "apps");
        }

        return findForward(mapping, "list");
    }

    /**
     * Check the user's view permission on an application at the top level. If view is allowed, add the application to the list.
     *
     * @param form    the form
     * @param appName the name of the application. Must be a valid application name.
     * @param operation    application view operation
     * @param appNames the list of activated application names
     */
    private void checkApplicationStatus(EditMonitoredApplicationsForm form, String appName, Operation operation, List appNames) { // NOPMD
        // A denied view permission is thrown by the permission check before the name is added, so
        // the application gets no list entry and no form state.
        try {
            String rootFolderName = getApplicationRootFolderName(appName);
            FolderPath folderPath = new FolderPath(getProjectPath(), rootFolderName); // NOPMD
            // The permission is checked before the folder key lookup, so no key is fetched for
            // denied applications.
            getAccessControlService().checkPermission(getUserName(), getProjectPath(), operation, folderPath, true, new UserSessionKey[]{getSessionKey()});
            FolderKey folderKey = getCoreService().getFolderKey(folderPath, new UserSessionKey[]{getSessionKey()});
            appNames.add(appName);

            MonitoringService monitoringService = ServiceUtil.getMonitoringService();
            boolean monitored = monitoringService.isObjectMonitoredByUser(getUserName(), folderPath, folderKey, new UserSessionKey[]{getSessionKey()});

            form.setApplicationMonitored(appName, monitored);
            // Current and original state start equal, so a Save with nothing touched changes
            // nothing.
            form.setOriginalApplicationMonitored(appName, monitored);
            // Logical AND across the calls: one unmonitored application makes it false for the
            // rest of this request.
            boolean allApps = form.isAllApplications() && monitored;
            form.setAllApplications(allApps);
        } catch (RBACPermissionDeniedException e) { // NOPMD
            // Do not add it to the application list
        } catch (InvalidUsernameException e) {
            // Should never happen, since we are always submitting the current user's name
            throw new SfSystemException(e);
        }
    }
}
