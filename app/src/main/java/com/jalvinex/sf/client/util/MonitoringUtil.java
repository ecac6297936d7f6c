/*
 * Subscribes and unsubscribes the current user to monitoring of objects named by id strings, and
 * works out whether the object of the current request is monitored. monitorItems and
 * unMonitorItems resolve each id to an ObjectKey and Path through the core service, ask the
 * monitoring service whether a subscription exists, then create or delete one, queuing a per-item
 * message or one counted success message in the session. The remaining helpers read the submitted
 * button value, cache the monitored status on the request, map a subscription type number to a
 * message string, and store a return URL on the request.
 */
package com.jalvinex.sf.client.util;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.monitoring.service.MonitoringService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.DiscussionApplication;
import com.jalvinex.sf.server.types.ForumType;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility class for Monitoring
 */
public class MonitoringUtil {
    /**
     * Shared by every caller; only invalid-user failures are logged, other exceptions go to the
     * caller.
     */
    private static Logger smLogger = Logger.getLogger(MonitoringUtil.class);

    /**
     * Request attribute key that checkObjectMonitorStatus uses as a per-request cache of the
     * monitored flag.
     */
    public static final String IS_MONITORED = "isMonitored";
    /**
     * Request attribute key under which setReturnTo stores the URL to come back to.
     */
    public static final String MONITOR_RETURN_TO = "monitorReturnTo";
    /**
     * Compared case-insensitively with the object type string to allow the private-post permission
     * fallback.
     */
    public static final String DISCUSSION_POST = "Discussion.Post";

    /**
     * Processes ids in order; only InvalidUsernameException is caught per item, so a
     * NoSuchObjectException or permission denial stops the loop, keeps subscriptions already made,
     * and skips the success message.
     */
    public static void monitorItems(HttpServletRequest request, String[] objectIds, int subscriptionType)
            throws NoSuchObjectException, RBACPermissionDeniedException {
        if (objectIds == null) {
            return;
        }
        // The session key is read once and wrapped in a fresh one-element array for each service
        // call.
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
        int monitoredCount = 0;
        MonitoringService monitoringService = ServiceUtil.getMonitoringService();
        for (int i = 0; i < objectIds.length; i++) {
            try {
                //Get the ObjectKey of the Object
                ObjectKey key = getCoreService().getObjectKey(objectIds[i], new UserSessionKey[]{sessionKey});

                //Select the operation
                ObjectType type = key.getObjectType();
                Operation operation = null;
                // Permission is tried as "view.view" first; on denial, a Discussion.Post type gets
                // a second check with "view.viewPrivatePost", and if that also fails the exception
                // reaches the caller.
                try {
                    operation = type.findOperationByName("view.view");
                    AccessControl.checkPermission(request, RequestUtil.getProjectPath(request), operation, key);
                } catch (RBACPermissionDeniedException rbe) {
                    if (type.getTypeString().equalsIgnoreCase(DISCUSSION_POST)) {
                        operation = type.findOperationByName("view.viewPrivatePost");
                        AccessControl.checkPermission(request, RequestUtil.getProjectPath(request), operation, key);
                    } else {
                        // Any other type has no fallback, so the original denial ends the whole
                        // call.
                        throw rbe;
                    }
                }
                //Get the Path of the object (for the Monitoring Service)
                Path objPath =
                        getCoreService().getObjectPath(getCoreService().getObjectKey(objectIds[i],
                                new UserSessionKey[]{sessionKey}),
                                new UserSessionKey[]{sessionKey});
                boolean isMonitored = true;
                // Forum types are checked as individually monitored with the requested type; every
                // other type is checked by the user's subscription on the object's path.
                if (type instanceof ForumType) {
                    if (!monitoringService.isObjectMonitoredByUserIndividual(key,
                            SessionManager.getUserName(request),
                            subscriptionType, new UserSessionKey[]{sessionKey})) {
                        isMonitored = false;
                    }
                } else {
                    if (!monitoringService.isObjectMonitoredByUser(SessionManager.getUserName(request),
                            objPath,
                            key,
                            subscriptionType,
                            new UserSessionKey[]{sessionKey})) {
                        isMonitored = false;
                    }
                }
                //if its not already monitored
                if (!isMonitored) {
                    // A type of -1, which the two-argument overload passes, is stored as 0, while
                    // the existence check above was given -1 as is.
                    monitoringService.createMonitoringSubscription(objPath, key,
                            SessionManager.getUserName(request),
                            subscriptionType == -1 ? 0 : subscriptionType,
                            new UserSessionKey[]{sessionKey});
                    monitoredCount++;
                } else
                //Add an error message
                {
                    // Already-monitored items are not counted; the message carries the object's
                    // GUID so each one can be named.
                    SessionMessages.addSessionMessage(request, "common",
                            "monitor.item.already-monitoring", key.getGuid());
                }
            } catch (InvalidUsernameException e) {
                smLogger.warn("Invalid User: ", e);
            }
        }
        //Add a success message (if anything was monitored)
        if (monitoredCount > 0) {
            // Example: three ids where one is already monitored gives one per-item message and a
            // success message with the count 2; if nothing was added, no success message is added.
            SessionMessages.addCommonSessionMessage(request, "monitor.items.message.success",
                    new Integer(monitoredCount));
        }
    }

    /**
     * Passes -1 as the subscription type, which is stored as type 0 when a subscription is
     * created.
     */
    public static void monitorItems(HttpServletRequest request, String[] objectIds) throws NoSuchObjectException,
            RBACPermissionDeniedException {
        monitorItems(request, objectIds, -1);
    }

    /**
     * Mirrors monitorItems without a permission check; the existence check takes no subscription
     * type and deletion is keyed by path and user name only.
     */
    public static void unMonitorItems(HttpServletRequest request, String[] objectIds) throws NoSuchObjectException {
        if (objectIds == null) {
            return;
        }
        MonitoringService monitoringService = ServiceUtil.getMonitoringService();
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
        int unMonitoredCount = 0;
        for (int i = 0; i < objectIds.length; i++) {
            try {
                ObjectKey key = getCoreService().getObjectKey(objectIds[i], new UserSessionKey[]{sessionKey});
                Path objPath = getCoreService().getObjectPath(key, new UserSessionKey[]{sessionKey});
                //If the user is monitoring this object
                if (monitoringService.isObjectMonitoredByUser(SessionManager.getUserName(request),
                        objPath,
                        key,
                        new UserSessionKey[]{sessionKey})) {
                    monitoringService.deleteMonitoringSubscription(objPath,
                            SessionManager.getUserName(request),
                            new UserSessionKey[]{sessionKey});
                    unMonitoredCount++;
                } else
                //Add an error message
                {
                    // Ids the user is not monitoring get a per-item message with their GUID and
                    // are not counted.
                    SessionMessages.addSessionMessage(request, "common",
                            "monitor.item.not-monitoring", key.getGuid());
                }
            } catch (InvalidUsernameException e) {
                smLogger.warn("Invalid User: ", e);
            }
        }
        //Add a success message (if anything was unmonitored)
        if (unMonitoredCount > 0) {
            // Added only when at least one subscription was deleted, with that count.
            SessionMessages.addCommonSessionMessage(request, "unmonitor.items.message.success",
                    new Integer(unMonitoredCount));
        }
    }

    /**
     * True only for the exact, case-sensitive value "Monitor"; a missing value gives false.
     */
    public static boolean isSubmittedMonitor(HttpServletRequest request) {
        String submittedValue = RequestUtil.getSubmittedValue(request);
        //If a value has been submitted AND its value is "Monitor"
        if ((submittedValue != null) && (submittedValue.equals("Monitor"))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same test as isSubmittedMonitor but for the exact value "MonitorWithType".
     */
    public static boolean isSubmittedMonitorWithType(HttpServletRequest request) {
        String submittedValue = RequestUtil.getSubmittedValue(request);
        //If a value has been submitted AND its value is "MonitorWithType"
        if ((submittedValue != null) && (submittedValue.equals("MonitorWithType"))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same test for the exact value "UnMonitor".
     */
    public static boolean isSubmittedUnMonitor(HttpServletRequest request) {
        String submittedValue = RequestUtil.getSubmittedValue(request);
        //If a value has been submitted AND its value is "UnMonitor"
        if ((submittedValue != null) && (submittedValue.equals("UnMonitor"))) {
            return true;
        } else {
            return false;
        }
    }

    public static Boolean checkObjectMonitorStatus(HttpServletRequest request) {
        MonitoringService monitoringService = ServiceUtil.getMonitoringService();
        // A Boolean already stored under IS_MONITORED is returned as is, so repeat calls in one
        // request skip the service; a non-Boolean value under that key is ignored and recomputed.
        if ((request.getAttribute(IS_MONITORED) != null)
                && (request.getAttribute(IS_MONITORED) instanceof Boolean)) {
            return (Boolean) request.getAttribute(IS_MONITORED);
        } else {
            Path checkPath = RequestUtil.getRequestPath(request);
            ObjectKey objectKey = RequestUtil.getRequestObjectKey(request);
            //If we couldn't find the Request's Path, return false...
            if (checkPath == null) {
                // A request with no resolvable path is cached as false, so later calls in the same
                // request return at once.
                request.setAttribute(IS_MONITORED, Boolean.FALSE);
                return Boolean.FALSE;
            }
            //Check the status
            if (SessionManager.isLoggedIn(request.getSession(false))) {
                try {
                    boolean isMonitoredValue =
                            monitoringService.isObjectMonitoredByUser(SessionManager.getUserName(request),
                                    checkPath, objectKey,
                                    new UserSessionKey[]{SessionManager.getUserSessionKey(request)});
                    Boolean isMonitored = isMonitoredValue;
                    // Only a successful lookup is cached; not-logged-in and invalid-user results
                    // return false without setting the attribute.
                    request.setAttribute(IS_MONITORED, isMonitored);
                    return isMonitored;
                } catch (InvalidUsernameException e) {
                    smLogger.warn("Invalid User: ", e);
                }
            }
            // If there was an error or the user is not logged in.
            return Boolean.FALSE;
        }
    }

    public static String getSubscriptionTypeDescription(int subscriptionType, HttpServletRequest request) {
        // Values 0, 1 and 2 select their own message keys; every other value, including -1, falls
        // to the default branch and yields "monitoring.type.dontsentemail".
        String description = MessageUtil.renderString(request, DiscussionApplication.getName(),
                "monitoring.type.default");
        switch (subscriptionType) {
            case 0:
                description = MessageUtil.renderString(request, DiscussionApplication.getName(),
                        "monitoring.type.default");
                break;
            case 1:
                description = MessageUtil.renderString(request, DiscussionApplication.getName(),
                        "monitoring.type.emailperchange");
                break;
            case 2:
                description = MessageUtil.renderString(request, DiscussionApplication.getName(),
                        "monitoring.type.dailydigestemail");
                break;
            default:
                description = MessageUtil.renderString(request, DiscussionApplication.getName(),
                        "monitoring.type.dontsentemail");
        }
        return description;
    }

    public static void setReturnTo(HttpServletRequest request) {
        String queryString = request.getQueryString();
        if (queryString != null) {
            // StringTokenizer skips empty pieces, so "a=1&&b=2" yields the tokens "a=1" and "b=2".
            StringTokenizer stoken = new StringTokenizer(queryString, "&");
            StringBuffer replacedQueryString = new StringBuffer();
            int paramNum = 0;
            while (stoken.hasMoreTokens()) {
                String param = stoken.nextToken();
                // Drops every "_message=" parameter and rejoins the rest with "&"; example
                // "a=1&_message=x&b=2" becomes "a=1&b=2".
                if (!param.startsWith("_message=")) {
                    if (paramNum > 0) {
                        replacedQueryString.append("&");
                    }
                    replacedQueryString.append(param);
                    paramNum++;
                }
            }

            queryString = replacedQueryString.toString();
            // If only "_message" parameters were present the query becomes null, so the stored URL
            // has no trailing "?".
            if (queryString.length() == 0) {
                queryString = null;
            }
        }
        request.setAttribute(MONITOR_RETURN_TO,
                (queryString == null) ? RequestUtil.getRequestUrl(request)
                        : RequestUtil.getRequestUrl(request) + "?" + queryString);
    }

    /*
      * Private helper functions
      */

    private static CoreService getCoreService() {
        // Every core-service lookup in this class goes through here, so they all use the service
        // returned by ServiceUtil.
        return ServiceUtil.getCoreService();
    }
}
