/*
 * Sends recorded page profiling data to the browser as XML. The "page" request parameter selects
 * either a single record by its numeric id or, with "all", the full activity dump. A missing
 * parameter or an id matching no record forwards to the record list page instead. After writing
 * the XML the method returns null, so Struts forwards nowhere and the written response stands.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.profiler.PageRecord;
import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ExportActivityAction extends AbstractAction {


    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws RBACPermissionDeniedException {
        // The site's page activity is shown to site administrators alone, as on the live activity page.
        requireGlobalViewPerm();

        String pageIdStr = request.getParameter("page");
        if (StringUtil.isEmpty(pageIdStr)) {
            return findForward(mapping, "showPageRecordList");
        }
        String xmlDump = null;
        if (!"all".equals(pageIdStr)) {
            // A non-numeric page parameter makes Long.parseLong throw NumberFormatException, which
            // is not caught here.
            long pageRecordId = Long.parseLong(pageIdStr);
            PageRecord pageRecord = null;
            List pageActivityList = PageRecord.getPageActivityList();
            // This is a linear search; when no id matches, pageRecord is left holding the last
            // element of the list, which is why the id is checked again below.
            for (Iterator iterator = pageActivityList.iterator(); iterator.hasNext();) {
                pageRecord = (PageRecord) iterator.next();
                if (pageRecord.getId() == pageRecordId) {
                    break;
                }
            }

            // The list may be empty, leaving no record to check
            if (pageRecord != null && pageRecord.getId() == pageRecordId) {
                xmlDump = pageRecord.getPageProfile().getXmlRepresentation();
            }
        } else {
            xmlDump = PageRecord.getPageActivityXmlRepresentation();
        }
        // A null dump means the requested id was not found, so the user is sent back to the list.
        if (xmlDump != null) {
            try {
                response.setContentType("text/xml");
                Writer writer = response.getWriter();
                writer.write(xmlDump);
            } catch (IOException e) {
                // The I/O failure is rethrown wrapped in SfSystemException, which the method does
                // not declare.
                throw new SfSystemException(e);
            }
        } else {
            return findForward(mapping, "showPageRecordList");
        }

        // Returning null tells Struts the response has already been written and no forward is
        // wanted.
        return null;
    }

}
