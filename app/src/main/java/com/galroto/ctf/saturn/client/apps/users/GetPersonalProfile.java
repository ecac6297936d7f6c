/*
 * Builds the profile of the user named by the input string, showing each part only when its
 * permission allows. The base profile permission gates the whole call, and the photo and detail
 * permissions gate those two parts. The full-profile permission, checked against the requested
 * username, gates email, blacklist status and alternate emails, and with one further check the
 * company name. A pending email change from the change approval service replaces the shown email.
 * An unknown username yields null.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.users.GetPersonalProfilePermission;
import com.galroto.ctf.saturn.client.apps.permission.users.GetProfileDetailPermission;
import com.galroto.ctf.saturn.client.apps.permission.users.GetProfilePhotoPermission;
import com.galroto.ctf.saturn.client.apps.permission.users.OrganizationInputField;
import com.galroto.ctf.saturn.client.apps.permission.users.ViewFullUserProfilePermission;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.changeapproval.ChangeTransactionDO;
import com.jalvinex.sf.server.services.messaging.InvalidMessageDestinationException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetPersonalProfile implements Command<String, GetPersonalProfileResponse> {

    @Inject
    private GetPersonalProfilePermission mGetPersonalProfilePermission;

    @Inject
    private ViewFullUserProfilePermission mViewFullUserProfilePermission;

    @Inject
    private GetProfilePhotoPermission mGetProfilePhotoPermission;

    @Inject
    private GetProfileDetailPermission mGetProfileDetailPermission;

    @Inject
    private OrganizationInputField mOrganizationInputField;

    @Inject
    private UserService mUserService;

    @Inject
    private MessagingService msgService;

    @Override
    public Class<String> getInputClass() {
        return String.class;
    }

    @Override
    public GetPersonalProfileResponse execute(UserSessionKey sessionKey, UserDO currentUserData, String input, Session session) {
        try {
            // Every permission check except the full-profile one is passed null instead of the
            // requested username.
            if (!mGetPersonalProfilePermission.get(sessionKey, currentUserData, null)) {
                return null;
            }
            GetPersonalProfileResponse result = new GetPersonalProfileResponse();
            // The input is the username to look up. An InvalidUsernameException raised here ends
            // in null through the outer catch.
            com.galroto.ctf.common.server.user.domain.User user = mUserService.getUserData(input, sessionKey.getGuid());
            if (mGetProfilePhotoPermission.get(sessionKey, currentUserData, null)) {
                if (user.getProfileFileId() != null) {
                    // The photo path is built from the username, not the file id, and is set only
                    // when a profile file exists.
                    result.setPhoto("/sf/global/do/viewProfile/" + user.getUsername());
                }
            }
            if (mGetProfileDetailPermission.get(sessionKey, currentUserData, null)) {
                result.setDetail(user.getDetail());
            }
            // The full name is set whenever the base permission passes, even if no other
            // permission does.
            result.setFullName(user.getFullName());
            if (mViewFullUserProfilePermission.get(sessionKey, currentUserData, input)) {
                // A pending email is shown as the email, and the stored one moves to
                // originalEmail. With none pending, originalEmail stays unset.
                String pendingEmail = getPendingEmail(sessionKey, user);
                if (pendingEmail != null) {
                    result.setEmail(pendingEmail);
                    result.setOriginalEmail(user.getEmail());
                } else {
                    result.setEmail(user.getEmail());
                }
                try {
                    // Blacklist status is checked for the stored email, not the pending one. An
                    // invalid destination is reported as not blacklisted.
                    result.setEmailBlacklisted(msgService.isEmailAddressBlacklisted(user.getEmail(), sessionKey));
                } catch (InvalidMessageDestinationException e) {
                    result.setEmailBlacklisted(false);
                }
                // Alternate emails are added in slot order and empty slots are skipped, so filled
                // slots 1 and 3 give a two-entry list.
                List<String> alternateEmails = new ArrayList<String>();
                if (!StringUtil.isEmpty(user.getAlternateEmail1())) {
                    alternateEmails.add(user.getAlternateEmail1());
                }
                if (!StringUtil.isEmpty(user.getAlternateEmail2())) {
                    alternateEmails.add(user.getAlternateEmail2());
                }
                if (!StringUtil.isEmpty(user.getAlternateEmail3())) {
                    alternateEmails.add(user.getAlternateEmail3());
                }
                result.setAlternateEmails(alternateEmails);
                // The organization check sits inside the full-profile branch, so the company name
                // needs both permissions.
                if (mOrganizationInputField.get(sessionKey, currentUserData, null)) {
                    result.setOrganization(user.getCompanyName());
                }
            }
            return result;
        } catch (InvalidUsernameException e) {
            return null;
        }
    }

    /**
     * Scans the user's pending change transactions and returns the first non-null "email" value.
     * With several transactions, the map's iteration order decides which one wins. Returns null
     * when the service returns null or nothing holds an email.
     */
    private String getPendingEmail(UserSessionKey sessionKey, com.galroto.ctf.common.server.user.domain.User userData) {

        Map<ChangeTransactionDO, Map<String, String>> pendingMap = ServiceUtil.getChangeApprovalService().getPendingChanges(
                userData.getId(), sessionKey);
        if (pendingMap != null) {
            for (Map<String, String> entry : pendingMap.values()) {
                String email = entry.get("email");
                if (email != null) {
                    return email;
                }

            }
        }
        return null;
    }

}
