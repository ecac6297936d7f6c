package com.galroto.ctf.ejb.uservault.domain;

import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.server.uservault.domain.UserVault;
import com.galroto.ctf.ejb.common.domain.Repository;

/**
 * Repository for UserVault object.
 *
 */
public interface UserVaultRepository extends Repository {

    /**
     * Creates the user vault.
     *
     * @param user the user
     * @param projectId the project id
     * @param value the value
     * @return the user vault
     */
    UserVault create(User user, String projectId, String value);

    /**
     * Update.
     *
     * @param userVault the user vault
     * @param value the value
     */
    void update(UserVault userVault, String value);

    /**
     * Delete.
     *
     * @param userVault the user vault
     */
    void delete(UserVault userVault);

    /**
     * Find user vault.
     *
     * @param user the user
     * @param projectId the project id
     * @return the user vault
     */
    UserVault findUserVault(User user, String projectId);

}
