/*
 * Struts action that loads a planning folder's summary counts and hands them to the view forwarded
 * as success, together with the project title, the help topic and a formatted current timestamp.
 * It first requires the tracker view permission on the project's tracker folder. It may then
 * switch the request locale to the graph locale, so the labels and the timestamp render in it. The
 * summary comes from the planning folder service for the current project key and folder path,
 * under the user's session key.
 */
package com.jalvinex.sf.client.apps.planning;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.dataobject.planning.PlanningFolderSummaryData;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.jalvinex.sf.client.apps.global.GraphUtils;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ChartCapacityDataAction extends AbstractAction
{
    /**
     * {@inheritDoc}
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException,
            NoSuchObjectException, PermissionDeniedException
    {
        // A planning folder's charts show its trackers' data, so they need the tracker view
        // permission, as the planning folder's page does.
        AccessControl.checkPermission(request, TrackerAppFolderType.CATEGORY_VIEW.VIEW,
                TrackerApplication.getApplicationFolder(getProjectPath()));
        // A null graph locale leaves the request locale unchanged.
        Locale graphLocale = GraphUtils.getGraphLocale(request);
        if (graphLocale != null)
        {
            setLocale(request, graphLocale);
        }

        PlanningFolderService planningApp = ServiceUtil.getPlanningFolderService();

        PlanningFolderSummaryData stats = planningApp.getPlanningFolderSummaryCounts(getProjectKey().getGuid(),
                getFolderPath(), false, new UserSessionKey[] { getSessionKey() });

        request.setAttribute("summary", stats);
        request.setAttribute("projectTitle", getProjectData().getTitle());
        request.setAttribute("helpTopic", getHelpTopicPathAndId());

        // Build up timestamp
        UserDO currUser = RequestUtil.getUserData(request);
        // The pattern comes from the current user's settings and the zone from the display
        // timezone; a new SimpleDateFormat is built on each call, and since that class is not
        // thread-safe no instance is shared across requests.
        DateFormat formatter = new SimpleDateFormat(DateUtil.getDateTimePattern(request, currUser));
        formatter.setTimeZone(DateUtil.getDisplayTimezone(request));
        request.setAttribute("timestamp", formatter.format(new Date()));

        // The success forward is resolved from the action mapping's configuration.
        return findForward(actionMapping, "success");
    }
}
