package com.galroto.ctf.event2.custom;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.messaging.service.MessagingService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.messaging.CouldNotSendMessageException;
import com.jalvinex.sf.server.services.messaging.EmailDestination;
import com.jalvinex.sf.server.services.messaging.EmailSource;
import com.jalvinex.sf.server.services.messaging.InvalidMessageDestinationException;
import com.jalvinex.sf.server.services.messaging.InvalidMessageSourceException;
import com.jalvinex.sf.server.services.messaging.TextMessage;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * EventMailTask implements the Runnable object that is used to send an e-mail on a background
 * thread.
 */
public class EventMailTask implements Runnable
{
	private MessagingService mMessagingService = null; // This is used to send out e-mails
	private TextMessage mEmailMessage = null;
	private EmailSource mEmailSource = null;
	private EmailDestination mEmailDestination = null;
	private UserSessionKey mUserSessionKey = null;

    /**
     * Constructor for passing in the EmailMessage, Source and Destination objects
     * @param message
     * @param source
     * @param destination
     * @param userSessionKey
     */
	public EventMailTask(TextMessage message, EmailSource source, EmailDestination destination, UserSessionKey userSessionKey)
	{
        // Looked up when the task is built, on the thread calling sendEmail, not when it runs.
        mMessagingService = ServiceUtil.getMessagingService();
		mEmailMessage = message;
		mEmailSource = source;
		mEmailDestination = destination;
		mUserSessionKey = userSessionKey;
	}

    /**
     * Method invoked when the Runnable is run in a background context
     */
	@Override
	public void run()
	{
		try
		{
            // Sends as the session captured at construction.
            mMessagingService.sendMessage(mEmailMessage, mEmailSource, mEmailDestination, new UserSessionKey[] { mUserSessionKey });
		}
		catch (InvalidMessageDestinationException e)
		{
			// Checked messaging failures are rethrown unchecked. They end this task on the
			// executor thread and never reach sendEmail, which has already returned.
			throw new SfSystemException(e);
		}
		catch (InvalidMessageSourceException e)
		{
			throw new SfSystemException(e);
		}
		catch (CouldNotSendMessageException e)
		{
			throw new SfSystemException(e);
		}
	}
}
