package com.jalvinex.sf.server.services.scm.replication;

import com.jalvinex.sf.server.services.integration.ScmSystemDO;
import com.jalvinex.sf.server.services.scm.CheckoutCommand;
import com.jalvinex.sf.server.services.scm.ReplicaServerDO;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryParamDO;
import com.jalvinex.sf.server.services.scm.RepositoryReplicaServerRow;
import com.jalvinex.sf.server.services.user.UserDO;

import java.io.File;

/**
 * Adapter-specific rules for engine and replica checkout, replica URLs and UI settings. Instances
 * come from ReplicaStrategyFactory, keyed by adapter name.
 */
public interface ReplicaStrategy {

    String getCheckoutString(String username, String repositoryPath, RepositoryReplicaServerRow replica);

    /**
     * Get Checkout Command Specification for repository in engine.
     */
    CheckoutCommand.CheckoutCommandSpecification getCheckoutCommands(UserDO user, String engineRepositoryPath, RepositoryParamDO[] repositoryParams, ScmSystemDO system);

    /**
     * Convenience form of engine checkout that takes the path and parameters from the repository.
     */
    default CheckoutCommand.CheckoutCommandSpecification getCheckoutCommands(UserDO user, RepositoryDO repository, ScmSystemDO system) {
        return getCheckoutCommands(user, repository.getRepositoryPath(), repository.getParams(), system);
    }

    /**
     * Get Checkout Command Specification for repository in replica.
     */
    CheckoutCommand.CheckoutCommandSpecification getCheckoutCommands(UserDO user, String repositoryPath, RepositoryParamDO[] repositoryParams, ScmSystemDO system, RepositoryReplicaServerRow replica);

    CheckoutCommand.CheckoutCommandSpecification getCheckoutCommands(UserDO user, RepositoryDO repository, ScmSystemDO system, ReplicaServerDO replicaServer);

    String getRepositoryUrl(RepositoryReplicaServerRow replica, String repositoryPath);

    /**
     * Indicates whether the given replica should be displayed.
     */
    boolean showRepositoryReplica(RepositoryReplicaServerRow systemLocation);

    /**
     * Key of the UI properties used for this adapter.
     */
    String getUiPropertiesKey();

    /**
     * Indicates whether or not a specific polling configuration will be needed.
     */
    boolean getPollingConfigurationIsRequired();

    /**
     * Indicates whether or not this replication strategy supports replication.
     */
    boolean supportsReplication();

    /**
     * Returns the last name element of the path. "/var/svn/proj" gives "proj", and a trailing
     * separator is dropped, so "/a/b/" gives "b".
     */
    static String getNameFromPath(final String engineRepositoryPath) {
        return new File(engineRepositoryPath).getName();
    }

}
