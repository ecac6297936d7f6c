/*
 * Builds a GitCheckoutCommand that clones from a replica server while pushes go to the main host,
 * after checking that a replica hostname was given.
 */
package com.jalvinex.sf.server.services.scm;

import com.galroto.ctf.base.text.StringUtil;

public class GitReplicaCheckoutCommandBuilder extends GitAbstractCommandBuilder<GitReplicaCheckoutCommandBuilder> {

    private GitCheckoutCommand.HostData replica;

    /**
     * withReplica must be called first. The replica check runs before user and host validation,
     * and each of these checks throws IllegalStateException on failure.
     */
    @Override
    public GitCheckoutCommand build() {
        if (null == replica ||
                StringUtil.isEmpty(replica.getHostname())) {
            throw new IllegalStateException("Replica hostname cannot be empty!");
        } else {
            GitCheckoutCommand.User userData = validateAndBuildUser();
            GitCheckoutCommand.HostData hostData = validateAndBuildHostData();
            return new GitCheckoutCommand(
                    repositoryPath, hostData, replica, userData,  defaultProtocol, lfs);
        }
    }

    /**
     * A port of 0 becomes null, so URLs get no port suffix and scp gets no -P option. Both
     * overloads map their source the same way.
     */
    public GitReplicaCheckoutCommandBuilder withReplica(ReplicaServerDO inputReplica) {
        replica = new GitCheckoutCommand.HostData(
            inputReplica.getHostname(),
                inputReplica.getSsl(),
                inputReplica.getPort() != 0 ? String.valueOf(inputReplica.getPort()) : null);
        return this;
    }

    public GitReplicaCheckoutCommandBuilder withReplica(RepositoryReplicaServerRow inputReplica) {
        replica = new GitCheckoutCommand.HostData(
                inputReplica.getHostname(),
                inputReplica.getSsl(),
                inputReplica.getPort() != 0 ? String.valueOf(inputReplica.getPort()) : null);
        return this;
    }
}
