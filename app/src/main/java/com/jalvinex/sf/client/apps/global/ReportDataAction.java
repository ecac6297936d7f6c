/*
 * Builds a JSON reply for a site-wide report request and passes it to the "reportData" view as the
 * "json" request attribute. When report generation is disabled it forwards to "404" before reading
 * any parameters. Otherwise login and report view permission are checked. The request_action
 * parameter then chooses between rendering a report by id and rendering data for a report family
 * over a date range.
 */
package com.jalvinex.sf.client.apps.global;

import com.jalvinex.sf.client.common.JSONRenderer;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.types.ReportType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

public class ReportDataAction extends AbstractAction {

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping,
            ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) throws RBACPermissionDeniedException {

        UserSessionKey sessionKey = getSessionKey();
        
        ConfigurationDO configurationDO = SfConfiguration.getConfiguration();
        // The configuration switch is checked before login or permission, so a disabled feature
        // gives the same 404 to everyone.
        if (!configurationDO.getReportsEnableReportGeneration()) {
            return findForward(actionMapping, "404");
        }
        
        String reportId = request.getParameter("report_id");
        String reportFamily = request.getParameter("report_family");
        String requestAction = request.getParameter("request_action");
        String startDate = request.getParameter("start_date");
        String endDate = request.getParameter("end_date");
        String timeScale = request.getParameter("time_scale");
        
        JSONObject json;
        
        // A user who is not logged in gets a refresh response instead of an error message.
        if (!isLoggedIn()) {
            json = ReportingJSONRenderer.renderRefresh();
        }
        else if (isSuperUser() || AccessControl.hasSiteWideGeneralPermission(request, ReportType.CATEGORY_VIEW.VIEW)) {
            if ("load".equals(requestAction)) {
                json = ReportingJSONRenderer.renderReport(request, sessionKey, reportId, "global");
            }
            else if ("data".equals(requestAction)) {
                // The user's date pattern is passed along with the raw start and end date strings.
                String datePattern = DateUtil.getDatePattern(request, RequestUtil.getUserData(request));
                json = ReportingJSONRenderer.renderReportData(request, sessionKey, reportFamily, startDate, endDate, datePattern, timeScale, null);
            }
            else {
                // An unmatched action is echoed in the message, for example "foo" gives "Unknown
                // request action: foo", and a missing parameter gives "Unknown request action:
                // null".
                json = JSONRenderer.renderErrorMessage("Unknown request action: " + requestAction);
            }
        }
        else {
            json = ReportingJSONRenderer.renderErrorMessage("No Permssion");
        }

        // Every branch, the error ones included, carries request_action back in the reply, even
        // when it is null.
        json.put("request_action", requestAction);
        
        request.setAttribute("json", json.toString());
        return actionMapping.findForward("reportData");
    }

}
