/*
 * Manages approval requests: creates them with a set of named string values, moves Pending
 * requests to Approved or Rejected, deletes them, and reads them back as RequestDO objects. Writes
 * go through RequestRepository and RequestNamedValuesRepository. Every mutating method builds
 * RequestDO snapshots with getRequestData and then notifies RequestApprovalEvent. Approve and
 * reject take a snapshot before changing the status; that snapshot supplies the version passed to
 * touch and the "before" object for the event. The list and count methods build querygenerator
 * Query objects that join requests to their named-value rows, leave out deleted requests, and
 * filter on type, status, creator and a name/value pair.
 */
package com.galroto.ctf.request.ejb.impl;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidRequestStateException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.request.model.Request;
import com.galroto.ctf.request.model.RequestNamedValues;
import com.galroto.ctf.request.repository.RequestNamedValuesRepository;
import com.galroto.ctf.request.repository.RequestRepository;
import com.jalvinex.sf.server.apps.sfmain.core.CoreUtil;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.RequestFields;
import com.jalvinex.sf.server.fields.sfmain.RequestNamedValueFields;
import com.jalvinex.sf.server.services.event.RequestApprovalEvent;
import com.jalvinex.sf.server.services.requestapproval.RequestDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.SfKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Dependent scope gives each injection point its own instance, and that instance lives as long as
 * the bean it is injected into.
 */
@Dependent
public class RequestHelperBean {

    @Inject
    RequestRepository requestRepository;

    @Inject
    RequestNamedValuesRepository requestNamedValuesRepository;

    /**
     * Supplies the acting user: a User POJO for the creator id when creating, and a UserDO for
     * repository touch and delete.
     */
    @EJB
    AuthenticationService authenticationService;

    /**
     * Creates a Pending request, stores one named-value row for each key of requestData, then
     * returns the assembled RequestDO and fires the create event.
     */
    public RequestDO createRequest(String type, NamedValues requestData) {
        User user = authenticationService.getCreatedByUserPOJO();
        // When there is no creator user, the request is stored with a null creator id and the
        // method does not fail.
        String userId = (user == null ? null : user.getId());
        Request request = null;
        // Approve and reject only accept requests whose status is exactly this "Pending" literal.
        request = requestRepository.create(type, "Pending", userId);
        // Each key becomes its own row tied to the new request id; an empty map creates a request
        // with no values.
        Set nameSet = requestData.keySet();
        Iterator iterator = nameSet.iterator();
        while (iterator.hasNext()) {
            String name = (String) iterator.next();
            String value = requestData.get(name);
            requestNamedValuesRepository.create(request.getId(), name, value);
        }
        RequestDO result = null;
        // Read back only after the value rows are written, so both the returned object and the
        // event carry every value.
        result = getRequestData(request);
        RequestApprovalEvent.notifyCreateRequest(result);
        return result;
    }

    /**
     * Only a Pending request can be approved; any other status throws InvalidRequestStateException
     * carrying the request guid.
     */
    public void approveRequest(RequestKey id, String comment) throws NoSuchObjectException, InvalidRequestStateException {
        Request request = requestRepository.findById(id.getGuid());
        if (!request.getRequestStatus().equals("Pending")) {
            throw new InvalidRequestStateException(id.getGuid());
        }
        // This snapshot is taken before the status change and provides both the version for touch
        // and the old state for the event.
        RequestDO original = getRequestData(request);

        request.setRequestStatus("Approved");
        try {
            // touch gets the version from the snapshot taken before the change; a
            // VersionMismatchException is rethrown as the unchecked SfSystemException.
            requestRepository.touch(authenticationService.getCurrentUser(), original.getVersion(), request);
        } catch (VersionMismatchException e) {
            throw new SfSystemException(e);
        }

        // Rebuilt after touch, so the event receives both the Pending snapshot and the Approved
        // state.
        RequestDO updated = getRequestData(request);
        RequestApprovalEvent.notifyApproveRequest(original, updated);

    }

    /**
     * No status check is made here, so a request can be deleted whatever its status.
     */
    public void deleteRequest(RequestKey id) throws NoSuchObjectException {
        UserDO currentUser = authenticationService.getCurrentUser();
        Request request = requestRepository.findById(id.getGuid());
        // The snapshot is taken before delete, so the event still receives the type, status and
        // named values.
        RequestDO requestData = getRequestData(request);
        requestRepository.delete(currentUser, request);
        RequestApprovalEvent.notifyDeleteRequest(requestData);
    }

    /**
     * Works like approveRequest but sets "Rejected"; here too only a Pending request is accepted.
     */
    public void rejectRequest(RequestKey id, String comment) throws NoSuchObjectException, InvalidRequestStateException {
        Request request = requestRepository.findById(id.getGuid());
        if (!request.getRequestStatus().equals("Pending")) {
            throw new InvalidRequestStateException(id.getGuid());
        }
        RequestDO original = getRequestData(request);

        request.setRequestStatus("Rejected");

        try {
            requestRepository.touch(authenticationService.getCurrentUser(), original.getVersion(), request);
        } catch (VersionMismatchException e) {
            throw new SfSystemException(e);
        }

        RequestDO updated = getRequestData(request);
        RequestApprovalEvent.notifyRejectRequest(original, updated);

    }

    /**
     * Builds the transfer object: CoreUtil copies the common metadata, then status and type are
     * set, then every named value for the request is loaded. Each call makes one findByRequest
     * lookup, so the list methods make one lookup per request.
     */
    public RequestDO getRequestData(Request request) {
        RequestDO result = new RequestDO();
        CoreUtil.copyMetaDataFromCTFObject(result, request);
        result.setRequestStatus(request.getRequestStatus());
        result.setRequestType(request.getRequestType());

        // Now store all named values in the requestData field of result
        Collection namedValues = requestNamedValuesRepository.findByRequest(request.getId());
        // Collects the stored rows into a NamedValues keyed by name, which becomes the requestData
        // of the result.
        NamedValues requestNamedValues = new NamedValues();
        Iterator iterator = namedValues.iterator();
        while (iterator.hasNext()) {
            RequestNamedValues requestNamedValue = (RequestNamedValues) iterator.next();
            requestNamedValues.put(requestNamedValue.getName(), requestNamedValue.getValue());
        }
        result.setRequestData(requestNamedValues);
        return result;
    }

    /**
     * findById is the only call here that can throw the declared NoSuchObjectException.
     */
    public RequestDO getRequestData(RequestKey id) throws NoSuchObjectException {
        Request request = requestRepository.findById(id.getGuid());
        return getRequestData(request);
    }

    /**
     * Returns one RequestDO for each request whose type and status match exactly; each element
     * triggers its own named-values lookup.
     */
    public Collection listRequests(String type, String status) {
        ArrayList result = new ArrayList();
        Collection requests = null;
        requests = requestRepository.findByTypeAndStatus(type, status);

        Iterator iterator = requests.iterator();
        while (iterator.hasNext()) {
            Request request = (Request) iterator.next();
            result.add(getRequestData(request));

        }
        return result;
    }

    /**
     * @return a Java Map whose key is a requestKey and its corresponding values are all of the named values
     */
    public Map listRequestsWithNameValue(String requestType, String requestStatus, String name, String value) {
        // Same as the per-user variant but passes null as the creator id.
        return listRequestsByUserWithNameValue(requestType, requestStatus, null, name, value);
    }

    /**
     * @return a Java Map whose key is a requestKey and its corresponding values are all of the named values
     */
    public Map listRequestsByUserWithNameValue(String requestType, String requestStatus, String createdUserId,
            String name, String value) {

        // Matches in two phases. First it fetches ids of requests that have a value row named
        // name; then it loads all named values of each candidate and keeps it only if its value
        // for name equals value. The result maps each RequestKey to that request's full
        // NamedValues.
        Map result = new HashMap();

        // The name clause is added only when name is non-empty; with an empty name, every
        // non-deleted request of the type that has any value row is a candidate.
        List requestIdList = listRequestIdsWithName(requestType, requestStatus, createdUserId, name);
        for (Iterator i = requestIdList.iterator(); i.hasNext();) {
            // Each id comes back as an SfKey and is wrapped in a RequestKey so it can be the
            // result key.
            RequestKey id = new RequestKey((SfKey) i.next());
            Query query = new Query();
            RequestNamedValueFields requestNamedValueFields = new RequestNamedValueFields();
            FieldElement nvRequestId = query.addMember(requestNamedValueFields.request().id(), "request_id");
            FieldElement nvName = query.addMember(requestNamedValueFields.name(), "name");
            FieldElement nvValue = query.addMember(requestNamedValueFields.value(), "value");
            // One query per candidate id, returning all of that request's name/value rows.
            query.addWhere(new EqualityClause(nvRequestId, EqualityClause.EQUALS, id.getGuid()));

            // Only name and value are selected, so each row is a two-element array with the name
            // in index 0 and the value in index 1.
            query.addSelect(nvName);
            query.addSelect(nvValue);
            NamedValues namedValues = new NamedValues();
            List list = query.selectMultiple(null);
            for (Iterator j = list.iterator(); j.hasNext();) {
                Object[] row = (Object[]) j.next();
                namedValues.put(row[0], row[1]);
            }
            // equals is called on value, so value must be non-null whenever there is a candidate;
            // a request without name yields null and is skipped.
            if (value.equals(namedValues.get(name))) {
                result.put(id, namedValues);
            }

        }
        return result;

    }

    /**
     * @return a Java Map where key is a requestKey and its corresponding value is a map of named values
     */
    public Map listRequestsByUserWithNameValue(String requestType, String requestStatus, String createdUserId,
            Map<String, String> namedValuesMap) {
        // Matches on several pairs. Candidate ids come from the first key of namedValuesMap, and a
        // request is kept only if every pair matches its stored values. Example: with {a=1, b=2},
        // candidates are requests with a row named a; one storing a=1, b=2 is kept, one storing
        // a=1, b=3 is dropped.
        Map result = new HashMap();
        //get namedValue name, need to find requestIds with this name
        String nameStr = null;
        // Which key counts as first depends on the iteration order of the map passed in.
        if (namedValuesMap != null && namedValuesMap.size() > 0) {
            //only the first name is used to look up the request ids
            nameStr = namedValuesMap.keySet().iterator().next();
        }
        // A null map returns an empty result. An empty map leaves nameStr null and never enters
        // the pair loop, so isRequestFound stays false and the result is empty as well.
        if (namedValuesMap == null) {
            return result;
        }
        List requestIdList = listRequestIdsWithName(requestType, requestStatus, createdUserId, nameStr);
        for (Iterator i = requestIdList.iterator(); i.hasNext();) {
            RequestKey id = new RequestKey((SfKey) i.next());
            Query query = new Query();
            RequestNamedValueFields requestNamedValueFields = new RequestNamedValueFields();
            FieldElement nvRequestId = query.addMember(requestNamedValueFields.request().id(), "request_id");
            FieldElement nvName = query.addMember(requestNamedValueFields.name(), "name");
            FieldElement nvValue = query.addMember(requestNamedValueFields.value(), "value");
            query.addWhere(new EqualityClause(nvRequestId, EqualityClause.EQUALS, id.getGuid()));

            query.addSelect(nvName);
            query.addSelect(nvValue);
            NamedValues namedValues = new NamedValues();
            List list = query.selectMultiple(null);
            for (Iterator j = list.iterator(); j.hasNext();) {
                Object[] row = (Object[]) j.next();
                namedValues.put(row[0], row[1]);
            }
            // Starts false, so a request is kept only if at least one pair was compared and none
            // failed.
            boolean isRequestFound = false;
            for (String name : namedValuesMap.keySet()) {
                String value = namedValuesMap.get(name);
                // A null expected value in the map throws NullPointerException; a name with no
                // stored row gives null, fails the match and stops the loop.
                if (!value.equals(namedValues.get(name))) {
                    isRequestFound = false;
                    break;
                } else
                    isRequestFound = true;

            }

            if (isRequestFound) {
                result.put(id, namedValues);
            }
        }
        return result;

    }

    /**
     * @return requestIdList
     */
    public List listRequestIdsWithName(String requestType, String requestStatus, String createdUserId, String name) {
        // Selects ids of non-deleted requests of requestType that are joined to their named-value
        // rows. The name, status and creator clauses are each added only when their argument is
        // non-empty.
        Query query = new Query();
        RequestNamedValueFields requestNamedValueFields = new RequestNamedValueFields();
        RequestFields requestFields = new RequestFields();
        // Each member is registered with an alias before the where and select clauses use it. The
        // status and creator members are registered only when their filters are needed.
        FieldElement requestId = query.addMember(requestFields.id(), "id");
        FieldElement requestTypeElement = query.addMember(requestFields.requestType(), "type");
        FieldElement deleted = query.addMember(requestFields.deleted(), "deleted");

        FieldElement nvRequestId = query.addMember(requestNamedValueFields.request().id(), "request_id");
        FieldElement nvName = query.addMember(requestNamedValueFields.name(), "name");

        // The join condition needs a matching value row, so a request with no named values is
        // never returned.
        query.addWhere(new JoinClause(requestId, nvRequestId));
        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(requestTypeElement, EqualityClause.EQUALS, requestType));
        if (!StringUtil.isEmpty(name)) {
            query.addWhere(new EqualityClause(nvName, EqualityClause.EQUALS, name));
        }
        if (!StringUtil.isEmpty(requestStatus)) {
            FieldElement requestStatusElement = query.addMember(requestFields.requestStatus(), "requestStatus");
            query.addWhere(new EqualityClause(requestStatusElement, EqualityClause.EQUALS, requestStatus));
        }
        if (!StringUtil.isEmpty(createdUserId)) {
            FieldElement createdUserIdElement = query.addMember(requestFields.createdBy().id(), "createdUserId");
            query.addWhere(new EqualityClause(createdUserIdElement, EqualityClause.EQUALS, createdUserId));
        }
        query.addSelect(requestId);

        // selectSingle returns a flat list of the one selected column, here the ids, which callers
        // in this class cast to SfKey.
        return query.selectSingle(null);
    }

    /**
     * @return list of the named values
     */
    public List listRequestValuesWithName(String requestType, String requestStatus, String createdUserId, String name) {
        // Uses the same filters as listRequestIdsWithName but selects the value column, so it
        // returns the value of every matching row.
        Query query = new Query();
        RequestNamedValueFields requestNamedValueFields = new RequestNamedValueFields();
        RequestFields requestFields = new RequestFields();
        FieldElement requestId = query.addMember(requestFields.id(), "id");
        FieldElement requestTypeElement = query.addMember(requestFields.requestType(), "type");
        FieldElement deleted = query.addMember(requestFields.deleted(), "deleted");

        FieldElement nvRequestId = query.addMember(requestNamedValueFields.request().id(), "request_id");
        FieldElement nvName = query.addMember(requestNamedValueFields.name(), "name");
        FieldElement value = query.addMember(requestNamedValueFields.value(), "value");

        query.addWhere(new JoinClause(requestId, nvRequestId));
        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(requestTypeElement, EqualityClause.EQUALS, requestType));
        if (!StringUtil.isEmpty(name)) {
            query.addWhere(new EqualityClause(nvName, EqualityClause.EQUALS, name));
        }
        if (!StringUtil.isEmpty(requestStatus)) {
            FieldElement requestStatusElement = query.addMember(requestFields.requestStatus(), "requestStatus");
            query.addWhere(new EqualityClause(requestStatusElement, EqualityClause.EQUALS, requestStatus));
        }
        if (!StringUtil.isEmpty(createdUserId)) {
            FieldElement createdUserIdElement = query.addMember(requestFields.createdBy().id(), "createdUserId");
            query.addWhere(new EqualityClause(createdUserIdElement, EqualityClause.EQUALS, createdUserId));
        }
        query.addSelect(value);

        return query.selectSingle(null);
    }

    /**
     * Counts non-deleted requests by type and status; unlike the list methods, status is always
     * compared. With a non-empty name and value it fetches (id, value) rows for that name and
     * counts the matches itself; otherwise it runs a COUNT over the ids.
     */
    public int getRequestsCountWithNameValue(String requestType, String requestStatus, String name, String value) {
        int requestsCount = 0;
        RequestFields requestFields = new RequestFields();
        Query query = new Query();

        FieldElement requestId = query.addMember(requestFields.id(), "id");
        FieldElement requestStatusElement = query.addMember(requestFields.requestStatus(), "requestStatus");
        FieldElement requestTypeElement = query.addMember(requestFields.requestType(), "type");
        FieldElement deleted = query.addMember(requestFields.deleted(), "deleted");

        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(requestStatusElement, EqualityClause.EQUALS, requestStatus));
        query.addWhere(new EqualityClause(requestTypeElement, EqualityClause.EQUALS, requestType));
        // Both must be non-empty; a name given with an empty value falls back to counting every
        // request of the type and status.
        boolean hasNameValue = !StringUtil.isEmpty(name) && !StringUtil.isEmpty(value);
        if (hasNameValue) {
            RequestNamedValueFields requestNamedValueFields = new RequestNamedValueFields();
            FieldElement nvRequestId = query.addMember(requestNamedValueFields.request().id(), "request_id");
            FieldElement nvName = query.addMember(requestNamedValueFields.name(), "name");
            FieldElement nvValue = query.addMember(requestNamedValueFields.value(), "value");

            query.addWhere(new JoinClause(requestId, nvRequestId));
            query.addWhere(new EqualityClause(nvName, EqualityClause.EQUALS, name));
            query.addSelect(requestId);
            query.addSelect(nvValue);

            // The where clause filters only on name, so the value comparison happens here with
            // exact String.equals. Example: rows (r1,"x"), (r2,"y"), (r3,"x") with value "x" give
            // a count of 2.
            List resultList = query.selectMultiple(null);
            for (Iterator j = resultList.iterator(); j.hasNext();) {
                Object[] row = (Object[]) j.next();
                if (value.equals(row[1])) {
                    requestsCount++;
                }
            }
        } else {
            // The aggregate makes the database return a single count instead of the rows.
            FieldElement requestCount = query.addOperator(Aggregators.COUNT, requestId, "count");
            query.addSelect(requestCount);

            List resultList = query.selectSingle(null);
            // Exactly one result is expected; an empty list or more than one element throws
            // SfSystemException, and the count is read as an Integer.
            if (resultList.size() > 0 && resultList.size() <= 1) {
                requestsCount = ((Integer) resultList.get(0)).intValue();
            } else {
                throw new SfSystemException();
            }
        }
        return requestsCount;
    }

    /**
     * Counts with no name/value filter by passing null for both name and value.
     */
    public int getRequestsCount(String requestType, String requestStatus) {
        return getRequestsCountWithNameValue(requestType, requestStatus, null, null);
    }

}
