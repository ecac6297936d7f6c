package com.jalvinex.sf.client.util;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.jalvinex.sf.client.apps.sfmain.PendingChange;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.changeapproval.ChangeTransactionDO;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Utility class for pending changes, such as getting, setting data in Maps, etc.
 *   
 */
public class PendingChangesUtil
{
    /**
     * Request attribute names; the creators map and the transaction map are always set together by
     * setPendingChanges.
     */
    private static final String PENDING_INFO_KEY = "pendingInfo";
    private static final String PENDING_CHANGES_KEY = "pendingChanges";
    private static final String PENDING_TRX_CREATORS = "pendingTrxCreators";

    /**
     * Gets the pending changes for this object
     * @param request the request holding the user session
     * @param objectId cannot be null
     * @param propertyName the name of the property with the pending change
     * @return a nullable value
     */
    public static Object getPendingChanges(
        HttpServletRequest request,
        ObjectKey objectId,
        String propertyName)
    {

        // Keys are ChangeTransactionDO objects, and each value maps property names to pending
        // values. The first transaction in iteration order that changes the property wins.
        Map changeXactMap =
            ServiceUtil.getChangeApprovalService().getPendingChanges(
                objectId,
                new UserSessionKey[]{SessionManager.getUserSessionKey(request.getSession())});
        Iterator changeXactIter = changeXactMap.keySet().iterator();
        while (changeXactIter.hasNext())
        {
            ChangeTransactionDO trxData = (ChangeTransactionDO) changeXactIter.next();
            Map changeMap = (Map) changeXactMap.get(trxData);
            if (changeMap.containsKey(propertyName))
            {
                return changeMap.get(propertyName);
            }
        }
        // Null both when no transaction changes the property and when the pending value itself is
        // null.
        return null;
    }

    /**
     * Sets the change info on the specified http servlet request.
     * @param request cannot be null
     * @param pendingChange cannot be null
     */
    public static void setChangeInfo(HttpServletRequest request, PendingChange pendingChange)
    {
        request.setAttribute(PENDING_INFO_KEY, pendingChange);
    }

    /**
     * Retrieves the PendingChange object from the specified Http Servlet Request.
     * @param request Cannot be null
     * @return pending change data, can be null
     */
    public static PendingChange getChangeInfo(ServletRequest request)
    {
        return (PendingChange) request.getAttribute(PENDING_INFO_KEY);
    }

    /**
     * Sets the relevant data pendingChanges Map as request attributes.
     * @param trxMap Map with key-value pairs (ChangeTransactionDO,HashMap) (fieldName,fieldValue)
     */
    public static void setPendingChanges(UserSessionKey sessionKey, HttpServletRequest request, Map trxMap)
        throws InvalidUsernameException
    {
        // Maps each transaction id to its creator's user data. A failed user lookup throws before
        // either attribute is set.
        Map submittedByUsers = new HashMap();
        Iterator iter = trxMap.keySet().iterator();
        while (iter.hasNext())
        {
            ChangeTransactionDO trxData = (ChangeTransactionDO) iter.next();
            submittedByUsers.put(
                trxData.getId(),
                ServiceUtil.getUserService().getUserData(
                    trxData.getCreatedBy(),
                    new UserSessionKey[]{sessionKey}));
        }
        request.setAttribute(PENDING_TRX_CREATORS, submittedByUsers);
        request.setAttribute(PENDING_CHANGES_KEY, trxMap);
    }

}
