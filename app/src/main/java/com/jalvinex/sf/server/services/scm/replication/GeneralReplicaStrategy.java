/*
 * Fallback replica strategy for any adapter without a dedicated one. It reports no replication
 * support and hides every replica. It can only build checkout commands for the repository on the
 * main system, using that system's own checkout and connection strings. Every replica-specific
 * query, and the UI key and polling questions, throws MethodNotImplementedException with a message
 * that names the requested property and the adapter, so callers should check supportsReplication
 * before asking for replica data.
 */
package com.jalvinex.sf.server.services.scm.replication;

import com.galroto.ctf.base.MethodNotImplementedException;
import com.jalvinex.sf.server.services.integration.CvsSystemDO;
import com.jalvinex.sf.server.services.integration.ScmSystemDO;
import com.jalvinex.sf.server.services.scm.CheckoutCommand;
import com.jalvinex.sf.server.services.scm.ReplicaServerDO;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryParamDO;
import com.jalvinex.sf.server.services.scm.RepositoryReplicaServerRow;
import com.jalvinex.sf.server.services.user.UserDO;

class GeneralReplicaStrategy implements ReplicaStrategy {

    /**
     * Used only to name the adapter in the messages built by getErrorMessage.
     */
    private final String adapterName;

    GeneralReplicaStrategy(String adapterName) {
        this.adapterName = adapterName;
    }

    @Override
    public String getCheckoutString(String username, String repositoryPath, RepositoryReplicaServerRow replica) {
        throw new MethodNotImplementedException(getErrorMessage("checkout string"));
    }

    @Override
    public CheckoutCommand.CheckoutCommandSpecification getCheckoutCommands(UserDO userDO, String engineRepositoryPath, RepositoryParamDO[] repositoryParams, ScmSystemDO scmSystemDO) {
        // One command is built from strings the SCM system produces for the user's name and the
        // full engine path, which is not cut to its last element as the other strategies do. The
        // protocol is chosen from the system's type.
        CheckoutCommand.CheckoutCommandSpecification.Builder builder = new CheckoutCommand.CheckoutCommandSpecification.Builder();
        String checkoutString = scmSystemDO.getCheckoutString(userDO.getUsername(), engineRepositoryPath);
        String connectionUrl = scmSystemDO.getConnectionString(userDO.getUsername(), engineRepositoryPath);
        builder.addCommand(SystemProtocol.getProtocol(scmSystemDO), checkoutString, connectionUrl);
        return builder.build();
    }

    @Override
    public CheckoutCommand.CheckoutCommandSpecification getCheckoutCommands(UserDO userDO, String engineRepositoryPath, RepositoryParamDO[] repositoryParams, ScmSystemDO scmSystemDO, RepositoryReplicaServerRow replica) {
        throw new MethodNotImplementedException(getErrorMessage("checkout commands for replica"));
    }

    @Override
    public CheckoutCommand.CheckoutCommandSpecification getCheckoutCommands(UserDO user, RepositoryDO repository, ScmSystemDO system, ReplicaServerDO replicaServer) {
        throw new MethodNotImplementedException(getErrorMessage("checkout commands for replica"));
    }

    @Override
    public String getRepositoryUrl(RepositoryReplicaServerRow replica, String repositoryPath) {
        throw new MethodNotImplementedException(getErrorMessage("repository URL"));
    }

    @Override
    public boolean showRepositoryReplica(RepositoryReplicaServerRow replica) {
        // False keeps every replica of such a system out of view, in line with supportsReplication
        // returning false.
        return false;
    }

    @Override
    public String getUiPropertiesKey() {
        throw new MethodNotImplementedException(getErrorMessage("get ui properties key"));
    }

    @Override
    public boolean getPollingConfigurationIsRequired() {
        throw new MethodNotImplementedException(getErrorMessage("get polling configuration is required"));
    }

    @Override
    public boolean supportsReplication() {
        return false;
    }

    private String getErrorMessage(String propertyName) {
        // For example, "repository URL" with adapter Foo gives: Getting property "repository URL"
        // not supported for given adapter: Foo.
        return String.format("Getting property \"%s\" not supported for given adapter: %s", propertyName, adapterName);
    }

    private enum SystemProtocol implements CheckoutCommand.Protocol {
        DEFAULT,
        SSH,
        HTTP;

        /**
         * CVS systems are labelled SSH. Every other system gets DEFAULT, including null, since
         * instanceof is false for null.
         */
        static SystemProtocol getProtocol(ScmSystemDO system) {
            if (system instanceof CvsSystemDO) return SystemProtocol.SSH;
            return SystemProtocol.DEFAULT;
        }

        @Override
        public String getName() {
            // The protocol name is the constant's own name, for example "SSH".
            return this.name();
        }
    }
}
