/*
 * Holds this node's active/passive state as a startup singleton EJB and fires each change as a CDI
 * ServerStateEvent. A node starts active when not clustered, and passive when clustered until the
 * HA singleton activates it. A passivation after the startup window sets the passivated flag, and
 * nothing in this class clears it again.
 */
package com.galroto.ctf.cluster;

import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.event.ServerStateEvent;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.enterprise.event.Event;
import javax.inject.Inject;

@Startup
@Singleton
public class ServerStateServiceImpl implements ServerStateService
{
    private final AtomicBoolean passivated = new AtomicBoolean(false);
    private final AtomicBoolean active = new AtomicBoolean(!SfConfiguration.isClustered());

    /**
     * Passivations sooner than this many seconds after class load are not counted.
     */
    private static final int STARTUP_FLAPPING_WINDOW_SECS = 120;
    private static final Date startupTime = new Date();

    @Inject
    private Logger logger;

    @Inject
    private Event<ServerStateEvent> event;

    public boolean isActive()
    {
        return active.get();
    }

    @Override
    public void setActive(boolean active)
    {
        // getAndSet hands back the old state, so the log message and the transition check see both
        // values. The event fires on every call, even when the state does not change.
        boolean previouslyActive = this.active.getAndSet(active);
        this.logger.info("Changing the node status: "
                + (previouslyActive ? "Active" : "Passive") + " -> "
                + (active ? "Active" : "Passive"));

        this.event.fire(new ServerStateEvent(active));

        // Only a change from active to passive counts; passivations within the
        // startup window are ignored.
        if (previouslyActive && !active) {
            // Each instant is truncated to whole seconds before subtracting. A startup at 10.9 s
            // and a current time of 130.2 s give 130 − 10 = 120, which is not below 120, so that
            // passivation counts.
            final long secondsSinceStartup = TimeUnit.MILLISECONDS.toSeconds((new Date()).getTime())
                    - TimeUnit.MILLISECONDS.toSeconds(ServerStateServiceImpl.startupTime.getTime());
            if (secondsSinceStartup < STARTUP_FLAPPING_WINDOW_SECS) {
                this.logger.info("Ignoring passivation as only " + secondsSinceStartup
                        + " seconds elapsed since startup");
            }
            else {
                this.logger.info("Server has been passivated after " + secondsSinceStartup
                        + " seconds and is ripe for recycling");
                this.passivated.set(true);
            }
        }
    }

    /**
     * Stays true once set, for the life of this instance.
     */
    public boolean isPassivated()
    {
        return this.passivated.get();
    }

}
