package com.jalvinex.sf.server.apps.sfmain.messaging;

import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.services.messaging.Message;
import com.jalvinex.sf.server.services.messaging.MessageDestination;
import com.jalvinex.sf.server.services.messaging.MessageSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The e-mail transport used while messaging runs in debug mode (the system property
 * <code>sf.messagingDebugMode</code> is "true"): mail is not handed to a mail server; each
 * message is kept in a list and logged instead.
 */
public class DevEmailTransport extends EmailTransport {

    private static final Logger smLogger = Logger.getLogger(DevEmailTransport.class);

    /** The system property that switches messaging debug mode on. */
    private static final String DEBUG_MODE_PROPERTY = "sf.messagingDebugMode";

    /** The messages "sent", as text, oldest first. */
    private static final List<String> smMessages = new ArrayList<String>();

    /**
     * @return true if messaging runs in debug mode
     */
    public static boolean isDebugModeEnabled() {
        return "true".equals(System.getProperty(DEBUG_MODE_PROPERTY));
    }

    /**
     * Switches messaging debug mode on or off.
     */
    public static void setDebugMode(boolean enabled) {
        System.setProperty(DEBUG_MODE_PROPERTY, Boolean.toString(enabled));
    }

    /**
     * Forgets the messages kept in debug mode.
     */
    public static void clearMessages() {
        synchronized (smMessages) {
            smMessages.clear();
        }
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
}
