/*
 * Base for managed SCM adapters whose repository, password and access-group operations go through
 * a synchronized SOAP stub. Stub failures are wrapped as unchecked SfSystemException or mapped to
 * specific checked exceptions. Calls that change access get back the usernames the stub reports as
 * new. Those names are queued per external system guid and mailed right away by
 * sendQueuedSyncPasswordEmails, which empties the queue on each call.
 */
package com.jalvinex.sf.server.integration.scm;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.common.execution.ScmLimitationFault;
import com.jalvinex.sf.externalintegration.IntegrationFault;
import com.jalvinex.sf.externalintegration.ObjectAlreadyExistsFault;
import com.jalvinex.sf.server.integration.scm.soap.SynchronizedSoapStub;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.scm.CouldNotCreateRepositoryException;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.ScmLimitationException;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class SynchronizedManagedScmAdapter extends ManagedScmAdapter {
    private static final Logger smLogger = Logger.getLogger(SynchronizedManagedScmAdapter.class);

    /**
     * Maps each external system guid to a list of queued usernames; the TreeMap keeps guids
     * sorted, so mails go out in that order.
     */
    private Map mSyncMailMap = new TreeMap();


    protected SynchronizedManagedScmAdapter() {
    }

    protected void queueSyncPasswordMail(ExternalSystemKey externalSystemId, String[] usernames) {
        // A null array means there is nothing to queue. Duplicates are kept, so a name queued
        // twice appears twice in the mail call.
        if (usernames == null) {
            return;
        }

        String externalSystemGuid = externalSystemId.getGuid();
        List allUsernames;
        if (!mSyncMailMap.containsKey(externalSystemGuid)) {
            allUsernames = new ArrayList();
            mSyncMailMap.put(externalSystemGuid, allUsernames);
        } else {
            allUsernames = (List) mSyncMailMap.get(externalSystemGuid);
        }
        for (int i = 0; i < usernames.length; i++) {
            allUsernames.add(usernames[i]);
        }
    }

    protected void sendQueuedSyncPasswordEmails() {
        String sendMassMail = getAdapterParameter("SendMassMail");
        // Mail is sent unless SendMassMail equals "false" in any letter case; a missing parameter,
        // which is null, also sends.
        if (false == "false".equalsIgnoreCase(sendMassMail)) {
            ScmService scmService = ServiceUtil.getScmService();
            for (Iterator iterator = mSyncMailMap.keySet().iterator(); iterator.hasNext(); ) {
                String externalSystemGuid = (String) iterator.next();
                List usernames = (List) mSyncMailMap.get(externalSystemGuid);
                // Each guid's names go out in one sendSyncPasswordMail call. An invalid username
                // is only logged, so the remaining guids are still sent.
                String[] usernameArray = (String[]) usernames.toArray(new String[0]);
                try {
                    ExternalSystemKey systemKey = getSystemId();
                    scmService.sendSyncPasswordMail(systemKey, usernameArray, new UserSessionKey[0]);
                } catch (InvalidUsernameException e) {
                    smLogger.error("Could not send sync password email", e);
                }
            }
        }
        // Cleared even when sending is switched off, so suppressed names are dropped, not sent
        // later.
        mSyncMailMap.clear();
    }

    public String createRepository(String repositoryName, RepositoryKey repKey, String parentAbsRepoPath, String absRepoPath) throws CouldNotCreateRepositoryException, ObjectAlreadyExistsException {
        try {
            // Returns the path string the stub reports; repositoryName and parentAbsRepoPath are
            // not passed on.
            return getSynchronizedSoapStub().createRepository(repKey.getGuid(), absRepoPath, getSystemId().getGuid(), getAdapterParameter("RepositoryBaseUrl"));
        } catch (ObjectAlreadyExistsFault alreadyExistsFault) {
            // An existing repository becomes ObjectAlreadyExistsException keyed by the repository
            // guid; any other failure becomes CouldNotCreateRepositoryException with the cause's
            // message.
            throw new ObjectAlreadyExistsException(repKey.getGuid(), alreadyExistsFault);
        } catch (Exception e) {
            throw new CouldNotCreateRepositoryException(e.getMessage(), e);
        }
    }

    public void setupRepository(String repositoryName, String repositoryId, String repoRootPath) {
        try {
            getSynchronizedSoapStub().setupRepository(repositoryName, repositoryId, repoRootPath);
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
    }

    public void deactivateRepository(RepositoryKey repositoryId) throws NoSuchObjectException, ScmLimitationException {
        smLogger.info("deactivateRepository " + repositoryId);

        // Make sure that noone has access anymore
        setAccessList(new String[0], repositoryId);

        // Runs after the access list is cleared, so access is gone even if this lookup or the
        // archive below fails.
        ScmService scm = ServiceUtil.getScmService();
        RepositoryDO repository = scm.getRepositoryData(repositoryId, new UserSessionKey[0]);

        try {
            Boolean success = getSoapStub().archiveRepository(repository.getRepositoryPath());
            // A false result is logged and reported with the failure message. A null result fails
            // on unboxing and, like any other exception here, including one from sending the
            // message, becomes SfSystemException.
            if (!success) {
                String message = "deactivateRepository: was unable to delete repository " + repositoryId + " (folderpath=" + repository.getPath().getPathString() + ", repositorypath=" + repository.getRepositoryPath() + ")";
                smLogger.warn(message);

                sendRepositoryDeactivationMessage(repository, "scm_repository_deactivation_failure", message);
            } else {
                sendRepositoryDeactivationMessage(repository, "scm_repository_deactivation_success", null);
            }
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
    }

    public void setPassword(String username, String password, String crypt) {
        try {
            getSynchronizedSoapStub().setPassword(username, password, crypt);
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
    }

    public void removeUsersFromAccessGroup(String[] usernames, String group) {
        try {
            getSynchronizedSoapStub().removeUsersFromAccessGroup(usernames, group);
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
    }

    public void addUsersToAccessGroup(List usernames, String group) {
        // A null or empty list returns without calling the stub; the array overload below has no
        // such check.
        if (usernames == null || usernames.size() == 0) {
            // No-op
            return;
        }

        String[] usernameArray = (String[]) usernames.toArray(new String[usernames.size()]);
        addUsersToAccessGroup(usernameArray, group);
    }

    public void addUsersToAccessGroup(String[] usernames, String group) {
        String[] newUsers;
        try {
            newUsers = getSynchronizedSoapStub().addUsersToAccessGroup(usernames, group);
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
        // Users the stub reports as new are queued, and mailed once the call's work is done.
        handleNewUserPassword(newUsers);
        sendQueuedSyncPasswordEmails();
    }


    public String[] listGroupMembers(String group) {
        try {
            return getSynchronizedSoapStub().listGroupMembers(group);
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
    }

    public void setAccessList(String[] userNames, RepositoryKey repositoryId) throws NoSuchObjectException, ScmLimitationException {
        setAccessList(userNames, repositoryId.getGuid());
    }

    public void setAccessList(String[] users, String guid) throws NoSuchObjectException, ScmLimitationException {
        String[] newUsers;
        try {
            // ScmLimitationFault is mapped to the checked ScmLimitationException, so callers can
            // react to an exceeded limit; IntegrationFault is wrapped as SfSystemException.
            newUsers = getSynchronizedSoapStub().setAccessList(users, guid);
        } catch (ScmLimitationFault fault) {
            throw new ScmLimitationException("Limitation exceeded in SCM", fault);
        } catch (IntegrationFault fault) {
            throw new SfSystemException(fault);
        }

        handleNewUserPassword(newUsers);
        sendQueuedSyncPasswordEmails();
    }

    /**
     * Queues under this adapter's own system id; a subclass can override this to change what
     * happens to new users.
     */
    protected void handleNewUserPassword(String[] newUsers) {
        queueSyncPasswordMail(getSystemId(), newUsers);
    }

    protected SynchronizedSoapStub getSynchronizedSoapStub() {
        // Throws ClassCastException if the stub from getSoapStub is not a SynchronizedSoapStub.
        return (SynchronizedSoapStub)getSoapStub();
    }
}
