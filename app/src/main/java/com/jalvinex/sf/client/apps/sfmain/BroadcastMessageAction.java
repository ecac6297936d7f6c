/*
 * Lets a caller with site-wide system tools view permission see, set or clear the broadcast
 * message. A submit with the value "clear" removes the message and resets the form and this
 * session's "hidebroadcast" flag. Any other submit stores the trimmed text with its can-be-hidden
 * flag and resets the stored can-be-hidden state. The current message is then read back from the
 * core service on every request and, when present, loaded into the form, so the page reflects what
 * is stored.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.SysToolsType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Shows, stores and clears the site-wide broadcast message.
 */
public class BroadcastMessageAction extends AbstractAction {

    private static final Logger smLogger = Logger.getLogger(BroadcastMessageAction.class);

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.jalvinex.sf.client.struts.AbstractAction#protectedExecute(org.
     * apache.struts.action.ActionMapping,
     * org.apache.struts.action.ActionForm,
     * javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping,
        ActionForm actionForm,
        HttpServletRequest request,
        HttpServletResponse response)
        throws RBACPermissionDeniedException {

        UserSessionKey sessionKey = getSessionKey();

        BroadcastMessageForm form = (BroadcastMessageForm) actionForm;

        // Throws before anything is read or written when the permission is missing.
        if (!hasGeneralSiteWidePermission(SysToolsType.CATEGORY_VIEW.VIEW)) {
            throw new RBACPermissionDeniedException();
        }
        request.setAttribute("sysTools", isSuperUser());
        request.setAttribute("selectedLink", "broadcastMessage");
        // Tells the page whether to show the custom event handlers link.
        request.setAttribute("showCustomEventHandlersLink", isCustomEventHandlersEnabled());

        // Without a submit, only the read-back further down runs.
        if (isSubmitted()) {
            String submittedValue = getSubmittedValue();
            // The isEmpty test comes first, so a null submitted value never reaches equals.
            if (!StringUtil.isEmpty(submittedValue) && submittedValue.equals("clear")) {

                getCoreService().removeBroadcastMessage("BROADCAST_MESSAGE",
                        new UserSessionKey[]{sessionKey});
                form.setBroadcastMessage(null);
                form.setCanBeHidden(null);
                // Drops this session's "hidebroadcast" flag together with the message.
                request.getSession().setAttribute("hidebroadcast", null);

            } else {

                getCoreService().storeBroadcastMessage("BROADCAST_MESSAGE",
                        form.getBroadcastMessage().trim(), form.getCanBeHidden(),
                        new UserSessionKey[]{sessionKey});
                // Runs after the store, so the stored can-be-hidden state starts fresh for the new
                // message.
                getCoreService().resetBroadcastMessageCanBeHidden(
                        "BROADCAST_MESSAGE_CAN_BE_HIDDEN",
                        new UserSessionKey[]{sessionKey});

                // When the new message may not be hidden, a "true" hidebroadcast flag in this
                // session is removed, so a message this user hid earlier is shown again.
                if (!form.getCanBeHidden()) {
                    String hidebroadcast = (String) request.getSession().getAttribute("hidebroadcast");
                    if (hidebroadcast != null && hidebroadcast.equals("true")) {
                        // if broadcast message (canBeHidden) was hidden previously
                        request.getSession().setAttribute("hidebroadcast", null);
                    }
                }
            }
        }

        String broadCastMessage =
                getCoreService().getBroadcastMessage("BROADCAST_MESSAGE",
                new UserSessionKey[]{sessionKey});

        // An empty or missing message leaves the form untouched and sets no isBroadcastMessageSet
        // attribute; after a clear, the form fields stay null.
        if (!StringUtil.isEmpty(broadCastMessage)) {
            request.setAttribute("isBroadcastMessageSet", "true");
            form.setBroadcastMessage(broadCastMessage);
            form.setCanBeHidden(getCoreService().getBroadcastMessageCanBeHidden(
                    "BROADCAST_MESSAGE",
                    "BROADCAST_MESSAGE_CAN_BE_HIDDEN", new UserSessionKey[]{sessionKey}));
        }

        // Every path, submit or not, returns to the input page of this mapping.
        return findInputForward(actionMapping);
    }

}
