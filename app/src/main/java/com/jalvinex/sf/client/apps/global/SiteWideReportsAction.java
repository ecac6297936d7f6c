/*
 * Lists the site-wide datamart reports, keeping one per object type, and passes them to the
 * "siteWideReports" view as "reportsList". Access needs super user status or site-wide report view
 * permission, and the feature must be enabled in configuration. All reports come from the datamart
 * service in one call and are reduced in a map keyed by object type.
 */
package com.jalvinex.sf.client.apps.global;

import com.galroto.ctf.datamart.service.DatamartService;
import com.jalvinex.sf.client.apps.datamart.DatamartUtils;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.datamart.DatamartReportDO;
import com.jalvinex.sf.server.types.ReportType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SiteWideReportsAction extends AbstractAction {

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) 
        throws RBACPermissionDeniedException {

        // Permission is checked before the configuration switch, so an unauthorized user is denied
        // even when reports are disabled.
        if (!isSuperUser() && !AccessControl.hasSiteWideGeneralPermission(request, ReportType.CATEGORY_VIEW.VIEW)) {
            throw new RBACPermissionDeniedException();
        }

        UserSessionKey sessionKey = getSessionKey();
        
        ConfigurationDO configurationDO = SfConfiguration.getConfiguration();
        // An authorized user gets the "404" forward when report generation is turned off.
        if (!configurationDO.getReportsEnableReportGeneration()) {
            return findForward(actionMapping, "404");
        }
        
        DatamartService datamart = ServiceUtil.getDatamartService();
        Collection<DatamartReportDO> allReports = 
            datamart.getAllSiteWideReports(new UserSessionKey[] { sessionKey });
        Map<String, DatamartReportDO> reports = new HashMap<String, DatamartReportDO>();
        // For reports A then B of the same object type, B replaces A only if hasFinerResolution(B,
        // A) is true; otherwise the report seen first stays.
        for (DatamartReportDO report : allReports) {
            // For each object type only present the report with the finest resolution
            if (reports.containsKey(report.getObjectType())) {
                if (DatamartUtils.hasFinerResolution(report, reports.get(report.getObjectType())))
                    reports.put(report.getObjectType(), report);
                    
            }
            else {
                reports.put(report.getObjectType(), report);
            }
        }
        List<DatamartReportDO> reportList = new ArrayList<DatamartReportDO>();
        // HashMap values have no defined order, so the list order need not follow the order the
        // service returned.
        reportList.addAll(reports.values());
        request.setAttribute("reportsList", reportList);
        return actionMapping.findForward("siteWideReports");
    }

}
