/*
 * Admin page for the in-process profiler. After requiring global view permission, it applies an
 * optional action: clear the page and SOAP records, or turn query, API or event profiling on or
 * off. It then reports the three profiling flags and shows either recent activity lists or one
 * record's profile. With neither a page nor a soapRequest parameter, both lists are shown. With
 * page, the matching page record's details are shown, or else the page list. With soapRequest, the
 * matching SOAP record is shown, or else the SOAP list.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.profiler.PageRecord;
import com.galroto.ctf.base.profiler.ProfileObject;
import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.profiler.SoapRecord;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Show profiling information for the last few requests.
 *
 */
public class RecentActivityAction
    extends AbstractAction {

    @SuppressWarnings("unchecked")
    @Override
    public ActionForward protectedExecute(ActionMapping mapping,
                                          ActionForm form,
                                          HttpServletRequest request,
                                          HttpServletResponse response) throws RBACPermissionDeniedException {

        requireGlobalViewPerm();
        String action = request.getParameter("action");
        // The action is applied before the flags are read below, so the page shows the state just
        // set. A missing or unknown action changes nothing.
        if ("clear".equals(action)) {
            PageRecord.clearPageRecords();
            SoapRecord.clearSoapRecords();
        }
        else if ("enableQueryProfiling".equals(action)) {
            ProfileObject.enableQueryProfiling();
        }
        else if ("disableQueryProfiling".equals(action)) {
            ProfileObject.disableQueryProfiling();
        }
        else if ("enableApiProfiling".equals(action)) {
            ProfileObject.enableApiProfiling();
        }
        else if ("disableApiProfiling".equals(action)) {
            ProfileObject.disableApiProfiling();
        }
        else if ("enableEventProfiling".equals(action)) {
            ProfileObject.enableEventProfiling();
        }
        else if ("disableEventProfiling".equals(action)) {
            ProfileObject.disableEventProfiling();
        }

        request.setAttribute("queryProfilingEnabled", ProfileObject.isQueryProfilingEnabled());
        request.setAttribute("apiProfilingEnabled", ProfileObject.isApiProfilingEnabled());
        request.setAttribute("eventProfilingEnabled", ProfileObject.isEventProfilingEnabled());

        String page = request.getParameter("page");
        String soapRequest = request.getParameter("soapRequest");
        request.setAttribute("page", page);
        request.setAttribute("soapRequest", soapRequest);
        boolean havePage = !StringUtil.isEmpty(page);
        boolean haveSoapRequest = !StringUtil.isEmpty(soapRequest);

        if (!haveSoapRequest) {
            List pageActivityList = PageRecord.getPageActivityList();
            // trim activity records to get rid of the activity record of THIS page
            if (pageActivityList.size() > 0) pageActivityList.remove(pageActivityList.size() - 1);
            if (havePage) {
                // A non-numeric page parameter makes parseLong throw NumberFormatException, which
                // is not caught here.
                long pageRecordId = Long.parseLong(page);
                Iterator iterator = pageActivityList.iterator();
                while (iterator.hasNext()) {
                    PageRecord pageRecord = (PageRecord) iterator.next();
                    // Records are found by a linear scan on id, and the first match forwards to
                    // the detail view. If none matches, control falls through to the page list.
                    if (pageRecord.getId() == pageRecordId) {
                        request.setAttribute("profileObject", pageRecord.getPageProfile());
                        return findForward(mapping, "showPageRecordDetails");
                    }
                }
            }
            request.setAttribute("recentActivity", pageActivityList);
        }

        if (!havePage) {
            List soapActivityList = SoapRecord.getSoapActivityList();
            if (haveSoapRequest) {
                // A non-numeric soapRequest parameter also throws NumberFormatException here.
                long soapRecordId = Long.parseLong(soapRequest);
                Iterator iterator = soapActivityList.iterator();
                while (iterator.hasNext()) {
                    SoapRecord soapRecord = (SoapRecord) iterator.next();
                    // SOAP records are matched on the id of their request profile rather than on
                    // the record, and that same profile is what gets shown.
                    if (soapRecord.getSoapRequestProfile().getId() == soapRecordId) {
                        request.setAttribute("profileObject", soapRecord.getSoapRequestProfile());
                        return findForward(mapping, "showPageRecordDetails");
                    }
                }
            }
            // Reached whenever no page was requested. For example, with soapRequest=7 and no
            // matching record, the full SOAP list is shown.
            request.setAttribute("recentSoapActivity", soapActivityList);
        }

        return findForward(mapping, "showPageRecordList");
    }
}
