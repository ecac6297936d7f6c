package com.jalvinex.sf.server.apps.sfmain.messaging;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.server.user.domain.User;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.messaging.EmailDestination;
import com.jalvinex.sf.server.services.messaging.EmailSource;
import com.jalvinex.sf.server.services.messaging.Message;
import com.jalvinex.sf.server.services.messaging.MessageDestination;
import com.jalvinex.sf.server.services.messaging.MessageSource;
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.ArrayList;
import java.util.List;

/**
 * The e-mail transport used while messaging runs in debug mode (the system property
 * <code>sf.messagingDebugMode</code> is "true"): mail is not handed to a mail server; each
 * message is kept in a list and logged instead.
 */
public class DevEmailTransport extends AbstractMessageTransport {

    private static final Logger smLogger = Logger.getLogger(DevEmailTransport.class);

    /** The system property that switches messaging debug mode on. */
    private static final String DEBUG_MODE_PROPERTY = "sf.messagingDebugMode";

    /** The name of the transport this one stands in for. */
    private static final String TRANSPORT_NAME = "EmailTransport";

    /** The messages "sent", as text, oldest first. */
    private static final List<String> smMessages = new ArrayList<String>();

    public DevEmailTransport() {
        super(TRANSPORT_NAME);
    }

    /**
     * @return true if messaging runs in debug mode
     */
    public static boolean isDebugModeEnabled() {
        return "true".equals(System.getProperty(DEBUG_MODE_PROPERTY));
    }

    /**
     * Keeps the message instead of sending it.
     */
    public String sendMessage(Message m, MessageSource s, MessageDestination d) {
        return sendMessage(m, s, new MessageDestination[] { d });
    }

    /**
     * Keeps the message instead of sending it.
     */
    public String sendMessage(Message m, MessageSource s, MessageDestination[] d) {
        StringBuilder to = new StringBuilder();
        for (int i = 0; i < d.length; i++) {
            if (i > 0) {
                to.append(", ");
            }
            to.append(d[i]);
        }
        String record = "From: " + s + "\nTo: " + to + "\nSubject: " + m.getTitle() + "\n\n" + m.getBody();
        synchronized (smMessages) {
            smMessages.add(record);
        }
        smLogger.info("Debug mode, message not sent:\n" + record);
        return null;
    }

    public MessageDestination createUserDestination(String username) {
        User user = getUser(username);
        return new EmailDestination(user.getFullName(), user.getEmail());
    }

    public MessageDestination createGuestDestination(String email) {
        return new EmailDestination(email, email);
    }

    public MessageSource createSource(String username, ProjectKey projectKey, String application) {
        User user = getUser(username);
        return new EmailSource(user.getFullName(), user.getEmail());
    }

    public MessageSource createSystemSource() {
        ConfigurationDO configuration = SfConfiguration.getConfiguration();
        return new EmailSource(configuration.getSystemEmailName(), configuration.getSystemEmail());
    }

    private static User getUser(String username) {
        try {
            return ServiceUtil.getUserService().getUserPOJOUsingCache(username);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
    }
}
