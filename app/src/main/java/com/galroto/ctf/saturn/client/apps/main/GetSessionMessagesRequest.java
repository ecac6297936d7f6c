package com.galroto.ctf.saturn.client.apps.main;

/**
 * Input for GetSessionMessages. Null or empty messageKeys returns no messages. When
 * clearSessionMessages is true, each listed key is cleared after it is read. A non-empty appName
 * is used as the bundle for messages that carry none.
 */
public class GetSessionMessagesRequest
{

    private boolean mClearSessionMessages;
    private String[] mMessageKeys;
    private String mAppName;

    /**
     * A Method to Get the message keys
     *
     * @return String[]
     */
    public String[] getMessageKeys()
    {
        return mMessageKeys;
    }

    /**
     * A Method Set the message keys
     *
     * @param messageKeys - String[]
     */
    public void setMessageKeys(String[] messageKeys)
    {
        this.mMessageKeys = messageKeys;
    }

    /**
     * A Method to get the flag of ClearSessionMessages
     *
     * @return boolean
     */
    public boolean getClearSessionMessages()
    {
        return mClearSessionMessages;
    }

    /**
     * A Method to set the flag of ClearSessionMessages
     *
     * @param clearSessionMessages - boolean
     */
    public void setClearSessionMessages(boolean clearSessionMessages)
    {
        this.mClearSessionMessages = clearSessionMessages;
    }

    /**
     * A Method to get the Application name
     *
     * @return String
     */
    public String getAppName()
    {
        return mAppName;
    }

    /**
     * A Method to set the Application name
     *
     * @param appName String
     */
    public void setAppName(String appName)
    {
        this.mAppName = appName;
    }
}
