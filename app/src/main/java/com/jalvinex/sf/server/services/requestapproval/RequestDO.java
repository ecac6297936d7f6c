package com.jalvinex.sf.server.services.requestapproval;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.RequestKey;

/**
 * Data object of a request waiting for approval (for example a request to create a repository or
 * to join a project): its type, its status and the data it carries.
 */
public class RequestDO extends ObjectDO {

    private static final long serialVersionUID = -3890670831252041196L;

    private String mRequestType;

    private String mRequestStatus;

    private NamedValues mRequestData;


    /**
     * @return the key of the request
     */
    @Override
    public RequestKey getId() {
        return (RequestKey) super.getId();
    }
    /**
     * @return the key of the request
     */
    @Override
    public RequestKey key() {
        return getId();
    }

    /**
     * @return the type of the request
     */
    public String getRequestType() {
        return mRequestType;
    }

    /**
     * @param requestType the type of the request
     */
    public void setRequestType(String requestType) {
        mRequestType = requestType;
    }

    /**
     * @return the status of the request (for example "Pending" or "Rejected")
     */
    public String getRequestStatus() {
        return mRequestStatus;
    }

    /**
     * @param requestStatus the status of the request (for example "Pending" or "Rejected")
     */
    public void setRequestStatus(String requestStatus) {
        mRequestStatus = requestStatus;
    }

    /**
     * @return the data of the request, by name
     */
    public NamedValues getRequestData() {
        return mRequestData;
    }

    /**
     * @param requestData the data of the request, by name
     */
    public void setRequestData(NamedValues requestData) {
        mRequestData = requestData;
    }
}
