/*
 * Resolves the object named in the URL after "/auditLog/" into an ObjectKey, stores it in the
 * "auditObject" request attribute that AuditHistoryController reads, and forwards to "auditLog".
 * The caller needs the site-wide system tools view permission, and a blank or unresolvable name
 * ends in an InvalidUrlException.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.ReservedParams;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.InvalidUrlException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.SysToolsType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action called from audit log view. Gathers info needed and passes it
 * to the auditLog jsp tile.
 * <p/>
 * <pre>Path: /auditLog/&lt;object&gt;</pre>
 *
 */
public class AuditLogAction extends AbstractAction {
    /*
     * (non-Javadoc)
     * @see
     * com.jalvinex.sf.client.struts.AbstractAction
     * #protectedExecute(org.apache.struts.action.ActionMapping,
     * org.apache.struts.action.ActionForm,
     * javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping,
        ActionForm actionForm,
        HttpServletRequest httpServletRequest,
        HttpServletResponse httpServletResponse)
        throws NoSuchObjectException, InvalidUrlException,
        RBACPermissionDeniedException {

        // if pathInfo is "/auditLog/MyProject" reqPath = "MyProject"
        String pathInfo = httpServletRequest.getPathInfo();
        // Strips the fixed prefix; "/auditLog/proj1/" becomes "proj1/" here and "proj1" below, and
        // only one trailing slash is removed.
        String reqPath = pathInfo.substring("/auditLog/".length());
        if (reqPath.endsWith("/")) {
        	reqPath = reqPath.substring(0, reqPath.length() - 1); // strip trailing slash
        }


        // Checked before the name is resolved, so a caller without the permission is refused
        // whatever the URL holds.
        checkGeneralSiteWidePermission(SysToolsType.CATEGORY_VIEW.VIEW);

        final ObjectKey objectKey;
        // An empty remainder, as from "/auditLog/", skips the lookup and leaves objectKey null.
        if (reqPath != null && reqPath.length() != 0) {
            objectKey = ReservedParams.getSpecifiedObjectKey(getSessionKey(), reqPath);
        } else {
            objectKey = null;
        }

        // Covers both the empty name and a name that ReservedParams could not turn into a key.
        if (objectKey == null) {
            throw new InvalidUrlException(httpServletRequest.getRequestURI());
        }

        // Pass objectKey to the auditLog tile.
        httpServletRequest.setAttribute("auditObject", objectKey);

        // Done.
        return actionMapping.findForward("auditLog");
    }
}
