/*
 * Shows page requests currently in progress, either as a page or as JSON data. After a global view
 * permission check, a request with a non-empty "json" parameter gets the active page profiles
 * serialized into a JSON string on the request and the "json" forward. Without that parameter only
 * the "showLiveActivity" forward is returned, so the page is expected to fetch its data through a
 * second request carrying "json".
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.profiler.PageRecord;
import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.JsonUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Shows the live processing.
 */
public class LiveActivityAction extends AbstractAction {

    /**
     * The path info of this action.
     */
    public static final String PATH_INFO = "/liveActivity";

    /**
     * @see com.jalvinex.sf.client.struts.AbstractAction#protectedExecute(ActionMapping, ActionForm, HttpServletRequest, HttpServletResponse)
     */
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm actionForm,
                                             HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException {
        // The permission check runs before either branch, so the page and its JSON data need the
        // same permission.
        requireGlobalViewPerm();
        if (!StringUtil.isEmpty(request.getParameter("json"))) {
            List activePageProfiles = PageRecord.getActivePageProfiles();
            StringBuffer json = new StringBuffer();
            // These property names are left out when each profile is serialized, including the
            // parent and children links between profiles and the XML, HTML and summary forms.
            Set exclusions = new HashSet();
            exclusions.add("xmlRepresentation");
            exclusions.add("xmlRepresentationStartTag");
            exclusions.add("xmlRepresentationEndTag");
            exclusions.add("htmlRepresentation");
            exclusions.add("querySummary");
            exclusions.add("parent");
            exclusions.add("children");
            exclusions.add("apiTransitionSummary");
            JsonUtil.toJsonCollection(json, activePageProfiles, exclusions);
            // The result wraps the array in an object with the server time in milliseconds, for
            // example {currentDate:1700000000000, pageData:[...]}; the keys are written without
            // quotes.
            request.setAttribute("json", "{currentDate:" + System.currentTimeMillis() + ", pageData:" + json.toString() + "}");
            return findForward(mapping, "json");
        } else {
            return findForward(mapping, "showLiveActivity");
        }
    }
}
