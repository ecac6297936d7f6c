/*
 * Git replica strategy: checkout commands for the main system and for replicas come from dedicated
 * Git command builders, while checkout strings and repository URLs come from GitScmSystemDO
 * helpers given the replica's host, port and SSL flag. Before building, each command path decides
 * whether to include Git LFS by taking the system's adapter parameter as the default and letting a
 * repository parameter override it. Only the last element of the repository path is passed on as
 * the repository name. Replicas are shown once initialized and not pending removal.
 */
package com.jalvinex.sf.server.services.scm.replication;

import com.google.common.base.Strings;
import com.jalvinex.sf.server.services.integration.GitScmSystemDO;
import com.jalvinex.sf.server.services.integration.ScmSystemDO;
import com.jalvinex.sf.server.services.scm.CheckoutCommand;
import com.jalvinex.sf.server.services.scm.GitExternalSystemCheckoutCommandBuilder;
import com.jalvinex.sf.server.services.scm.GitReplicaCheckoutCommandBuilder;
import com.jalvinex.sf.server.services.scm.ReplicaServerDO;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryParamDO;
import com.jalvinex.sf.server.services.scm.RepositoryReplicaServerRow;
import com.jalvinex.sf.server.services.user.UserDO;

import java.util.Arrays;
import java.util.Optional;

class GitReplicaStrategy implements ReplicaStrategy {

    @Override
    public String getCheckoutString(final String username, final String repositoryPath, final RepositoryReplicaServerRow replica) {
        return GitScmSystemDO.getCheckoutString(username, repositoryPath, replica.getHostname(), getPort(replica), replica.getSsl());
    }

    @Override
    public CheckoutCommand.CheckoutCommandSpecification getCheckoutCommands(final UserDO userDO,
                                                                            final String engineRepositoryPath,
                                                                            RepositoryParamDO[] repositoryParams,
                                                                            ScmSystemDO system) {
        // Main-system commands use the external-system builder. The path is cut to its final
        // element, so "/var/git/proj.git" becomes "proj.git".
        return new GitExternalSystemCheckoutCommandBuilder()
                .withLfs(includeLfs(system, repositoryParams))
                .withSystem(system)
                .withUser(userDO)
                .withRepositoryPath(ReplicaStrategy.getNameFromPath(engineRepositoryPath))
                .build().provide();
    }

    @Override
    public CheckoutCommand.CheckoutCommandSpecification getCheckoutCommands(final UserDO userDO,
                                                                            final String engineRepositoryPath,
                                                                            final RepositoryParamDO[] repositoryParams,
                                                                            final ScmSystemDO system,
                                                                            final RepositoryReplicaServerRow gitReplicaServer) {

        // The inputs match the main-system variant plus the replica row, but they go to the
        // replica builder instead.
        return new GitReplicaCheckoutCommandBuilder()
                .withSystem(system)
                .withLfs(includeLfs(system, repositoryParams))
                .withUser(userDO)
                .withReplica(gitReplicaServer)
                .withRepositoryPath(ReplicaStrategy.getNameFromPath(engineRepositoryPath))
                .build().provide();
    }


    @Override
    public CheckoutCommand.CheckoutCommandSpecification getCheckoutCommands(UserDO user, final RepositoryDO repository, ScmSystemDO system, ReplicaServerDO replicaServer) {
        // The path and parameters come from the RepositoryDO itself rather than from separate
        // arguments, and the replica is given as a ReplicaServerDO.
        return new GitReplicaCheckoutCommandBuilder()
                .withSystem(system)
                .withLfs(includeLfs(system, repository.getParams()))
                .withUser(user)
                .withReplica(replicaServer)
                .withRepositoryPath(ReplicaStrategy.getNameFromPath(repository.getRepositoryPath()))
                .build().provide();
    }

    @Override
    public String getRepositoryUrl(RepositoryReplicaServerRow replica, String repositoryPath) {
        final String port = getPort(replica);
        // Passes null in place of a username. The port follows the rule in getPort.
        return GitScmSystemDO.getConnectionString(null, repositoryPath, replica.getHostname(), port, replica.getSsl());
    }

    @Override
    public boolean showRepositoryReplica(final RepositoryReplicaServerRow systemLocation) {
        final String stringStatus = "STATUS_PENDING_REMOVAL";
        // Initialized is tested first, so the status is read only for initialized replicas. Any
        // status other than STATUS_PENDING_REMOVAL shows the replica.
        return systemLocation.getInitialized() && !systemLocation.getStatus().equals(stringStatus);
    }

    @Override
    public String getUiPropertiesKey() {
        return "git";
    }

    @Override
    public boolean getPollingConfigurationIsRequired() {
        return false;
    }

    @Override
    public boolean supportsReplication() {
        return true;
    }

    private String getPort(final RepositoryReplicaServerRow replicaServer) {
        // Non-positive ports are passed on as null rather than as a number. For example, 0 gives
        // null and 8443 gives "8443".
        return replicaServer.getPort()>0 ? String.valueOf(replicaServer.getPort()) : null;
    }

    private boolean includeLfs(ScmSystemDO system, RepositoryParamDO[] repositoryParams) {
        // The system setting is worked out first and serves as the default that a repository
        // parameter can override.
        final boolean lfsEnabledInSystem = new SystemParameters(system).lfsEnabled();
        return new RepositoryParameters(repositoryParams).lfsEnabled(lfsEnabledInSystem);
    }

    private static class SystemParameters {
        private final ScmSystemDO system;

        SystemParameters(ScmSystemDO system) {
            this.system = system;
        }

        boolean lfsEnabled() {
            String lfsEnabledOnSystem = system.getAdapterParams().get("LFSEnabled");
            // A missing or empty LFSEnabled value means off. Otherwise Boolean.parseBoolean
            // decides, so only "true" in any letter case turns it on and a value such as "yes"
            // does not.
            return !Strings.isNullOrEmpty(lfsEnabledOnSystem) && Boolean.parseBoolean(lfsEnabledOnSystem);
        }
    }

    private static class RepositoryParameters {
        private final RepositoryParamDO[] params;

        RepositoryParameters(RepositoryParamDO[] params) {
            this.params = params;
        }

        boolean lfsEnabled(boolean lfsEnabledOnSystem) {
            // The params array must be non-null, though its elements may be null. The first
            // parameter whose key matches LFSEnabled ignoring case wins, and later duplicates are
            // ignored.
            Optional<RepositoryParamDO> lfsEnabled = Arrays.stream(params)
                    .filter(repositoryParamDO -> repositoryParamDO != null &&
                            repositoryParamDO.getParamKey().equalsIgnoreCase("LFSEnabled"))
                    .findFirst();
            // A non-empty value turns LFS on unless it reads "disabled" in any case: "Disabled"
            // gives false, while "false" or "off" give true. An absent or empty value falls back
            // to the system setting.
            if (lfsEnabled.isPresent() && !Strings.isNullOrEmpty(lfsEnabled.get().getParamValue())) {
                return !"disabled".equalsIgnoreCase(lfsEnabled.get().getParamValue());
            }
            return lfsEnabledOnSystem;
        }
    }
}
