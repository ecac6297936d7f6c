package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.struts.AbstractPopupAction;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SynchronizeSystemProgressAction extends AbstractPopupAction
{
    public static final String PROGRESS_GUID_NAME = "synchronizeSystemProgressGuid";

    @Override
    public ActionForward executePopup(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception
    {

        // Attempt to pull it out of the cache
        String progressGuid = request.getParameter(PROGRESS_GUID_NAME);

        SynchronizeSystemProgress progress = null;
        // A null or empty guid parameter falls back to the "progressCacheKey" request attribute;
        // without either the page gets the placeholder progress below.
        if(progressGuid == null || "".equals(progressGuid))
        {
            progressGuid = (String)request.getAttribute("progressCacheKey");
        }
        if(progressGuid != null && !"".equals(progressGuid))
        {
            progress = (SynchronizeSystemProgress)CacheManager.getObject(CacheGroup.SFMAIN, request, progressGuid);
        }

        // When nothing is found, the page gets a fresh progress with an initializing message, and
        // "cancel" is set to stop automatic refresh.
        if (progress == null)
        {
            //add special context param to disable automatic action refresh in context when synchronization is over

            request.setAttribute("cancel", "true");

            progress = new SynchronizeSystemProgress();
            progress.addMessage("synchronize_system_progress.initialize", null);
        }

        request.setAttribute("updateProgress", progress);
        request.setAttribute("progressGuidName", PROGRESS_GUID_NAME);

        return findForward(actionMapping, "view");
    }
}
