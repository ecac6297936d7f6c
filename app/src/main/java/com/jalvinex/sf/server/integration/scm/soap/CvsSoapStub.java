package com.jalvinex.sf.server.integration.scm.soap;

import com.jalvinex.sf.common.execution.UserAlreadyExistsFault;
import com.jalvinex.sf.externalintegration.IntegrationFault;
import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;

import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

/**
 * SOAP client of the daemon of a CVS server. Besides the access groups of a synchronized server,
 * the CVS daemon keeps the accounts of the users (created with their encrypted password, enabled
 * and disabled), their SSH keys and the access level of each repository.
 */
public class CvsSoapStub extends SynchronizedSoapStub {

    /** The fault code of a daemon refusing to create a user that exists. */
    private static final String USER_ALREADY_EXISTS_FAULT = "UserAlreadyExistsFault";

    /**
     * @see ScmSoapStub#ScmSoapStub(boolean, String, int, String, String, int, int)
     */
    public CvsSoapStub(boolean secure, String host, int port, String soapPath, String sharedSecret, int timeout,
            int syncPermissionsTimeout) throws ExternalSystemInvalidException {
        super(secure, host, port, soapPath, sharedSecret, timeout, syncPermissionsTimeout);
    }

    /**
     * Creates the account of a user on the CVS server.
     *
     * @param username the user
     * @param cryptedPassword the encrypted password of the user, or null
     * @throws UserAlreadyExistsFault if the CVS server has an account of that name
     * @throws IntegrationFault if the daemon does not answer or refuses
     */
    public void createUser(String username, String cryptedPassword) throws IntegrationFault, UserAlreadyExistsFault {
        try {
            invoke("createUser", new Object[] { username, cryptedPassword });
        } catch (RemoteException e) {
            if (isFault(e, USER_ALREADY_EXISTS_FAULT)) {
                throw e instanceof UserAlreadyExistsFault ? (UserAlreadyExistsFault) e
                    : new UserAlreadyExistsFault(e.getMessage());
            }
            throw toIntegrationFault("createUser", e);
        } catch (ServiceException e) {
            throw toIntegrationFault("createUser", e);
        }
    }

    /**
     * Sets the status of accounts: an account whose status is not "Active" cannot be used.
     *
     * @param usernames the users
     * @param statuses the status of each user, in the order of the users
     * @throws IntegrationFault if the daemon does not answer or refuses
     */
    public void setUsersStatus(String[] usernames, String[] statuses) throws IntegrationFault {
        call("setUsersStatus", new Object[] { usernames, statuses });
    }

    /**
     * @param repositoryId the id of a repository
     * @param repositoryPath the path of the repository on the CVS server
     * @return the access level of the repository
     * @throws IntegrationFault if the daemon does not answer or refuses
     */
    public Integer getAccessLevel(String repositoryId, String repositoryPath) throws IntegrationFault {
        Object level = call("getAccessLevel", new Object[] { repositoryId, repositoryPath });
        if (level == null || level instanceof Integer) {
            return (Integer) level;
        }
        return Integer.valueOf(level.toString().trim());
    }

    /**
     * Writes the SSH keys of a user to the CVS server.
     *
     * @param username the user
     * @param authorizedKeys the keys, one a line
     * @throws IntegrationFault if the daemon does not answer or refuses
     */
    public void createAuthorizedKeysFile(String username, String authorizedKeys) throws IntegrationFault {
        call("createAuthorizedKeysFile", new Object[] { username, authorizedKeys });
    }

    /**
     * Checks that a repository directory exists on the CVS server.
     *
     * @param repositoryDirectory the directory of the repository
     * @return the path of the repository on the CVS server
     * @throws IntegrationFault if the directory is not a repository, or the daemon does not answer
     */
    public String verifyExistingRepositoryDirectory(String repositoryDirectory) throws IntegrationFault {
        return (String) call("verifyExistingRepositoryDirectory", new Object[] { repositoryDirectory });
    }
}
