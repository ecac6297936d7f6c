/*
 * Wraps a popup action's work so that failures become forwards instead of propagating.
 * protectedExecute is final and calls the subclass's executePopup, then maps each kind of failure
 * to a response. Event aborts go to the page ExceptionHandler picks and permission denials go to a
 * fixed page. Any other Exception returns to the mapping's input with a session message.
 */
package com.jalvinex.sf.client.struts;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.profiler.PageRecord;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.events.EventFeedback;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public abstract class AbstractPopupAction extends AbstractAction {

    private static final Logger smLogger = Logger.getLogger(AbstractPopupAction.class);

    public final ActionForward protectedExecute(final ActionMapping actionMapping,
                                                final ActionForm actionForm,
                                                final HttpServletRequest httpServletRequest,
                                                final HttpServletResponse httpServletResponse) {
        try {
            return executePopup(actionMapping, actionForm, httpServletRequest, httpServletResponse);
        } catch (final AbortEventException e) {
            // The guard means the message, which includes the request URI, is built only when
            // debug output is on.
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("PageId[" + PageRecord.getCurrentId() + "] Caught Exception: " + e.getClass().getName() + ".  Requested Path: " + httpServletRequest.getRequestURI(), e);
            }

            // Feedback may be absent; when it is present, its error messages are exposed as
            // eventErrors for the error page, alongside the exception itself.
            final EventFeedback eventFeedback = e.getEventFeedback();
            if (eventFeedback != null) {
                httpServletRequest.setAttribute("eventErrors", eventFeedback.getErrorMessages());
            }
            httpServletRequest.setAttribute("exception", e);

            // ExceptionHandler matches by exact class, so the forward depends on e.getClass() as
            // thrown.
            ActionForward forward = ExceptionHandler.getExceptionForward(e.getClass(), httpServletRequest);
            smLogger.info("Handling event failure for requested path: " + httpServletRequest.getRequestURI());
            return forward;
        } catch (RBACPermissionDeniedException e) {
            // Returns a non-redirect forward straight to the permission denied page, without
            // ExceptionHandler's login and view checks.
            return new ActionForward("error", "/common/jsp/errors/permission_denied.jsp", false, true);
        } catch (Exception e) {
            // Logs at error level with the page id, then sends the user back to the input page
            // with a generic error message added to the session.
            smLogger.error("PageId[" + PageRecord.getCurrentId() + "] Caught Exception: " + e.getClass().getName() + ".  Requested Path: " + httpServletRequest.getRequestURI(), e);
            SessionMessages.addCommonSessionMessage(httpServletRequest, "error.unknown.message");
            return findInputForward(actionMapping);
        }
    }

    /**
     * Subclasses do the popup's work here and may throw any Exception; protectedExecute turns each
     * one into a forward.
     */
    public abstract ActionForward executePopup(final ActionMapping actionMapping,
                                               final ActionForm actionForm,
                                               final HttpServletRequest httpServletRequest,
                                               final HttpServletResponse httpServletResponse) throws Exception;
}
