package com.jalvinex.sf.server.services.messaging;

import com.galroto.ctf.common.services.user.UserService;
import com.jalvinex.sf.common.user.UserDataConverter;
import com.jalvinex.sf.server.apps.sfmain.messaging.DevEmailTransport;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.integration.EmailIntegrationListener;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.rmi.RemoteException;

import org.apache.axis.AxisFault;

/**
 * SOAP entry points for email handling; each one validates the shared secret key before doing
 * anything else.
 */
public class MessagingListener extends EmailIntegrationListener {

    /**
     * This method will blacklist the given email address
     *
     * @param sharedSecretKey sharedSecretKey
     * @param emailAddress    Email address
     * @throws RemoteException
     * @throws AxisFault
     */
    public void blacklistEmailAddress(String sharedSecretKey, String emailAddress) throws RemoteException, AxisFault {
        // Validate SharedSecretKey. If invalid, this will throw an AxisFault
        validateSoapSharedSecretKey(sharedSecretKey);


        // In debug mode the call ends after key validation, so nothing is blacklisted but a bad
        // key still fails.
        if (DevEmailTransport.isDebugModeEnabled()) {
            return;
        }

        UserService mUserService = NewServiceLookupUtil.getInstance().getNewUserService();
        try {
            // The admin user is made current before the messaging call, and no session keys are
            // passed.
            setCurrentUser(mUserService.getAdminUserData(new String[]{}).getUsername());
            ServiceUtil.getMessagingService().blacklistEmailAddress(emailAddress, new UserSessionKey[]{});
        } catch (InvalidMessageDestinationException e) {
            // Only destination errors are converted; their error message becomes the
            // RemoteException text.
            throw new RemoteException(e.getErrorMessage());
        } finally {
            // Runs even if the lookup or blacklisting fails, so the user context never outlives
            // this call.
            clearUserContext();
        }
    }

    /**
     * This method will return true/false if the given email address is a valid sf user
     *
     * @param sharedSecretKey sharedSecretKey
     * @param emailAddress    receiver emailAddress
     * @return return a boolean
     * @throws AxisFault
     */
    public boolean isSfUser(String sharedSecretKey, String emailAddress) throws AxisFault {

        // Validate SharedSecretKey. If invalid, this will throw an AxisFault
        validateSoapSharedSecretKey(sharedSecretKey);

        // Get the UserList Object
        UserService mUserService = NewServiceLookupUtil.getInstance().getNewUserService();
        UserList entityList = UserDataConverter.convertToUserList(mUserService.listUsersByAnyEmail(emailAddress,
                new String[]{}));

        // A null list and an empty list both mean no user has that address.
        if (entityList == null || entityList.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }
}
