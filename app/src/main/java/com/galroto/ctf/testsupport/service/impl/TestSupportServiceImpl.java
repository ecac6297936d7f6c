/*
 * Lets the HTTP tests, running in their own JVM, read and reset server-wide state. Each method
 * hands off directly to a shared server component (the folder lock manager, the development mail
 * transport or the static site configuration) or to a service obtained from ServiceUtil. With
 * bean-managed concurrency the container does not serialize calls, so concurrent tests get only
 * whatever locking those components do themselves.
 */
package com.galroto.ctf.testsupport.service.impl;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.request.service.RequestApprovalService;
import com.galroto.ctf.testsupport.service.TestSupportService;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.apps.sfmain.core.FolderLockManager;
import com.jalvinex.sf.server.apps.sfmain.messaging.DevEmailTransport;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.integration.ScmSystemRequest;
import com.jalvinex.sf.server.services.requestapproval.RequestDO;
import com.jalvinex.sf.server.types.RepositoryType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Map;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Remote;
import javax.ejb.Singleton;

/**
 * The test support bean that the HTTP tests (com.jalvinex.sf.httptest) call from their own JVM, hence its remote view.
 */
@Singleton
@Remote(TestSupportService.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class TestSupportServiceImpl implements TestSupportService {

    /** The request types of the SCM approvals: repository creation, access and deletion, SCM server access. */
    private static final String[] SCM_REQUEST_TYPES = {RepositoryType.getType().getTypeString(),
            RepositoryType.getType().getTypeString() + ".ACCESS", ScmSystemRequest.REPOSITORY_DELETE_REQUEST_TYPE,
            ScmSystemRequest.EXTERNAL_SYSTEM_REQUEST_TYPE};

    public void deleteAllFolderLocks(UserSessionKey... sessionKey) {
        // Drops the lock of every folder, whoever holds it.
        FolderLockManager.getInstance().deleteAllLocks();
    }

    public Map<String, String> getFolderLocks(UserSessionKey... sessionKey) {
        return FolderLockManager.getInstance().getLocks();
    }

    public boolean isMailDebugModeEnabled(UserSessionKey... sessionKey) {
        // Reads the flag kept statically by the mail transport, so the answer is the same for
        // every session.
        return DevEmailTransport.isDebugModeEnabled();
    }

    public void setMailDebugMode(boolean enabled, UserSessionKey... sessionKey) {
        DevEmailTransport.setDebugMode(enabled);
    }

    public void clearMessageList(UserSessionKey... sessionKey) {
        DevEmailTransport.clearMessages();
    }

    public void clearPendingScmRequestApproval(UserSessionKey... sessionKey) {
        RequestApprovalService requests = ServiceUtil.getRequestApprovalService();
        try {
            // The four request types are walked in array order; for each, only requests in the
            // state "Pending" are listed and deleted one at a time.
            for (String type : SCM_REQUEST_TYPES) {
                for (Object request : requests.listRequests(type, "Pending", sessionKey)) {
                    // The listed entries are typed as Object, so each is cast to RequestDO to get
                    // the key that deleteRequest needs.
                    requests.deleteRequest(((RequestDO) request).key(), sessionKey);
                }
            }
        } catch (Exception e) {
            // A failure in listing or deleting is wrapped in SfSystemException; deletions made
            // before it are not undone here.
            throw new SfSystemException(e);
        }
    }

    public void resetSiteModeToALM(UserSessionKey... sessionKey) {
        try {
            // The session keys are passed on so that the access control service sets the mode for
            // the calling user.
            ServiceUtil.getAccessControlService().setSiteMode("ALM", sessionKey);
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
    }

    public ConfigurationDO getServerConfiguration() {
        return SfConfiguration.getConfiguration();
    }

    public void setConfiguration(ConfigurationDO configuration, UserSessionKey... sessionKey) {
        // Stores through the static SfConfiguration, so the change applies to the whole server and
        // not just the caller's session.
        SfConfiguration.setConfiguration(configuration);
    }
}
