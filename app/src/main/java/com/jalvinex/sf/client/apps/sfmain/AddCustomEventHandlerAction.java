/*
 * Handles the upload of a custom event handler jar. It checks a site-wide permission and then sets
 * the page attributes. On a submission it checks the uploaded file and passes its name and stream,
 * with the user's session key, to the custom event handler service. Parse failures and duplicate
 * names become field errors on eventJarFile, and the user goes back to the input page. A
 * successful add stores a session message and forwards to "list", while a request that is not a
 * submission ends in SfSystemException.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.event.custom.service.CustomEventHandlerService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.server.apps.sfmain.event.InvalidEventJarException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.SysToolsType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.upload.FormFile;

/**
 * This action handles submission of adding a custom event handler.
 * 
 */
public class AddCustomEventHandlerAction extends AbstractAction {
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException,
            NoSuchObjectException {

        // Only users with site-wide system tools view permission may upload custom event handlers
        if (!hasGeneralSiteWidePermission(SysToolsType.CATEGORY_VIEW.VIEW)) {
            // The check runs before anything is written to the request, so a denied user gets no
            // page state.
            throw new RBACPermissionDeniedException();
        }

        // These attributes are set before the submission branch so that both the input page and
        // the list page receive them.
        request.setAttribute("selectedLink", "customEventHandlers");
        request.setAttribute("sysTools", isSuperUser());
        
        if (isSubmitted()) {
            DynaActionForm dynaForm = (DynaActionForm) actionForm;
            // The form is treated as a DynaActionForm, so the file comes from the form property
            // named eventJarFile rather than from a typed getter.
            FormFile eventJarFile = (FormFile) dynaForm.get("eventJarFile");
            boolean gotoSummary = false;
            // Make sure a file name was specified
            if (eventJarFile == null || StringUtil.isEmpty(eventJarFile.getFileName())
                    || eventJarFile.getFileSize() == 0) {
                // A missing file, an empty name or a zero-byte file only records this error;
                // control then falls through to the input forward at the end of the method.
                ActionErrors errors = new ActionErrors();
                errors.add("eventJarFile", new ActionError("add_custom_event_handler.errors.file.required"));
                saveErrors(request, errors);
            } else {
                // Add the custom event
                ActionErrors errors = null;
                CustomEventHandlerService customEventHandlerService = ServiceUtil.getCustomEventHandlerService();
                boolean error = false;

                try {
                    UserSessionKey sessionKey = getSessionKey();
                    // The stream is opened here and handed straight to the service; an IOException
                    // from opening or reading it is wrapped in SfSystemException instead of being
                    // shown as a form error.
                    customEventHandlerService.addCustomEventHandler(eventJarFile.getFileName(), eventJarFile
                            .getInputStream(), sessionKey);
                    SessionMessages.addSessionMessage(request, "sfmain", "add_custom_event_handler.success");
                } catch (InvalidEventJarException e) {
                    // The errors object is created only when a failure occurs, so it is non-null
                    // whenever error is true.
                    if (errors == null) {
                        errors = new ActionErrors();
                    }
                    error = true;
                    errors.add("eventJarFile", new ActionError("add_custom_event_handler.parse.error"));
                } catch (InvalidNameException e) {
                    if (errors == null) {
                        errors = new ActionErrors();
                    }
                    error = true;
                    errors.add("eventJarFile", new ActionError("add_custom_event_handler.already.exists"));
                } catch (IOException e) {
                    throw new SfSystemException(e);
                }

                // A failed add saves the field error and shows the input page again; otherwise the
                // user is sent to the handler list.
                if (error) {
                    saveErrors(request, errors);
                    return findInputForward(actionMapping);
                } else if (gotoSummary) {
                    return findInputForward(actionMapping);
                } else {
                    return findForward(actionMapping, "list");
                }
            }
        } else {
            throw new SfSystemException();
        }

        // Reached only through the empty-file branch, because every other path returns or throws
        // earlier.
        return findInputForward(actionMapping);
    }
    
    
}
