/*
 * Subversion replica strategy: builds HTTP or HTTPS repository URLs from a replica's SSL flag,
 * host, port and context path, and wraps them in an "svn checkout --username" command line. Each
 * checkout specification holds one command under the HTTP protocol. The main-system variant takes
 * its strings from the SCM system, while the replica variants compute them here. Repository paths
 * are cut to their last element first. Replicas show once initialized and not pending removal, and
 * this adapter requires polling configuration.
 */
package com.jalvinex.sf.server.services.scm.replication;

import com.jalvinex.sf.server.services.integration.ScmSystemDO;
import com.jalvinex.sf.server.services.scm.CheckoutCommand;
import com.jalvinex.sf.server.services.scm.ReplicaServerDO;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryParamDO;
import com.jalvinex.sf.server.services.scm.RepositoryReplicaServerRow;
import com.jalvinex.sf.server.services.user.UserDO;

class SubversionReplicaStrategy implements ReplicaStrategy {

    @Override
    public String getCheckoutString(String username, String repositoryPath, final RepositoryReplicaServerRow replica) {
        // The URL is built first and then wrapped in the checkout command, with the anonymous
        // names mapped to guest.
        return getCheckoutUrl(username, getRepositoryUrl(replica, repositoryPath));
    }

    @Override
    public CheckoutCommand.CheckoutCommandSpecification getCheckoutCommands(UserDO userDO, String engineRepositoryPath, RepositoryParamDO[] repositoryParams, ScmSystemDO system) {
        // Only the final path element is passed to the system, so "/svnroot/proj" becomes "proj".
        final String repositoryName = ReplicaStrategy.getNameFromPath(engineRepositoryPath);
        CheckoutCommand.CheckoutCommandSpecification.Builder builder = new CheckoutCommand.CheckoutCommandSpecification.Builder();
        builder.addCommand(DefaultProtocol.HTTP,
                system.getCheckoutString(userDO.getUsername(), repositoryName),
                system.getConnectionString(userDO.getUsername(), repositoryName));
        return builder.build();
    }

    @Override
    public CheckoutCommand.CheckoutCommandSpecification getCheckoutCommands(UserDO userDO, String engineRepositoryPath, RepositoryParamDO[] repositoryParams, ScmSystemDO system, RepositoryReplicaServerRow replica) {
        final String repositoryName = ReplicaStrategy.getNameFromPath(engineRepositoryPath);
        CheckoutCommand.CheckoutCommandSpecification.Builder builder = new CheckoutCommand.CheckoutCommandSpecification.Builder();
        // Both the checkout string and the connection URL are derived from the replica row. The
        // checkout string rebuilds the same URL internally.
        builder.addCommand(DefaultProtocol.HTTP,
                getCheckoutString(userDO.getUsername(), repositoryName, replica),
                getRepositoryUrl(replica, repositoryName));
        return builder.build();
    }

    @Override
    public CheckoutCommand.CheckoutCommandSpecification getCheckoutCommands(UserDO userDO, RepositoryDO repository, ScmSystemDO system, ReplicaServerDO replicaServer) {
        // The URL is built once from the ReplicaServerDO's address fields and reused for both the
        // checkout command and the connection URL.
        final String repositoryUrl = getRepositoryUrl(
                replicaServer.getSsl(),
                replicaServer.getHostname(),
                replicaServer.getPort(),
                replicaServer.getContextPath(),
                ReplicaStrategy.getNameFromPath(repository.getRepositoryPath()));
        CheckoutCommand.CheckoutCommandSpecification.Builder builder = new CheckoutCommand.CheckoutCommandSpecification.Builder();
        builder.addCommand(DefaultProtocol.HTTP,
                getCheckoutUrl(userDO.getUsername(), repositoryUrl),
                repositoryUrl);
        return builder.build();
    }

    @Override
    public String getRepositoryUrl(RepositoryReplicaServerRow replica, String repositoryPath) {
        return getRepositoryUrl(replica.getSsl(), replica.getHostname(), replica.getPort(), replica.getContextPath(), repositoryPath);
    }

    @Override
    public boolean showRepositoryReplica(final RepositoryReplicaServerRow systemLocation) {
        final String stringStatus = "STATUS_PENDING_REMOVAL";
        // Same rule as the Git strategy: shown only when initialized and not in
        // STATUS_PENDING_REMOVAL.
        return systemLocation.getInitialized() && !systemLocation.getStatus().equals(stringStatus);
    }

    @Override
    public String getUiPropertiesKey() {
        return "svnEdge";
    }

    @Override
    public boolean getPollingConfigurationIsRequired() {
        return true;
    }

    @Override
    public boolean supportsReplication() {
        return true;
    }

    private String getCheckoutUrl(String username, final String repositoryUrl) {
        return "svn checkout --username " + getCheckoutUsername(username) + " " + repositoryUrl;
    }

    private String getRepositoryUrl(final boolean ssl, final String hostname, final int port, final String contextPath, final String repositoryPath) {
        return (ssl ? "https://" : "http://") + hostname + getPortString(ssl, port) + contextPath + "/" + repositoryPath;
    }

    private String getPortString(final boolean isSsl, final int port) {
        // The port is omitted only when it is the scheme default: 443 with SSL, 80 without. So SSL
        // on port 80 gives ":80", and plain HTTP on port 443 gives ":443".
        return ((isSsl && port != 443) || (!isSsl && port != 80)) ? ":" + port : "";
    }

    private enum DefaultProtocol implements CheckoutCommand.Protocol {
        HTTP;

        @Override
        public String getName() {
            return this.name();
        }
    }


    private String getCheckoutUsername(String username) {
        String checkoutUsername = username;
        // Both guest and nobody become guest. Any other value, including null, passes through, and
        // null then prints as "null" in the command.
        if (isAnonymous(checkoutUsername)) {
            checkoutUsername = "guest";
        }
        return checkoutUsername;
    }

    private boolean isAnonymous(String username) {
        return "guest".equals(username) || "nobody".equals(username);
    }

}
