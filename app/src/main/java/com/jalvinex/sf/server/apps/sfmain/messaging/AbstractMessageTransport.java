package com.jalvinex.sf.server.apps.sfmain.messaging;

import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.messaging.InvalidMessageDestinationException;
import com.jalvinex.sf.server.services.messaging.MessageDestination;
import com.jalvinex.sf.server.services.messaging.MessageTransport;
import com.jalvinex.sf.server.types.RegPath;

import java.util.Map;

/**
 * Base of the message transports: the blacklist of destinations is kept by the messaging
 * service (per transport method), and the parameters of a transport are those of its registry
 * key under {@link TransportRegistryKeys#TRANSPORTS_ROOT}.
 */
public abstract class AbstractMessageTransport implements MessageTransport {

    /** The name of the transport, its registry key. */
    private final String mTransportName;

    /** The parameters of the transport, read on first use. */
    private Map mParameters;

    /**
     * @param transportName the name of the transport, its registry key
     */
    protected AbstractMessageTransport(String transportName) {
        mTransportName = transportName;
    }

    /**
     * @param d a destination
     * @return true if the destination is on the blacklist of its transport method
     */
    public boolean isDestinationBlacklisted(MessageDestination d) throws InvalidMessageDestinationException {
        return ServiceUtil.getMessagingService().getBlacklistedCache(d.getTransportMethod())
            .contains(d.stringValue());
    }

    /**
     * Puts a destination on the blacklist of its transport method.
     *
     * @param d the destination
     */
    public void blacklistDestination(MessageDestination d) throws InvalidMessageDestinationException {
        ServiceUtil.getMessagingService().addAddressToBlacklist(d);
    }

    /**
     * Takes a destination off the blacklist of its transport method.
     *
     * @param d the destination
     */
    public void unblacklistDestination(MessageDestination d) throws InvalidMessageDestinationException {
        ServiceUtil.getMessagingService().deleteAddressFromBlacklist(d);
    }

    /**
     * @param key the name of a parameter of the transport
     * @return its value, or null if the transport has no such parameter
     */
    public synchronized String getParameter(String key) {
        if (mParameters == null) {
            TransportDef transport = new TransportDef();
            transport.readFromRegistry(ServiceUtil.getRegistryService(),
                new RegPath(TransportRegistryKeys.TRANSPORTS_ROOT, mTransportName));
            mParameters = transport.getConfigParams();
        }
        return (String) mParameters.get(key);
    }
}
