/*
 * Renders a saved integrated-application result for one page component. The component is loaded
 * from the "compId" parameter, and the caller must hold view permission on its page's folder. Its
 * settings supply the linked application and the page size, and the "paramName" parameter is
 * passed to the remote application as the query value. The result HTML, plus a "More" link when
 * the remote row count exceeds the page size, is stored in request attributes for the "view"
 * forward. A remote failure is logged and the view is still shown, without results.
 */
package com.jalvinex.sf.client.apps.page;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.page.service.PageService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.jalvinex.sf.client.apps.pluggable.PCEIntegratedAppData;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.page.PageComponentDO;
import com.jalvinex.sf.server.services.page.PageComponentSettingDO;
import com.jalvinex.sf.server.types.PageComponentKey;
import com.jalvinex.sf.server.types.PageType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SavedIntAppResultAction extends AbstractAction {

    /** Logger for this action. */
    private static Logger smLogger = Logger.getLogger(SavedIntAppResultAction.class);

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws NoSuchObjectException, RBACPermissionDeniedException {

        String paramName = request.getParameter("paramName");
        try {
            // Reinterprets the parameter's bytes as UTF-8 after they were read as ISO-8859-1
            // characters. If the parameter is missing, getBytes throws, the empty catch swallows
            // it and paramName stays null, which later skips the remote lookup.
            paramName = new String(paramName.getBytes("ISO-8859-1"),"UTF-8");
        } catch (Exception e) {
        }

        String compId = request.getParameter("compId");
        PageService pageApp = ServiceUtil.getPageService();
        // The component must be loaded before the permission check, because the folder path
        // checked comes from it.
        PageComponentDO compDO = pageApp.getPageComponentData(new PageComponentKey(compId),
                new UserSessionKey[] { getSessionKey() }); 
        // The component shows on its page, so its result needs the page's view permission.
        AccessControl.checkPermission(request, PageType.CATEGORY_VIEW.VIEW, compDO.getPath().getFolderPath());

        try {
            // Only RemoteException is caught here, so a remote outage still renders the view;
            // NoSuchObjectException still propagates out of the action.
            getIntegratedAppResults(compDO.getSettings(),request,paramName);
        } catch (RemoteException e) {
            smLogger.error("Failed to fetch integrated application results for component " + compId, e);
        }

        return findForward(actionMapping, "view");
    }

    /**
     * Puts the integrated application results for the component settings into the request.
     *
     * @param resultList the page component settings
     * @param request the request
     * @param paramValue the parameter value passed to the integrated application
     * @throws RemoteException 
     */
    private void getIntegratedAppResults(List resultList,HttpServletRequest request, String paramValue) throws RemoteException, NoSuchObjectException {
        // Scans all settings; if a key occurs more than once, the last value wins, and an unset
        // page size stays 0.
        Iterator it = resultList.iterator();
        int itemsPerPage = 0;
        String projectLink = null;
        String htmlResult = null;

        while(it.hasNext()){
            PageComponentSettingDO pageSetDO = (PageComponentSettingDO)it.next();
            if(pageSetDO.getSettingKey().equals("intAppNoOfItems")){
                // A non-numeric value throws NumberFormatException out of the action.
                itemsPerPage = Integer.parseInt(pageSetDO.getSettingValue());
            }
            if (pageSetDO.getSettingKey().equals("intAppLink")){
                projectLink = pageSetDO.getSettingValue();
            }
        }
        
        // Without a link setting or a parameter value, no attributes are set and the view renders
        // without results.
        if(projectLink != null && paramValue != null){            
            PluggableService plugCompObj = ServiceUtil.getPluggableService();
            // The link id is mapped to the id of the project whose data is queried; that project's
            // path and locked state are passed on together with the page size.
            String projectId = plugCompObj.getProjectIdByLinkId(projectLink, new UserSessionKey[] { getSessionKey() });
            
            ProjectDO projDO = getCoreService().getProjectData(new ProjectKey(projectId),new UserSessionKey[] { getSessionKey() });

            PCEIntegratedAppData intAppData = new PCEIntegratedAppData();
            String intAppResults = intAppData.handleIntegratedAppRemoteService(getSessionKey(), projectLink, paramValue,projectId,itemsPerPage,projDO.getPath().getProjectPathString(),projDO.getLocked());

            // Both values are read from intAppData after the remote call has run.
            String rowCount = intAppData.getRowCount();
            String url = intAppData.getQueryLink();

            // Example: with page size 10 and row count "25", 25 > 10 so the link is added; with
            // "10" it is not. A page size of 0 adds the link whenever the count is above zero.
            if(url != null && rowCount != null && Integer.parseInt(rowCount) > itemsPerPage){
                // The URL is attribute-encoded because it is placed inside markup that the view
                // writes out.
                String linkUrl = "<a href=\""+escapeAttribute(url)+"\" target=\"_self\">More</a>";
                request.setAttribute("moreLink",linkUrl);
            }

            // Stored even when intAppResults is null.
            request.setAttribute("intAppResults", intAppResults);
        }                                
    } 

    /**
     * Encodes a value for use inside a double-quoted HTML attribute.
     *
     * @param value the value to encode
     * @return the encoded value
     */
    private static String escapeAttribute(String value) {
        // One pass over the input, so entities it produces are never encoded again. Example: a&b"c
        // becomes a&amp;b&quot;c.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                // Single quotes are encoded too, so the result also fits inside a single-quoted
                // attribute.
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
