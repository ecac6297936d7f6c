/*
 * Builds a GitCheckoutCommand for a single host with no replica, validating the user before the
 * host data.
 */
package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.user.UserDO;

public class GitExternalSystemCheckoutCommandBuilder extends GitAbstractCommandBuilder<GitExternalSystemCheckoutCommandBuilder> {

    @Override
    public GitCheckoutCommand build() {
        GitCheckoutCommand.User userData = validateAndBuildUser();
        GitCheckoutCommand.HostData host = validateAndBuildHostData();
        return new GitCheckoutCommand(repositoryPath, host, userData, defaultProtocol, lfs);
    }

    /**
     * Replaces any user set by withUser with one that holds only the username. With no full name,
     * email or replica, provide() then offers no advanced commands.
     */
    public GitExternalSystemCheckoutCommandBuilder withUsername(String inputUsername) {
        this.user = new UserDO();
        this.user.setUsername(inputUsername);
        return this;
    }
}
