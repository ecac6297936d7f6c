package com.jalvinex.sf.server.services.integration;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.integration.service.IntegrationService;
import com.galroto.ctf.request.service.RequestApprovalService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.RequestKey;

import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public abstract class ScmRequest {

    // The basic delimiter for request lists.
    protected static final String DELIMITER = ",";

    protected static final int DELETE = 1;
    protected static final int MERGE = 2;
    protected static final int IGNORE = 3;
    protected static final int REQUESTS_CANCEL = 4;

    public static final String KEY_SYSTEM_ID = "RepositorySystem";
    private static final String KEY_SYSTEM_TITLE = "systemTitle";

    /**
     * The SCM Adapter to create the request.
     */
    private ScmAdapter mAdapter;

    /**
     * The request attributes.
     */
    private NamedValues mRequestAttributes;

    protected abstract void mergeRequestData(NamedValues newRequestData);

    protected abstract String getRequestType();

    protected abstract int getMergeAction(NamedValues requestData);

    /**
     * Each pending request for this system is settled first. DELETE drops it and still creates the
     * new one, REQUESTS_CANCEL drops it and creates nothing, MERGE takes its data and drops it,
     * and IGNORE leaves it alone. continueCreation holds the outcome of the last request acted on.
     */
    public void createNewRequest() {
        RequestApprovalService requestService = ServiceUtil.getRequestApprovalService();

        // Check for old requests
        Map requestList = pendingRequests();

        // Determine if the new request should be created.
        boolean continueCreation = true;
        for (Iterator iterator = requestList.keySet().iterator(); iterator.hasNext();) {
            RequestKey requestId = (RequestKey) iterator.next();
            NamedValues requestAttributes = (NamedValues) requestList.get(requestId);
            int mergeAction = getMergeAction(requestAttributes);

            try {
                switch (mergeAction) {

                    case DELETE:
                        requestService.deleteRequest(requestId);
                        continueCreation = true;
                        break;

                    case REQUESTS_CANCEL:
                        requestService.deleteRequest(requestId);
                        continueCreation = false;
                        break;

                    case MERGE:
                        mergeRequestData(requestAttributes);
                        requestService.deleteRequest(requestId);
                        continueCreation = true;
                        break;
                }
            }
            catch (NoSuchObjectException noe) {
                throw new SfSystemException(noe);
            }

            // Stop after the first merge so that only one old request's data is folded into the
            // new one.
            if (mergeAction == MERGE) {
                // Only the first item is merged.
                break;
            }
        }

        // If the new request doesn't cancel an old one, create a new request.
        if (continueCreation) {
            // Create the request for an external systems request.
            if (mRequestAttributes == null) {
                // Skipped when mRequestAttributes is already set, either by a merge or by
                // setRequestAttributes. A merged request therefore keeps the old system
                // attributes, and no new email is sent for it.
                addAttributesForNewRequest();
                sendRequestEmail();
            }
            requestService.createRequest(getRequestType(), mRequestAttributes);
        }
    }

    /**
     * Get the pending requests belonging to the ScmService.
     *
     * @return A <code>Map</code> where key is <code>RequestKey</code> and
     * values are <code>NamedValues</code>.
     */
    protected Map pendingRequests() {
        RequestApprovalService requestService = ServiceUtil.getRequestApprovalService();
        // Only pending requests of this request type whose RepositorySystem attribute equals this
        // adapter's system GUID are returned. That GUID is the one addAttributesForNewRequest
        // stores.
        return requestService.listRequestsWithNameValue(
                getRequestType(),
                "Pending",
                KEY_SYSTEM_ID,
                mAdapter.getSystemId().getGuid());
    }

    protected abstract void sendRequestEmail();

    public ScmAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(ScmAdapter adapter) {
        mAdapter = adapter;
    }

    public NamedValues getRequestAttributes() {
        return mRequestAttributes;
    }

    public void setRequestAttributes(NamedValues requestAttributes) {
        mRequestAttributes = requestAttributes;
    }

    public void setRequestAttribute(String name, String value) {
        if (mRequestAttributes == null) {
            mRequestAttributes = new NamedValues();
        }
        mRequestAttributes.put(name, value);
    }

    /**
     * Existing attributes are kept. System id and title are added or overwritten, and a missing
     * system is rethrown unchecked.
     */
    protected void addAttributesForNewRequest() {
        IntegrationService integrationService = ServiceUtil.getIntegrationService();

        if (mRequestAttributes == null) {
            mRequestAttributes = new NamedValues();
        }

        try {
            ExternalSystemDO systemData = integrationService.getExternalSystemData(mAdapter.getSystemId());
            mRequestAttributes.put(KEY_SYSTEM_ID, systemData.getId().getGuid());
            mRequestAttributes.put(KEY_SYSTEM_TITLE, systemData.getTitle());
        }
        catch (NoSuchObjectException noe) {
            throw new SfSystemException(noe);
        }
    }

    /**
     * Add a user to a comma delimited list.
     *
     * @param key      The key name of the list.
     * @param username The user to add to the list.
     * @return Whether the username was added to the list. Returns false if
     *         user is already in a list.
     */
    protected boolean addUserToList(String key, String username) {
        // Requires mRequestAttributes to be set. Matching is exact and case-sensitive, e.g.
        // "alice,bob" plus "carol" gives "alice,bob,carol".
        String userlist = mRequestAttributes.get(key);
        if (StringUtil.isEmpty(userlist)) {
            mRequestAttributes.put(key, username);
            return true;
        }
        else {
            StringTokenizer tokenizer = new StringTokenizer(userlist, DELIMITER);
            while (tokenizer.hasMoreTokens()) {
                String currentName = tokenizer.nextToken();
                if (currentName.equals(username)) {
                    // User already in list.
                    return false;
                }
            }
            mRequestAttributes.put(key, userlist + DELIMITER + username);
            return true;
        }
    }

    /**
     * Remove a user from a comma delimited list.
     *
     * @param key      The key name of the list.
     * @param username The user to remove from the user list.
     * @return Whether the username was removed to the list.
     */
    protected boolean removeUserFromList(String key, String username) {
        String userlist = mRequestAttributes.get(key);
        if (StringUtil.isEmpty(userlist)) {
            // Username not in list.
            return false;
        }

        // Every occurrence is removed, e.g. "a,b,a" minus "a" gives "b". Empty entries are also
        // dropped, so "b,,c" becomes "b,c" and counts as changed.
        String newList = removeUserFromListString(userlist, username);
        mRequestAttributes.put(key, newList);
        return !newList.equals(userlist);
    }

    /**
     * Rebuilds the list without username and without empty tokens. The result never has a leading
     * or trailing delimiter.
     */
    protected String removeUserFromListString(String userlist, String username) {
        StringBuffer newList = new StringBuffer();
        StringTokenizer tokenizer = new StringTokenizer(userlist, DELIMITER);
        while (tokenizer.hasMoreTokens()) {
            String currentName = tokenizer.nextToken();
            if (!currentName.equals(username)) {
                if (newList.length() > 0) {
                    newList.append(DELIMITER);
                }
                newList.append(currentName);
            }
        }
        return newList.toString();
    }
}
