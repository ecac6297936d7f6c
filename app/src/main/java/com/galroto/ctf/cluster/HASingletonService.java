/*
 * Marks this node active in the shared ServerStateService when the cluster singleton starts here,
 * and passive when it stops. An atomic started flag makes a repeated start or stop only log a
 * message. getValue returns the node name from the injected server environment, and only while
 * started.
 */
package com.galroto.ctf.cluster;

import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.services.ServiceUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jboss.as.server.ServerEnvironment;
import org.jboss.msc.service.Service;
import org.jboss.msc.service.StartContext;
import org.jboss.msc.service.StartException;
import org.jboss.msc.service.StopContext;
import org.jboss.msc.value.Value;

public class HASingletonService implements Service<String>
{
    private static final Logger LOGGER = Logger.getLogger(HASingletonService.class);

    private final AtomicBoolean started = new AtomicBoolean(false);

    private Value<ServerEnvironment> env;

    public HASingletonService(final Value<ServerEnvironment> env)
    {
        this.env = env;
    }

    public void start(StartContext startContext) throws StartException
    {
        // compareAndSet lets only a start from the stopped state act. After the swap,
        // started.get() is true, so the node is set active.
        if (!this.started.compareAndSet(false, true)) {
            LOGGER.info("The service " + this.getClass().getName() + " is already active.");
        }
        else {
            LOGGER.info("Activating the service " + this.getClass().getName() + ".");

            final ServerStateService stateService = ServiceUtil.getServerStateService();

            stateService.setActive(this.started.get());
        }
    }

    public void stop(StopContext stopContext)
    {
        // Mirrors start: only a stop from the started state acts, and started.get() is then false,
        // so the node is set passive.
        if (!this.started.compareAndSet(true, false)) {
            LOGGER.info("The service " + this.getClass().getName() + " is not active!");
        }
        else {
            LOGGER.info("Passivating the service " + this.getClass().getName() + ".");

            final ServerStateService stateService = ServiceUtil.getServerStateService();

            stateService.setActive(this.started.get());
        }
    }

    @Override
    public String getValue()
    {
        // Throws while not started, so the node name is never reported from a node where the
        // singleton is not running.
        if (!started.get()) {
            throw new IllegalStateException();
        }

        return this.env.getValue().getNodeName();
    }
}
