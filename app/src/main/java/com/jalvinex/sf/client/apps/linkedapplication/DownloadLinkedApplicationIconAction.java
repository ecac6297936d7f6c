/*
 * Sends the icon of the linked application identified by the current item key. The service returns
 * the stored-file record for that application. When there is none, the browser is redirected to a
 * fixed default image. Otherwise the record's MIME type, file name and raw file id go to the
 * shared download helper, which writes the response. Both paths return null because the response
 * has already been produced.
 */
package com.jalvinex.sf.client.apps.linkedapplication;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.linkedapplication.service.LinkedApplicationService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SfResponseUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.types.LinkedApplicationKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Handles the download_linked_application_icon event.
 */
public class DownloadLinkedApplicationIconAction extends AbstractAction {

    /**
     * This path goes to sendRedirect unchanged. A leading slash makes it relative to the servlet
     * container root, not to the web application's context path.
     */
    private static final String DEFAULT_ICON = "/sf-images/project/project-linked-applications.png";

    /**
     * Handles the download_linked_application_icon event.
     *
     * @param actionMapping
     *            the Struts <code>ActionMapping</code> object for this object.
     * @param actionForm
     *            the Struts <code>ActionForm</code>
     * @param request
     *            the <code>HttpServletRequest</code> object
     * @param response
     *            the <code>HttpServletResponse</code> object
     * @return the Struts <code>ActionForward</code> object.
     * @throws NoSuchObjectException
     * @throws IOException
     * @throws RBACPermissionDeniedException
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws NoSuchObjectException,
            RBACPermissionDeniedException, IOException {
        LinkedApplicationService linked = ServiceUtil.getLinkedApplicationService();
		// The item key of the current request is wrapped as a linked-application key; no separate
		// id parameter is read.
		LinkedApplicationKey itemKey = new LinkedApplicationKey(getItemKey());

		// A null result means the application has no stored icon, and the default image is used
		// instead.
		StoredFileDO iconData = linked.getLinkedApplicationIconData(itemKey, getSessionKey());
		if (iconData == null) {
			response.sendRedirect(DEFAULT_ICON);
			return null;
		}
		SfResponseUtil.doFileDownload(request, response, iconData.getMimeType(),
				iconData.getFileName(), iconData.getRawFileId(), false);
		// Returning null tells Struts not to forward, since the download helper has already
		// written the response.
		return null;
    }
}
