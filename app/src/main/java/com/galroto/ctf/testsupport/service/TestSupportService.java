package com.galroto.ctf.testsupport.service;

import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Map;

/**
 * Server-side support for the HTTP tests: it reads and resets the server state that a test run
 * depends on (folder locks, mail debugging, pending approvals, site mode, site configuration).
 */
public interface TestSupportService {

    /**
     * Removes every folder lock.
     *
     * @param sessionKey the session of the current user
     */
    void deleteAllFolderLocks(UserSessionKey... sessionKey);

    /**
     * Returns the folder locks held.
     *
     * @param sessionKey the session of the current user
     * @return the locks, by locked folder; empty when no folder is locked
     */
    Map<String, String> getFolderLocks(UserSessionKey... sessionKey);

    /**
     * Tells whether mail debug mode is on; in that mode outgoing messages are kept in a message
     * list instead of being sent.
     *
     * @param sessionKey the session of the current user
     * @return true if mail debug mode is on
     */
    boolean isMailDebugModeEnabled(UserSessionKey... sessionKey);

    /**
     * Switches mail debug mode on or off.
     *
     * @param enabled true to switch it on
     * @param sessionKey the session of the current user
     */
    void setMailDebugMode(boolean enabled, UserSessionKey... sessionKey);

    /**
     * Empties the list of messages kept in mail debug mode.
     *
     * @param sessionKey the session of the current user
     */
    void clearMessageList(UserSessionKey... sessionKey);

    /**
     * Removes the pending SCM request approvals.
     *
     * @param sessionKey the session of the current user
     */
    void clearPendingScmRequestApproval(UserSessionKey... sessionKey);

    /**
     * Sets the site mode back to ALM.
     *
     * @param sessionKey the session of the current user
     */
    void resetSiteModeToALM(UserSessionKey... sessionKey);

    /**
     * @return the server's site configuration
     */
    ConfigurationDO getServerConfiguration();

    /**
     * Stores the site configuration.
     *
     * @param configuration the configuration to store
     * @param sessionKey the session of the current user
     */
    void setConfiguration(ConfigurationDO configuration, UserSessionKey... sessionKey);
}
