/*
 * Keeps Struts messages in the HTTP session so they survive a redirect, grouped per operation
 * under a message key. getMessageKey creates the key lazily and caches it as a request attribute.
 * storeSessionMessage files messages under that key in a session map, and addSessionResult files
 * the produced object's guid in a parallel targets map. addMessagesToMap passes the key on as the
 * "_message" parameter, and on the next request getMessageKeys reads it back for
 * getSessionMessages, getSessionTargets and clearSessionMessages. Calling prepareMessages before a
 * new operation forces a fresh key.
 */
package com.jalvinex.sf.client.util;

import com.galroto.ctf.event2.custom.service.CustomEvent2Service;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.common.StoreType;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.common.ReservedParams;
import com.jalvinex.sf.common.events.EventOutput;
import com.jalvinex.sf.events.EventFeedback;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Object to hold Action messages in the session rather then the request.  The key to
 * an ActionMessages object in the session is stored in the HttpServletRequest object.
 *
 * This object also holds the object id to redirect to if needed.  Again the targetId is
 * stored into the session and the key to the targetId stored in the request.
 */
public class SessionMessages implements ReservedParams {

    /**
     * Name of the request parameter that carries the message key to the next request;
     * addMessagesToMap writes it and getMessageKeys reads it.
     */
    public static final String MESSAGE_KEY_PARAM = "_message";
    /**
     * Request attribute name holding the current operation's message key; the Session overloads
     * use the same name in their request-scope store.
     */
    public static final String MESSAGE_KEY_ID = "_action_messages_";
    /**
     * Session attribute holding a map from message key to ActionMessages.
     */
    private static final String SESSION_MESSAGES_KEY = "_session_messages_";
    /**
     * Session attribute holding a map from message key to a map of operation details, filled by
     * addSessionResult.
     */
    private static final String SESSION_TARGETS_KEY = "_session_target_";
	/**
	 * Key inside each operation map under which addSessionResult stores the result object's guid.
	 */
	public static final String RESULT_OBJECT = "ResultObject";

    /**
     * Under the servlet API, setting an attribute to null removes it, so the next getMessageKey
     * call creates a new key. Later messages then start a new group instead of joining the
     * previous operation's group.
     */
    public static void prepareMessages(HttpServletRequest request) {
        // Remove the old message key when starting new operation.
        // This forces a new messages key to be generated.
        request.setAttribute(MESSAGE_KEY_ID, null);
    }

    public static void addSessionMessage(HttpServletRequest request, String property) {
        addSessionMessage(request, new ActionMessage(property));
    }

    public static void addSessionMessageCurrentBundle(HttpServletRequest request,
                                                      String property,
                                                      Object arg) {
        addSessionMessage(request, new ActionMessage(property, arg));
    }

    public static void addCommonSessionMessage(HttpServletRequest request, String property) {
        addSessionMessage(request, "common", property);
    }

    public static void addCommonSessionMessage(HttpServletRequest request, String property, Object arg) {
        addSessionMessage(request, "common", property, arg);
    }

    public static void addSessionMessage(HttpServletRequest request, String bundle, String property) {
        addSessionMessage(request, new BundledActionMessage(property, bundle));
    }

    public static void addSessionMessage(HttpServletRequest request, String bundle, String property,
            Object arg) {
        addSessionMessage(request, new BundledActionMessage(property, bundle, arg));
    }

    public static void addSessionMessage(HttpServletRequest request, String bundle, String property,
            Object[] args) {
        addSessionMessage(request, new BundledActionMessage(property, bundle, args));
    }

    public static void addSessionMessage(HttpServletRequest httpServletRequest, String property,
                                         Object[] args) {
        addSessionMessage(httpServletRequest, new ActionMessage(property, args));
    }
    
    /**
     * Stores the given message first and then copies any pending event output under the same key,
     * so every single-message call also drains event feedback.
     */
    public static void addSessionMessage(HttpServletRequest request, ActionMessage message) {
    	storeSessionMessage(request, message);
       	addEventMessage(request);
    }

	/**
	 * The success and error texts from EventOutput feedback, then the errors and successes from
	 * the custom event service, are each wrapped as a "common" bundle message. Each message takes
	 * the text as its argument and is stored under the current key.
	 */
	public static void addEventMessage(HttpServletRequest request) {
	   // Make sure the event feedback and custom event messages get added.
	   EventFeedback eventFeedback = EventOutput.getFeedback();
	   if (eventFeedback != null) {
	   	  String[] success = eventFeedback.getSuccessMessages();
	   	  for (int i = 0; i < success.length; i++) {
	   	  	 storeSessionMessage(request, new BundledActionMessage("event.output.success", "common", success[i]));
	   	  }
	   	  String[] error = eventFeedback.getErrorMessages();
	   	  for (int i = 0; i < error.length; i++) {
	   	  	 storeSessionMessage(request, new BundledActionMessage("event.output.error", "common", error[i]));
	   	  }
	   }
	   // Runs whether or not feedback was found, after any feedback messages have been copied.
	   EventOutput.clearFeedback();
	   
	   CustomEvent2Service customEvent2Service = ServiceUtil.getCustomEvent2Service();
	   // The custom event messages are looked up by the user's session key taken from
	   // SessionManager.
	   UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
	   for (Object error : customEvent2Service.retrieveErrorMessages(sessionKey)) {
		   storeSessionMessage(request, new BundledActionMessage("event.output.error", "common", error));
	   }
	   
	   for (Object success : customEvent2Service.retrieveSuccessMessages(sessionKey)) {
		   storeSessionMessage(request, new BundledActionMessage("event.output.success", "common", success));
	   }
	}
	
	
	
    /**
     * Records which object an operation produced, under the same message key as its messages, so
     * the page reached after a redirect can find both with one key; only the guid is kept.
     */
    public static void addSessionResult(HttpServletRequest request, ObjectKey objectId) {
    	HttpSession session = SessionManager.getSession(request);
    	// Calling getMessageKey here creates the key if no message was stored yet, so a result can
    	// be recorded before or without any message.
    	String messageKey = getMessageKey(request);
        Map targetMap = (Map) session.getAttribute(SESSION_TARGETS_KEY);
        if (targetMap == null) {
        	targetMap = new HashMap();
        	session.setAttribute(SESSION_TARGETS_KEY, targetMap);
        }
        Map operationInfoMap = (Map) targetMap.get(messageKey);
	    if (operationInfoMap == null) {
	    	operationInfoMap = new HashMap();
	    	targetMap.put(messageKey, operationInfoMap);
	    }    	
	    // If the ResultObject is set again it is overridden.
	    operationInfoMap.put(RESULT_OBJECT, objectId.getGuid());
	}

    /**
     * Get the current messages keys.
     * @param request - The request object.
     * @return messages keys
     */
    public static String[] getMessageKeys(ServletRequest request) {
    	// Parameter values take precedence: a request carrying _message=a&_message=b yields
    	// {"a","b"}. Without the parameter the request attribute is used, giving a one-element
    	// array whose element is null if no key was made in this request.
    	String[] messageKeys = request.getParameterMap().get(MESSAGE_KEY_PARAM);
    	if (messageKeys == null) {
    		// return the MESSAGE_KEY_ID attribute instead
            messageKeys = new String[]{(String)request.getAttribute(MESSAGE_KEY_ID)};
    	}
    	return messageKeys;
    }

    /**
     * Insert the current message key into a map of parameters.
     * @param httpServletRequest - the request to get the current message key from.
     * @param parameters - The current map of parameters or if null a new Map is created.
     * @return the map of parameters
     */
    public static Map addMessagesToMap(HttpServletRequest httpServletRequest, Map parameters) {
        if (parameters == null) {
            parameters = new HashMap();
        }
        String messageKey = (String) httpServletRequest.getAttribute(MESSAGE_KEY_ID);
        // A null or empty key is skipped, so no blank _message parameter is sent and the map comes
        // back unchanged.
        if (messageKey != null && !"".equals(messageKey)) {
            parameters.put(MESSAGE_KEY_PARAM, messageKey);
        }

        return parameters;
    }
    
    /**
     * The key is created lazily and cached on the request, so every message and result stored
     * during one request share it. It is the current time in milliseconds as a decimal string, for
     * example "1234567" for a call at 1234567 ms.
     */
    public static String getMessageKey(HttpServletRequest request) {
        String messageKey = (String) request.getAttribute(MESSAGE_KEY_ID);
        if (messageKey == null) {
        	messageKey = String.valueOf(System.currentTimeMillis());
        	request.setAttribute(MESSAGE_KEY_ID, messageKey);
        }
    	return messageKey;
    }

    /**
     * Same lazy creation through the Session wrapper, keeping the key in its request-scope store.
     */
    public static String getMessageKey(Session session) {
        String messageKey = (String) session.getAttribute(MESSAGE_KEY_ID, StoreType.REQUEST);
        if (messageKey == null) {
        	messageKey = String.valueOf(System.currentTimeMillis());
        	session.addAttribute(MESSAGE_KEY_ID, messageKey, StoreType.REQUEST);
        }
    	return messageKey;
    }

    /**
     * Builds the two-level structure of session map, then key, then ActionMessages, creating each
     * level on first use. Returns the key so the caller can pass it on.
     */
    public static String storeSessionMessage(HttpServletRequest request, ActionMessage message) {
	    HttpSession session = SessionManager.getSession(request);
        String messageKey = getMessageKey(request);
        // Each request gets its own HttpSession object from the server, so the lock is the class:
        // two requests of one session cannot both create the map or put into it at once.
        synchronized (SessionMessages.class) {
            Map messageMap = (Map) session.getAttribute(SESSION_MESSAGES_KEY);
            if (messageMap == null) {
            	messageMap = new HashMap();
            	session.setAttribute(SESSION_MESSAGES_KEY, messageMap);
            }
            ActionMessages actionMessages = (ActionMessages) messageMap.get(messageKey);
            if (actionMessages == null) {
            	actionMessages = new ActionMessages();
            	messageMap.put(messageKey, actionMessages);
            }
            // The message is added under a millisecond timestamp property, and ActionMessages
            // keeps a list per property, so two messages added in the same millisecond are both
            // kept in insertion order.
            String messageId = String.valueOf(System.currentTimeMillis());
            actionMessages.add(messageId,message);
        }
        return messageKey;
    }
    
    /**
     * Same structure as the request overload, but through the Session wrapper: the key lives in
     * its REQUEST store and the message map in its SESSION store, and no lock is taken here.
     */
    public static String storeSessionMessage(Session session, ActionMessage message) {
        String messageKey = getMessageKey(session);
        Map messageMap = (Map) session.getAttribute(SESSION_MESSAGES_KEY, StoreType.SESSION);
        if (messageMap == null) {
        	messageMap = new HashMap();
        	session.addAttribute(SESSION_MESSAGES_KEY, messageMap, StoreType.SESSION);
        }
        ActionMessages actionMessages = (ActionMessages) messageMap.get(messageKey);
        if (actionMessages == null) {
        	actionMessages = new ActionMessages();
        	messageMap.put(messageKey, actionMessages);
        }
        String messageId = String.valueOf(System.currentTimeMillis());
        actionMessages.add(messageId,message);
        return messageKey;
    }

    /**
     * Returns null both when no message was ever stored in this session and when the key has no
     * messages.
     */
    public static ActionMessages getSessionMessages(HttpSession session, String key) {
        Map messageMap = (Map) session.getAttribute(SESSION_MESSAGES_KEY);
        if (messageMap == null) {
        	return null;
        }
        return (ActionMessages) messageMap.get(key);
    }
    
    /**
     * Returns the operation map written by addSessionResult, for example one holding
     * RESULT_OBJECT, or null when nothing was recorded for the key.
     */
    public static Map getSessionTargets(HttpSession session, String key) {
        Map messageMap = (Map) session.getAttribute(SESSION_TARGETS_KEY);
        if (messageMap == null) {
        	return null;
        }
        return (Map) messageMap.get(key);
    }

    /**
     * Removes only the messages of one key; the result targets stored under that key stay in the
     * session.
     */
    public static void clearSessionMessages(HttpSession session, String key) {
        Map messageMap = (Map) session.getAttribute(SESSION_MESSAGES_KEY);
        if (messageMap == null) {
        	return;
        }
        messageMap.remove(key);
    }

    /**
     * Empties every key's messages for the session but leaves the map object itself and all result
     * targets in place.
     */
    public static void clearAllSessionMessages(HttpServletRequest request) {
	    HttpSession session = SessionManager.getSession(request);
        Map messageMap = (Map) session.getAttribute(SESSION_MESSAGES_KEY);
        if (messageMap == null) {
        	return;
        }
        messageMap.clear();
    }

}
