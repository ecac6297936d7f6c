/*
 * Installs the cluster-wide singleton service when the server runs clustered, and otherwise only
 * logs. The activator builds an HASingletonService around an empty InjectedValue for the server
 * environment. It then looks up the singleton builder factory of the "server" container and
 * installs the service with a dependency that fills that value, so WildFly's singleton support
 * runs it on one node at a time.
 */
package com.galroto.ctf.cluster;

import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.common.configuration.SfConfiguration;

import org.jboss.as.server.ServerEnvironment;
import org.jboss.as.server.ServerEnvironmentService;
import org.jboss.msc.service.Service;
import org.jboss.msc.service.ServiceActivator;
import org.jboss.msc.service.ServiceActivatorContext;
import org.jboss.msc.service.ServiceName;
import org.jboss.msc.service.ServiceRegistryException;
import org.jboss.msc.value.InjectedValue;
import org.wildfly.clustering.singleton.SingletonServiceBuilderFactory;
import org.wildfly.clustering.singleton.SingletonServiceName;

public class HAServiceActivator implements ServiceActivator
{
    /**
     * Name of the container to add the service to.
     */
    private static final String CONTAINER_NAME = "server";

    private static final Logger LOGGER = Logger.getLogger(HAServiceActivator.class);

    /**
     * Name under which the singleton is installed in the service target.
     */
    private static final ServiceName SINGLETON_SERVICE_NAME = ServiceName.parse("com.galroto.ctf.cluster.HASingletonService");

    public void activate(ServiceActivatorContext context)
    {

        if (!SfConfiguration.isClustered()) {
            LOGGER.info("Server not operating in cluster mode");
        }
        else {
            LOGGER.info("Server operating in cluster mode -- loading singleton to maintain state");

            // Empty until the container resolves the server-environment dependency added below;
            // the service reads it only after it has started.
            InjectedValue<ServerEnvironment> env = new InjectedValue<ServerEnvironment>();
            final Service<?> service = new HASingletonService(env);

            try {
                // awaitValue blocks until the factory service is available. An interruption is
                // rethrown as ServiceRegistryException, so activation fails instead of going on
                // without the singleton.
                final SingletonServiceBuilderFactory factory = (SingletonServiceBuilderFactory) context.getServiceRegistry()
                        .getRequiredService(SingletonServiceName.BUILDER.getServiceName(CONTAINER_NAME)).awaitValue();
                factory.createSingletonServiceBuilder(SINGLETON_SERVICE_NAME, service).build(context.getServiceTarget())
                        .addDependency(ServerEnvironmentService.SERVICE_NAME, ServerEnvironment.class, env).install();
            }
            catch (InterruptedException e) {
                throw new ServiceRegistryException(e);
            }
        }
    }

}
