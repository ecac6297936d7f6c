package com.galroto.ctf.saturn.client.apps.main;

import java.util.List;

/**
 * Output of GetSessionMessages. Messages follow the order of the requested keys, and within a key
 * the order in which the session stored them.
 */
public class GetSessionMessagesResponse
{
    /**
     * The message type is always "success", "warning" or "error", and is taken from the key. The
     * message holds the text already rendered for the user's locale.
     */
    public static class SessionMessage
    {
        private String mMessageType;
        private String mMessage;

        /**
         * A Method to get the message Type
         *
         * @return String
         */
        public String getMessageType()
        {
            return mMessageType;
        }

        /**
         * A Method to set the message Type
         *
         * @param messageType String
         */
        public void setMessageType(String messageType)
        {
            this.mMessageType = messageType;
        }

        /**
         * A Method to get the Message
         *
         * @return String
         */
        public String getMessage()
        {
            return mMessage;
        }

        /**
         * A Method to set the Message
         *
         * @param message String
         */
        public void setMessage(String message)
        {
            this.mMessage = message;
        }
    }
    private List<SessionMessage> mSessionMessages;

    /**
     * A Method to get the Session Messages
     *
     * @return List<SessionMessage>
     */
    public List<SessionMessage> getSessionMessages()
    {
        return mSessionMessages;
    }

    /**
     * A Method to Set the Session Messages
     *
     * @param sessionMessages List<SessionMessage>
     */
    public void setSessionMessages(List<SessionMessage> sessionMessages)
    {
        this.mSessionMessages = sessionMessages;
    }
}
