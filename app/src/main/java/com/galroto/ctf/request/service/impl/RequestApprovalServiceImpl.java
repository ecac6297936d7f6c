package com.galroto.ctf.request.service.impl;

import com.galroto.ctf.common.exceptions.InvalidRequestStateException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.request.ejb.impl.RequestHelperBean;
import com.galroto.ctf.request.service.RequestApprovalService;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.requestapproval.RequestDO;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * Provide functionality for creating, approving, rejecting, deleting and obtaining request data
 * <p/>
 */
@Profiled
@Singleton
@Local(RequestApprovalService.class)
@Interceptors(value = SessionInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class RequestApprovalServiceImpl extends Service implements RequestApprovalService {

    /**
     * Every operation below only delegates to this helper. Bean-managed concurrency means the
     * container applies no lock, so calls reach the helper concurrently.
     */
    @Inject
    private RequestHelperBean requestHelper;

    /**
     * Create a request with the specified type and data.
     *
     * @param requestType   Description of the type of request.
     * @param requestData   The data associated with the request.
     * @return              A representation of the request.
     */
    @Override
    public RequestDO createRequest(String requestType, NamedValues requestData,
                                   UserSessionKey... sessionKey) {
        // The request data is passed through unchanged. The session key is not read in this
        // method.
        return requestHelper.createRequest(requestType, requestData);
    }

    /**
     * Approve a request with the status of new or open.
     *
     * @param requestKey the unique key for the request
     * @param reviewNotes notes associated with the approved request.
     *
     * @throws NoSuchObjectException if the request id does not exist
     * @throws InvalidRequestStateException if this is an invalid state for the approval operation
     */
    @Override
    public void approveRequest(RequestKey requestKey,
                               String reviewNotes, UserSessionKey... sessionKey)
        throws NoSuchObjectException, InvalidRequestStateException {
        // NoSuchObjectException and InvalidRequestStateException come from the helper. Nothing is
        // checked here first.
        requestHelper.approveRequest(requestKey, reviewNotes);
    }

    /**
     * Reject a request with the status of new or open.
     *
     * @param requestKey the unique key for the request
     * @param reviewNotes the comment for the rejection
     *
     * @throws NoSuchObjectException if the request id does not exist
     * @throws InvalidRequestStateException if this is an invalid state for the approval operation
     */
    @Override
    public void rejectRequest(RequestKey requestKey,
                              String reviewNotes, UserSessionKey... sessionKey)
        throws NoSuchObjectException, InvalidRequestStateException {
        // Rejection has the same preconditions and exceptions as approval. Both are decided in the
        // helper.
        requestHelper.rejectRequest(requestKey, reviewNotes);
    }


    /**
     * @param requestId unique id of the request
     * @param sessionKey user session key
     * @return Representation of a request
     * @throws NoSuchObjectException if the request id does not exist
     */
    public RequestDO getRequestData(String requestId,
                                    UserSessionKey... sessionKey)
        throws NoSuchObjectException {

        // The raw id is wrapped in a RequestKey so this overload shares the key-based lookup
        // below.
        RequestKey requestKey = new RequestKey(requestId);
        return getRequestData(requestKey);
    }


    /**
     * @param requestKey Unique id of the request
     * @return Representation of a request
     * @throws NoSuchObjectException if the request id does not exist
     */
    @Override
    public RequestDO getRequestData(RequestKey requestKey,
                                    UserSessionKey... sessionKey)
        throws NoSuchObjectException {
        // A missing request surfaces as the helper's NoSuchObjectException.
        return requestHelper.getRequestData(requestKey);
    }

    /**
     * Despite its name, requestId is a RequestKey. A missing request surfaces as the helper's
     * NoSuchObjectException.
     */
    @Override
    public void deleteRequest(RequestKey requestId,
                              UserSessionKey... sessionKey) throws NoSuchObjectException {
        requestHelper.deleteRequest(requestId);
    }


    /**
     * Return a collection of requests that match the request type and status.
     *
     * @param requestType search value
     * @param requestStatus search value
     * @return A collection of requests
     */
    @Override
    public Collection listRequests(String requestType,
                                   String requestStatus,
                                   UserSessionKey... sessionKey) {
        // The result is a raw Collection. Its element type is set by the helper.
        return requestHelper.listRequests(requestType, requestStatus);
    }


    /**
     * Return a collection of request ids and name value that match the status, type and name value pair.
     *
     * @param requestType search value
     * @param requestStatus search value
     * @param namedFilter search name
     * @param valueFilter search value
     * @return A map of requests
     */
    @Override
    public Map listRequestsWithNameValue(String requestType,
                                         String requestStatus,
                                         String namedFilter,
                                         String valueFilter,
                                         UserSessionKey... sessionKey) {
        // The result is a raw Map built by the helper from one name and value filter.
        return requestHelper.listRequestsWithNameValue(requestType, requestStatus, namedFilter, valueFilter);
    }


    /**
     * Return a collection of request ids that match the request type, status
     *
     * @param requestType search type
     * @param requestStatus search status
     * @param userId requester user id
     * @param namedFilter search name
     * @return A list of request ids
     */
    @Override
    public List listRequestIdsWithName(String requestType,
                                       String requestStatus,
                                       String userId,
                                       String namedFilter,
                                       UserSessionKey... sessionKey) {
        // Only the name is filtered here, not a value. The user id narrows the results to one
        // requester.
        return requestHelper.listRequestIdsWithName(requestType, requestStatus, userId, namedFilter);
    }

    /**
     * Return a collection of request name values that match the request type, status
     *
     * @param requestType search type
     * @param requestStatus search status
     * @param userId requester user id
     * @param namedFilter search name
     * @return A list of values
     */
    @Override
    public List listRequestValuesWithName(String requestType,
                                          String requestStatus,
                                          String userId,
                                          String namedFilter,
                                          UserSessionKey... sessionKey) {
        // This takes the same filters as listRequestIdsWithName but returns the stored values
        // instead of the request ids.
        return requestHelper.listRequestValuesWithName(requestType, requestStatus, userId, namedFilter);
    }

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
    @Override
    public Map listRequestsByUserWithNameValue(String requestType, String requestStatus, String createdUserId, String namedFilter, String valueFilter, UserSessionKey... sessionKey) {
        // This overload takes a single name and value pair. The Map overload below takes several
        // pairs.
        return requestHelper.listRequestsByUserWithNameValue(requestType, requestStatus, createdUserId, namedFilter, valueFilter);
    }

    /**
        * Return a collection of request ids and name value that match the status, type ,created user id  and name value pairs.
        *
        * @param requestType  search value
        * @param requestStatus search value
        * @param createdUserId userId to search for
        * @param namedValuesFilter search named & value pairs
        * @return A map of requests
        */
       @Override
       public Map listRequestsByUserWithNameValue(String requestType, String requestStatus, String createdUserId, Map namedValuesFilter, UserSessionKey... sessionKey) {
           // The map holds several name and value pairs. The raw type leaves key and value types
           // to the helper.
           return requestHelper.listRequestsByUserWithNameValue(requestType, requestStatus, createdUserId, namedValuesFilter);
       }


    /**
     * Return the number of requests that match the request type and status.
     *
     * @param requestType search value
     * @param requestStatus search value
     * @return number of requests
     */
    @Override
    public int getRequestsCount(String requestType,
                                String requestStatus,
                                UserSessionKey... sessionKey) {
        // The count uses the same type and status filters as listRequests.
        return requestHelper.getRequestsCount(requestType, requestStatus);
    }


    /**
     * Return the number of requests that match the request type, status and named value pair.
     *
     * @param requestType search value
     * @param requestStatus search value
     * @param namedFilter filter name
     * @param valueFilter filter value
     * @return number of requests
     */
    @Override
    public int getRequestsCountWithNameValue(String requestType,
                                             String requestStatus,
                                             String namedFilter,
                                             String valueFilter,
                                             UserSessionKey... sessionKey) {
        // The count uses the same filters as listRequestsWithNameValue.
        return requestHelper.getRequestsCountWithNameValue(requestType, requestStatus, namedFilter, valueFilter);
    }
}
