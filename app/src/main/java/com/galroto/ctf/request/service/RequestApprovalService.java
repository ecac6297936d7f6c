package com.galroto.ctf.request.service;

import com.galroto.ctf.common.exceptions.InvalidRequestStateException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.server.services.requestapproval.RequestDO;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Local business interface of the RequestApprovalServiceImpl session bean.
 */
public interface RequestApprovalService {

    /**
     * Create a request with the specified type and data.
     *
     * @param requestType   Description of the type of request.
     * @param requestData   The data associated with the request.
     * @return              A representation of the request.
     */
    RequestDO createRequest(String requestType, NamedValues requestData, UserSessionKey... sessionKey);

    /**
     * Approve a request with the status of new or open.
     *
     * @param requestKey the unique key for the request
     * @param reviewNotes notes associated with the approved request.
     *
     * @throws NoSuchObjectException if the request id does not exist
     * @throws InvalidRequestStateException if this is an invalid state for the approval operation
     */
    void approveRequest(RequestKey requestKey, String reviewNotes, UserSessionKey... sessionKey)
            throws NoSuchObjectException, InvalidRequestStateException;

    /**
     * Reject a request with the status of new or open.
     *
     * @param requestKey the unique key for the request
     * @param reviewNotes the comment for the rejection
     *
     * @throws NoSuchObjectException if the request id does not exist
     * @throws InvalidRequestStateException if this is an invalid state for the approval operation
     */
    void rejectRequest(RequestKey requestKey, String reviewNotes, UserSessionKey... sessionKey)
            throws NoSuchObjectException, InvalidRequestStateException;

    /**
     * @param requestId unique id of the request
     * @param sessionKey user session key
     * @return Representation of a request
     * @throws NoSuchObjectException if the request id does not exist
     */
    RequestDO getRequestData(String requestId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * @param requestKey Unique id of the request
     * @return Representation of a request
     * @throws NoSuchObjectException if the request id does not exist
     */
    RequestDO getRequestData(RequestKey requestKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    void deleteRequest(RequestKey requestId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Return a collection of requests that match the request type and status.
     *
     * @param requestType search value
     * @param requestStatus search value
     * @return A collection of requests
     */
    Collection listRequests(String requestType, String requestStatus, UserSessionKey... sessionKey);

    /**
     * Return a collection of request ids and name value that match the status, type and name value pair.
     *
     * @param requestType search value
     * @param requestStatus search value
     * @param namedFilter search name
     * @param valueFilter search value
     * @return A map of requests
     */
    Map listRequestsWithNameValue(String requestType, String requestStatus, String namedFilter, String valueFilter,
            UserSessionKey... sessionKey);

    /**
     * Return a collection of request ids that match the request type, status
     *
     * @param requestType search type
     * @param requestStatus search status
     * @param userId requester user id
     * @param namedFilter search name
     * @return A list of request ids
     */
    List listRequestIdsWithName(String requestType, String requestStatus, String userId, String namedFilter,
            UserSessionKey... sessionKey);

    /**
     * Return a collection of request name values that match the request type, status
     *
     * @param requestType search type
     * @param requestStatus search status
     * @param userId requester user id
     * @param namedFilter search name
     * @return A list of values
     */
    List listRequestValuesWithName(String requestType, String requestStatus, String userId, String namedFilter,
            UserSessionKey... sessionKey);

    /**
     * Return a collection of request ids and name value that match the status, type ,created user id  and name value pair.
     *
     * @param requestType
     *            search value
     * @param requestStatus
     *            search value
     * @param createdUserId
     *            userId to search for
     * @param namedFilter
     *            search name
     * @param valueFilter
     *            search value
     * @return A map of requests
     */
    Map listRequestsByUserWithNameValue(String requestType, String requestStatus, String createdUserId,
            String namedFilter, String valueFilter, UserSessionKey... sessionKey);

    /**
     * Return a collection of request ids and name value that match the status, type ,created user id  and name value pairs.
     *
     * @param requestType  search value
     * @param requestStatus search value
     * @param createdUserId userId to search for
     * @param namedValuesFilter search named & value pairs
     * @return A map of requests
     */
    Map listRequestsByUserWithNameValue(String requestType, String requestStatus, String createdUserId,
            Map namedValuesFilter, UserSessionKey... sessionKey);

    /**
     * Return the number of requests that match the request type and status.
     *
     * @param requestType search value
     * @param requestStatus search value
     * @return number of requests
     */
    int getRequestsCount(String requestType, String requestStatus, UserSessionKey... sessionKey);

    /**
     * Return the number of requests that match the request type, status and named value pair.
     *
     * @param requestType search value
     * @param requestStatus search value
     * @param namedFilter filter name
     * @param valueFilter filter value
     * @return number of requests
     */
    int getRequestsCountWithNameValue(String requestType, String requestStatus, String namedFilter, String valueFilter,
            UserSessionKey... sessionKey);
}
