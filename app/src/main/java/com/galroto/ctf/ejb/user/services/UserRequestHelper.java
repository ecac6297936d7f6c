package com.galroto.ctf.ejb.user.services;

import com.galroto.ctf.common.exceptions.InvalidLicenseException;
import com.galroto.ctf.common.exceptions.InvalidRequestStateException;
import com.galroto.ctf.common.exceptions.NameAlreadyExistsException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.exceptions.UserLimitExceededException;
import com.galroto.ctf.common.server.messaging.MimeAttachment;
import com.galroto.ctf.common.server.requestapproval.domain.UserRequest;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.common.server.types.UserStatus;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.ejb.TransactionService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.request.service.RequestApprovalService;
import com.galroto.ctf.server.requestapproval.jpa.JPAUserRequest;
import com.galroto.ctf.user.ejb.impl.UserHelperBean;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.server.services.requestapproval.RequestDO;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Helper class for listing, approving and rejecting user requests through the (Request)Approval service.
 *
 */
@Dependent
public class UserRequestHelper {
    private static final String USERNAME = "username";
    private static final String EMAIL = "email";
    private static final String FULLNAME = "fullName";

    @Inject
	private RequestApprovalService requestApprovalService;

    @Inject
    private UserHelperBean userHelperBean;

    @Inject
    private MessagingService messagingService;

    @Inject
    private RestrictedUserHelperBean userHelper;

    @Inject
    private TransactionService transactionService;


    /**
     * List the pending user requests.
     *
     * @return a list of UserRequest
     */
    public List<UserRequest> listUserRequests() {
        // Lists only requests of the user request type that are in the Pending state.
        @SuppressWarnings("unchecked")
        Collection<RequestDO> pendingRequests = (Collection<RequestDO>) requestApprovalService.listRequests(UserType.getType().getTypeString(), "Pending", new UserSessionKey[]{transactionService.getUserSessionKeyAnonymousIfNull()});
        List<UserRequest> result = new ArrayList<>();

        Iterator i = pendingRequests.iterator();
        while (i.hasNext())
        {
            // Only id, username, full name, email and created date are copied here; other
            // UserRequest fields are not set. The request data keys must match USERNAME, FULLNAME
            // and EMAIL.
            UserRequest request = new JPAUserRequest();
            RequestDO requestDO = (RequestDO) i.next();
            NamedValues requestData = requestDO.getRequestData();
            request.setId(requestDO.getId().getGuid());
            request.setUsername(requestData.get(USERNAME));
            request.setFullName(requestData.get(FULLNAME));
            request.setEmail(requestData.get(EMAIL));
            request.setCreatedDate(requestDO.getCreatedDate());
            result.add(request);
        }

        return result;
    }

    /**
     * Gets the user request count.
     *
     * @return the count
     */
    public int getPendingUserRequestsCount() {
        // Uses the same type and Pending filter as listUserRequests.
        return requestApprovalService.getRequestsCount(UserType.getType().getTypeString(), "Pending", new UserSessionKey[]{transactionService.getUserSessionKeyAnonymousIfNull()});
    }

    /**
     * Approve a pending user request.
     *
     * @param requestKey ID of the request
     * @param comment approval comment
     * @param licenseType optional license type to assign to the user created from the request
     * @return the created user
     * @throws NoSuchObjectException Thrown if there is no request with the given id
     * @throws InvalidRequestStateException Thrown if a request which has already been processed is approved
     * @throws NameAlreadyExistsException Thrown if it would be impossible to create a user with the username
     *     used by the requester (given they are authenticating against the local user store)
     * @throws UserLimitExceededException
     */
    @SuppressWarnings("unchecked")
    public User approveUserRequest(String requestKey, String comment, List<LicenseType> licenseType)
            throws NoSuchObjectException, InvalidRequestStateException, NameAlreadyExistsException,
            UserLimitExceededException, InvalidLicenseException {
        UserRequest requestDO = userHelperBean.getUserRequestData(requestKey);
        // The request is approved in the approval service before the user is created, so a request
        // that was already processed fails here with InvalidRequestStateException and this call
        // creates no user.
        requestApprovalService.approveRequest(new RequestKey(requestDO.getId()), comment, new UserSessionKey[]{transactionService.getUserSessionKeyAnonymousIfNull()});

        String username = requestDO.getUsername();
        String email = requestDO.getEmail();
        String fullName = requestDO.getFullName();
        String companyName = requestDO.getCompanyName();
        String locale = requestDO.getLocale();
        String timezone = requestDO.getTimeZone();
        boolean isSuperUser = requestDO.getIsSuperUser();
        boolean isRestrictedUser = requestDO.getIsRestrictedUser();
        String md5Password = requestDO.getPassword();

        // The new user starts in UserStatus.PENDING. licenseType may be null and is passed on as
        // given, and so is the password stored on the request.
        User result = userHelper.createUserFromRequest(username, email, fullName, companyName, locale, timezone,
                                                       UserStatus.PENDING, licenseType, isSuperUser, isRestrictedUser, 
                                                       md5Password, comment);
        // need to update user count now that a user has been created
        userHelperBean.userCountNeedsRefresh();
        return result;

    }

    /**
     * Reject a pending user request.
     *
     * @param requestKey ID of the request
     * @param comment rejection comment
     * @throws NoSuchObjectException Thrown if there is no request with the given id
     * @throws InvalidRequestStateException Thrown if a request which has already been processed is rejected
     */
    public void rejectUserRequest(String requestKey, String comment) throws NoSuchObjectException, InvalidRequestStateException {
        UserRequest requestDO = userHelperBean.getUserRequestData(requestKey);
        // The rejection is recorded before the email is sent, so a disabled template leaves the
        // rejection in place.
        requestApprovalService.rejectRequest(new RequestKey(requestDO.getId()), comment, new UserSessionKey[]{transactionService.getUserSessionKeyAnonymousIfNull()});

        // send email to requester
        String username = requestDO.getUsername();
        String email = requestDO.getEmail();
        String fullName = requestDO.getFullName();
        String locale = requestDO.getLocale();
        // These keys are the names handed to the account_request_rejection template, so renaming
        // one changes what the template receives.
        Map context = new HashMap();
        context.put("rejectionComment", comment);
        context.put("username", username);
        try {
            // The mail goes out in the requester's own locale, converted from the string stored on
            // the request, with no attachments.
            messagingService.sendTemplatedSystemEmail(fullName, email, "account_request_rejection", context, new MimeAttachment[0], Localizer.getLocaleFromString(locale), new UserSessionKey[]{transactionService.getUserSessionKeyAnonymousIfNull()});
        } catch (TemplateDisabledException e) {
            // Template disabled, so no email is sent.
        }
    }
}
