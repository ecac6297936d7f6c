/*
 * Serves Struts action messages stored in the HTTP session as JSON. For each requested key,
 * execute reads the messages kept under it, optionally clears them, and converts each one through
 * resolveMessageString. That method picks a resource bundle, renders the localized text, and
 * classifies the message as success, warning or error from the shape of its key. The isLoggedIn
 * request attribute is set before any lookup.
 */
package com.galroto.ctf.saturn.client.apps.main;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.saturn.client.apps.common.JSONServlet;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.main.GetSessionMessagesResponse.SessionMessage;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

@WebServlet("/ctf-api/main/getSessionMessages")
public class GetSessionMessages extends JSONServlet<GetSessionMessagesRequest, GetSessionMessagesResponse>
{
    private static final long serialVersionUID = -5076806063673424960L;

    public GetSessionMessages()
    {
        super(GetSessionMessagesRequest.class);
    }

    @Override
    public GetSessionMessagesResponse execute(HttpServletRequest req, HttpServletResponse resp, GetSessionMessagesRequest getSessionMessagesRequest, Session session)
    {
        List<SessionMessage> sessionMessages = new ArrayList<SessionMessage>();
        boolean isLoggedIn = SessionManager.isLoggedIn(req.getSession());
        req.setAttribute("isLoggedIn", isLoggedIn);

        String[] messageKeys = getSessionMessagesRequest.getMessageKeys();

        // A null or empty key array yields an empty message list and leaves the session untouched.
        if (messageKeys != null && messageKeys.length > 0)
        {
            for (String msgKey : messageKeys)
            {
                HttpSession httpSession = SessionManager.getSession(req);
                ActionMessages messages = SessionMessages.getSessionMessages(httpSession, msgKey);
                if (messages != null && !messages.isEmpty())
                {
                    Iterator msgIterator = messages.get();
                    while (msgIterator.hasNext())
                    {
                        ActionMessage actionMsg = ((ActionMessage) msgIterator.next());
                        sessionMessages.add(resolveMessageString(req, getSessionMessagesRequest, actionMsg));
                    }
                }
                // Clearing runs after reading and for every requested key, whether or not it held
                // messages, so a later call with the same key finds nothing.
                if (getSessionMessagesRequest.getClearSessionMessages())
                {
                    SessionMessages.clearSessionMessages(httpSession, msgKey);
                }
            }
        }

        GetSessionMessagesResponse result = new GetSessionMessagesResponse();
        result.setSessionMessages(sessionMessages);
        return result;
    }

    /**
     * A Method to Resolve the Message String
     *
     * @param req
     * @param getReq
     * @param actionMsg
     * @return GetSessionMessagesResponse.SessionMessage
     */
    private SessionMessage resolveMessageString(HttpServletRequest req, GetSessionMessagesRequest getReq, ActionMessage actionMsg)
    {
        // The bundle is the message's own bundle if it carries one, else the request's appName,
        // else the bundle RequestUtil derives from the request. Only when all three are empty does
        // the list fall back to global, sfmain and common.
        List<String> bundlesToTry = new ArrayList<String>();

        String bundle = null;
        if (actionMsg instanceof BundledActionMessage)
        {
            bundle = ((BundledActionMessage) actionMsg).getBundle();
        }
        if (StringUtil.isEmpty(bundle))
        {
            if (!StringUtil.isEmpty(getReq.getAppName()))
            {
                bundle = getReq.getAppName();
            }
            else
            {
                bundle = RequestUtil.getBundle(req);
            }
        }
        if (!StringUtil.isEmpty(bundle))
        {
            bundlesToTry.add(bundle);
        }

        if (bundlesToTry.isEmpty())
        {
            bundlesToTry.add("global");
            bundlesToTry.add("sfmain");
            bundlesToTry.add("common");
        }

        String bundleKey = actionMsg.getKey();

        String message = null;

        // The loop does not stop at the first match, so when several bundles hold the key the last
        // one wins. In the fallback list, common beats sfmain, which beats global.
        for (String tryBundle : bundlesToTry)
        {
            if (Localizer.hasLocalizedApplicationString(bundleKey, tryBundle, RequestUtil.getUserLocale(req)))
            {
                message = MessageUtil.renderString(req, tryBundle, bundleKey, actionMsg.getValues());
            }
        }
        // If no candidate bundle has a localized string, or rendering gave an empty result, the
        // first candidate bundle is rendered anyway.
        if (StringUtil.isEmpty(message))
        {
            message = MessageUtil.renderString(req, bundlesToTry.get(0), bundleKey, actionMsg.getValues());
        }
        String messageType = "success";


        // The error test runs first, so a key such as error.save.warning counts as error. Keys
        // matching no affix, such as save.done, stay success.
        if (bundleKey.startsWith("error.") || bundleKey.endsWith(".error") || bundleKey.startsWith("cancel.") || bundleKey.endsWith(".cancel"))
        {
            messageType = "error";
        }
        else if (bundleKey.startsWith("warning.") || bundleKey.endsWith(".warning"))
        {
            messageType = "warning";
        }
        SessionMessage sessionMessage = new SessionMessage();
        sessionMessage.setMessageType(messageType);
        sessionMessage.setMessage(message);
        return sessionMessage;
    }

}
