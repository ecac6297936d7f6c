/*
 * Tracks one synchronization run for polling pages. The start time is recorded at construction,
 * and one of the completion methods records the end time, marks the run done and adds a final
 * message. Informational and error messages build up in separate lists, and the getters return
 * copies. A run counts as failed when any error message exists, whether or not it is complete.
 */
package com.jalvinex.sf.client.apps.sfmain;

import java.util.ArrayList;
import java.util.List;

public class SynchronizeSystemProgress
{
    /**
     * Set once by setCompleted and never cleared.
     */
    private boolean mCompleted = false;
    private long mStartTime;
    private long mEndTime;
    /**
     * Error and info lists are appended to under the object's lock. The getters hand out copies,
     * so callers cannot change them.
     */
    private List mErrorMessages = new ArrayList();
    private List mMessages = new ArrayList();


    /**
     * The protected constructor starts the clock at creation, so elapsed time covers the run from
     * the moment this object exists.
     */
    protected SynchronizeSystemProgress()
    {
        mStartTime = System.currentTimeMillis();
    }

    private void setCompleted()
    {
        mEndTime = System.currentTimeMillis();
        mCompleted = true;
    }

    /**
     * Completes the run and adds the key as a message with no arguments.
     */
    public void setCompletedSuccessfully(String messageKey)
    {
        setCompleted();
        addMessage(messageKey, null);
    }

    /**
     * Records the end time and adds an error message, which makes isFailedSynchronization return
     * true.
     */
    public void setCompletedWithError(String message, String[] args)
    {
        setCompleted();
        addErrorMessage(message, args);
    }

    public boolean isCompleted()
    {
        return mCompleted;
    }

    /**
     * @return the elapsed time in seconds, rounded to tenths
     */
    public double getTimeElapsed()
    {
        // Uses the end time once completed, otherwise the current time, so polling shows a growing
        // value until completion.
        long elapsed = 0;
        if (isCompleted())
        {
            elapsed = mEndTime - mStartTime;
        } else
        {
            elapsed = System.currentTimeMillis() - mStartTime;
        }
        // Converts milliseconds to seconds with one decimal place: 12345 ms gives 123.45, which
        // rounds to 123 and then becomes 12.3 seconds.
        return Math.round(elapsed / 100.0) / 10.0;
    }

    public synchronized void addMessage(String message, String[] args)
    {
        mMessages.add(new ProgressMessage(message, args));
    }

    public synchronized List getMessages()
    {
        return new ArrayList(mMessages);
    }


    public boolean isFailedSynchronization(){
        return mErrorMessages.size() > 0;
    }

    public synchronized void addErrorMessage(String message, String[] args)
    {
        mErrorMessages.add(new ProgressMessage(message, args));
    }

    public synchronized List getErrorMessages()
    {
        return new ArrayList(mErrorMessages);
    }

    /**
     * Inner message record with a key and optional arguments. Its constructor is private, so only
     * the enclosing progress object creates instances.
     */
    public class ProgressMessage
    {
        private String mKey;
        private String[] mArgs;

        private ProgressMessage(String message, String[] args)
        {
            mKey = message;
            mArgs = args;
        }

        public String getKey()
        {
            return mKey;
        }

        public String[] getArgs()
        {
            return mArgs;
        }

    }
}
