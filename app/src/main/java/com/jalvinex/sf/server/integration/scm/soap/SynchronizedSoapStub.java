package com.jalvinex.sf.server.integration.scm.soap;

import com.jalvinex.sf.common.execution.ScmLimitationFault;
import com.jalvinex.sf.externalintegration.IntegrationFault;
import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;

/**
 * SOAP client of the daemon of an SCM server that keeps its own users and access groups in step
 * with this site: the site sets the users' passwords, the members of the access groups and the
 * access list of each repository. The operations that add users to the SCM server return the
 * usernames of the users they created there.
 */
public class SynchronizedSoapStub extends ScmSoapStub {

    /**
     * @see ScmSoapStub#ScmSoapStub(boolean, String, int, String, String, int, int)
     */
    public SynchronizedSoapStub(boolean secure, String host, int port, String soapPath, String sharedSecret,
            int timeout, int syncPermissionsTimeout) throws ExternalSystemInvalidException {
        super(secure, host, port, soapPath, sharedSecret, timeout, syncPermissionsTimeout);
    }

    /**
     * Sets the password of a user on the SCM server.
     *
     * @param username the user
     * @param password the password, or null if only the encrypted one is known
     * @param cryptedPassword the encrypted password
     * @throws IntegrationFault if the daemon does not answer or refuses
     */
    public void setPassword(String username, String password, String cryptedPassword) throws IntegrationFault {
        call("setPassword", new Object[] { username, password, cryptedPassword });
    }

    /**
     * Adds users to an access group, creating on the SCM server the users it does not have.
     *
     * @param usernames the users
     * @param group the access group
     * @return the usernames of the users created on the SCM server
     * @throws ScmLimitationFault if the SCM server cannot take more users
     * @throws IntegrationFault if the daemon does not answer or refuses
     */
    public String[] addUsersToAccessGroup(String[] usernames, String group) throws IntegrationFault,
            ScmLimitationFault {
        return toStrings(callAccessChange("addUsersToAccessGroup", new Object[] { usernames, group }));
    }

    /**
     * Removes users from an access group.
     *
     * @param usernames the users
     * @param group the access group
     * @throws ScmLimitationFault if the SCM server refuses the change for one of its limits
     * @throws IntegrationFault if the daemon does not answer or refuses
     */
    public void removeUsersFromAccessGroup(String[] usernames, String group) throws IntegrationFault,
            ScmLimitationFault {
        callAccessChange("removeUsersFromAccessGroup", new Object[] { usernames, group });
    }

    /**
     * @param group an access group
     * @return the usernames of the members of the group
     * @throws IntegrationFault if the daemon does not answer or refuses
     */
    public String[] listGroupMembers(String group) throws IntegrationFault {
        return toStrings(call("listGroupMembers", new Object[] { group }));
    }

    /**
     * Sets the users who may access a repository, creating on the SCM server the users it does not
     * have.
     *
     * @param usernames the users who may access the repository; the others lose their access
     * @param repositoryId the id of the repository
     * @return the usernames of the users created on the SCM server
     * @throws ScmLimitationFault if the SCM server cannot take more users
     * @throws IntegrationFault if the daemon does not answer or refuses
     */
    public String[] setAccessList(String[] usernames, String repositoryId) throws IntegrationFault,
            ScmLimitationFault {
        return toStrings(callAccessChange("setAccessList", new Object[] { usernames, repositoryId }));
    }
}
