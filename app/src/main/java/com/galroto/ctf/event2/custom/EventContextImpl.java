/*
 * Gives event handler code one object that reads the fired event's properties, obtains user
 * sessions and tokens, records messages and audit comments, logs, and queues e-mail. The event's
 * object snapshots are turned into API-level data objects only when first asked for, using the
 * executing user's session key, and each result is kept for later calls. Session keys are kept per
 * executing username for the life of the context. The project id is worked out once in the
 * constructor, via a shared cache, from the object in the event's "original.object" property.
 * E-mail is checked and defaulted here, then sent by an EventMailTask on the supplied executor.
 */
package com.galroto.ctf.event2.custom;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.constants.AuthenticationMethod;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.events.EventContext;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.server.apps.sfmain.event.ApiHelper;
import com.jalvinex.sf.server.apps.sfmain.event.InvalidApiLevelException;
import com.jalvinex.sf.server.apps.sfmain.event.UnsupportedEventObjectTypeException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.messaging.EmailDestination;
import com.jalvinex.sf.server.services.messaging.EmailSource;
import com.jalvinex.sf.server.services.messaging.TextMessage;
import com.jalvinex.sf.server.services.relationship.RelationshipDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * The EventContext implements the API for a set of utility methods that are useful for an
 * Event's implementation.
 */
public class EventContextImpl implements EventContext
{
	/**
	 * Prefix given to GuidKey.newKey when a session has to be created for the executing user
	 * without credentials.
	 */
	private static final String CUSTOM_EVENT = "EVNT";
	private Logger mLogger = Logger.getLogger(getClass());
	private List<String> mErrorMessages = new ArrayList<String>();
    private List<String> mSuccessMessages = new ArrayList<String>();
    private ExecutorService mThreadExecutor;
    private Event2 mEvent;
    /**
     * Keyed by executing username, so repeated getUserSessionKey calls within one event reuse the
     * same session instead of opening new ones.
     */
    private Map<String, UserSessionKey> mSessionKeyCache = new HashMap<String, UserSessionKey>();
    private String mExecutingUser;
    /**
     * This and the two data fields below hold the marshalled objects; they stay null until a
     * marshal succeeds, so a failed or absent snapshot is looked up again on every call.
     */
    private Object mOriginalData;
    private Object mUpdatedData;
    private String mApiLevel;
    private String mAuditComment;
    private Object mUserUpdatedData;
	private String mProjectId;

	/**
	 * Constructor as used by Event Framework
	 *
	 * @param executingUser name of user that should be used to execute as, can be different from the
	 * user of the event
	 * @param apiVersion API level to use for the data objects
	 * @param event Event2 object to get data from
	 * @param threadExecutor ExecutorService to run background threads in
	 */
	public EventContextImpl(String executingUser, String apiVersion, Event2 event, ExecutorService threadExecutor)
	{
		mExecutingUser = executingUser;
		mEvent = event;
		mThreadExecutor = threadExecutor;
		mApiLevel = apiVersion;
		// Runs at construction, so building a context already calls the core and cache services;
		// getProjectId() only returns this stored value.
		mProjectId = getProjectId(event);
	}

    /**
     * @see EventContext#getComment()
     */
    public String getComment()
    {
        return (String) mEvent.getProperty("comment");
    }

    /**
     * @see EventContext#getEventCategory()
     */
    public String getEventCategory()
    {
        return (String) mEvent.getProperty("category");
    }

    /**
     * @see EventContext#getEventOperation()
     */
    public String getEventOperation()
    {
        return (String) mEvent.getProperty("operation");
    }

    /**
     * @see EventContext#getEventTime()
     */
    public Date getEventTime()
    {
        return (Date) mEvent.getProperty("time");
    }

    /**
     * @see EventContext#getEventTopic()
     */
    public String getEventTopic()
    {
        return (String) mEvent.getProperty("topic");
    }

    /**
     * @see EventContext#getUsername()
     */
    public String getUsername()
    {
        return (String) mEvent.getProperty("user");
    }

    /**
     * @see EventContext#getExecutingUsername()
     */
    public String getExecutingUsername()
    {
    	// A null executing user means the event's own user is used, so every session and token
    	// lookup below follows this choice.
    	return (mExecutingUser != null) ? mExecutingUser : getUsername();
    }

    /**
     * @see EventContext#getUserSessionKey()
     */
    public UserSessionKey getUserSessionKey()
    {
        // Only a miss in the per-context map triggers the authentication service; a hit returns at
        // once.
        UserSessionKey sessionKey = mSessionKeyCache.get(getExecutingUsername());
        if (sessionKey == null)
        {
            AuthenticationService authService = ServiceUtil.getAuthenticationService();
            try
            {
            	// check if this is the current user session, then just use that
            	if (getExecutingUsername().equals(getUsername()))
            	{
            		sessionKey = (UserSessionKey) authService.getCurrentSessionKey();
            	}
            	// Also reached when the users match but there is no current session, so a key is
            	// still obtained in that case.
            	if (null == sessionKey)
                {
                	// no current session, create one for the executing user
                	sessionKey = authService.createUserSessionWithoutCredentials(getExecutingUsername(), GuidKey.newKey(CUSTOM_EVENT).getGuid());
                }
            }
            catch(Exception e)
            {
            	// Any failure, checked or unchecked, becomes AbortEventException, and nothing is
            	// put in the map, so a later call tries again.
            	throw new AbortEventException("Unable to get a user session", e);
            }
            // Stores the key under the name that was looked up, making the next call for this user
            // a map hit.
            mSessionKeyCache.put(getExecutingUsername(), sessionKey);
        }
        return sessionKey;
    }

    /**
     * @see EventContext#getSessionKey()
     */
    public String getSessionKey()
    {
    	// Not stored anywhere, so each call asks the authentication service again for a token for
    	// the executing user, naming session-based authentication as the method.
    	String sessionKey = ServiceUtil.getAuthenticationService().getAccessToken(getExecutingUsername(), Arrays.asList(
    			new String[] { AuthenticationMethod.AUTHENTICATED_BY_JSESSION.getAuthMethod() }), null);
    	return sessionKey;
    }

    /**
     * @see EventContext#getOriginalData()
     */
    public Object getOriginalData()
    {
        if(mOriginalData == null)
        {
        	ObjectDO originalDO = (ObjectDO) mEvent.getProperty("original.object");
        	if(originalDO != null)
        	{
	        	try
	        	{
					// Marshalling needs a session, so the first call here may create or fetch one
					// via getUserSessionKey, which can throw AbortEventException.
					mOriginalData = ApiHelper.marshalDataObject(mApiLevel, originalDO, getUserSessionKey());
				}
	        	catch (InvalidApiLevelException e)
	        	{
	        		// Both marshal failures are only logged; the caller gets null, the same as
	        		// when the event has no original object.
	        		mLogger.warn(e.getMessage(), e);
	        	}
				catch(UnsupportedEventObjectTypeException e)
				{
					mLogger.warn(e.getMessage(), e);
				}
        	}
        }
        return mOriginalData;
    }

    /**
     * @see EventContext#getUpdatedData()
     */
    public Object getUpdatedData()
    {
        // Same lazy pattern as getOriginalData, but over the "updated.object" property.
        if(mUpdatedData == null)
        {
        	ObjectDO updatedDO = (ObjectDO) mEvent.getProperty("updated.object");
        	if(updatedDO != null)
        	{
	        	try
	        	{
					mUpdatedData = ApiHelper.marshalDataObject(mApiLevel, updatedDO, getUserSessionKey());
				}
	        	catch (InvalidApiLevelException e)
	        	{
	        		mLogger.warn(e.getMessage(), e);
	        	}
				catch(UnsupportedEventObjectTypeException e)
				{
					mLogger.warn(e.getMessage(), e);
				}
        	}
        }
        return mUpdatedData;
    }

    /**
     * @see EventContext#getUserUpdatedData()
     */
    public Object getUserUpdatedData()
    {
        if(mUserUpdatedData == null)
        {
        	// Reads "user.updated.object", a different property from getUpdatedData, and stores
        	// the result in its own field.
        	ObjectDO updatedDO = (ObjectDO) mEvent.getProperty("user.updated.object");
        	if(updatedDO != null)
        	{
	        	try
	        	{
					mUserUpdatedData = ApiHelper.marshalDataObject(mApiLevel, updatedDO, getUserSessionKey());
				}
	        	catch (InvalidApiLevelException e)
	        	{
	        		mLogger.warn(e.getMessage(), e);
	        	}
				catch(UnsupportedEventObjectTypeException e)
				{
					mLogger.warn(e.getMessage(), e);
				}
        	}
        }
        return mUserUpdatedData;
    }

    /**
     * @see EventContext#updatedDataGenerated()
     */
    public boolean updatedDataGenerated()
    {
    	// Reports whether getUpdatedData has already produced a value; it is false before the
    	// first call, and also when that marshal failed or there was no updated object.
    	return (mUpdatedData == null) ? false : true;
    }

    /**
     * @see EventContext#getOneTimeToken()
     */
    public String getOneTimeToken() throws Exception
    {
    	AuthenticationService authService = ServiceUtil.getAuthenticationService();
    	// Wraps the guid of the cached session in a fresh key and sets it as the service's session
    	// context before the token request, which passes no keys of its own.
    	UserSessionKey userSessionKey = new UserSessionKey(getUserSessionKey().getGuid());
    	authService.setSessionContext(userSessionKey);
    	return authService.getOneTimeToken(new UserSessionKey[0]);
    }

    /**
     * @see EventContext#getIntegratedAppSharedKey()
     */
    public String getIntegratedAppSharedKey()
    {
    	AuthenticationService authService = ServiceUtil.getAuthenticationService();
    	return authService.getIntegratedAppSharedSecretKey();
    }

    /**
     * @see EventContext#addErrorMessage(String)
     */
    public void addErrorMessage(String message)
    {
        mErrorMessages.add(message);
    }

    /**
     * @see EventContext#getErrorMessages()
     */
    public List<String> getErrorMessages()
    {
        // Returns the live list, so changes the caller makes to it change the messages this
        // context holds; getSuccessMessages below behaves the same way.
        return mErrorMessages;
    }

    /**
     * @see EventContext#addSuccessMessage(String)
     */
    public void addSuccessMessage(String message)
    {
        mSuccessMessages.add(message);
    }

    /**
     * @see EventContext#getSuccessMessages()
     */
    public List<String> getSuccessMessages()
    {
        return mSuccessMessages;
    }

    /**
     * @see EventContext#setAuditComment(String)
     */
    public void setAuditComment(String auditComment)
    {
        this.mAuditComment = auditComment;
    }

    /**
     * @see EventContext#getAuditComment()
     */
    public String getAuditComment()
    {
        return mAuditComment;
    }

    /**
     * @see EventContext#logDebug(String)
     */
    public void logDebug(String message)
    {
        mLogger.debug(message);
    }

    /**
     * @see EventContext#logDebug(String, Throwable)
     */
    public void logDebug(String message, Throwable t)
    {
        mLogger.debug(message, t);
    }

    /**
     * @see EventContext#logInfo(String)
     */
    public void logInfo(String message)
    {
        mLogger.info(message);
    }

    /**
     * @see EventContext#logInfo(String, Throwable)
     */
    public void logInfo(String message, Throwable t)
    {
        mLogger.info(message, t);
    }

    /**
     * @see EventContext#logWarn(String)
     */
    public void logWarn(String message)
    {
        mLogger.warn(message);
    }

    /**
     * @see EventContext#logWarn(String, Throwable)
     */
    public void logWarn(String message, Throwable t)
    {
        mLogger.warn(message, t);
    }

    /**
     * @see EventContext#logError(String)
     */
    public void logError(String message)
    {
        mLogger.error(message);
    }

    /**
     * @see EventContext#logError(String, Throwable)
     */
    public void logError(String message, Throwable t)
    {
        mLogger.error(message, t);
    }

    /**
     * @see EventContext#logFatal(String)
     */
    public void logFatal(String message)
    {
        mLogger.fatal(message);
    }

    /**
     * @see EventContext#logFatal(String, Throwable)
     */
    public void logFatal(String message, Throwable t)
    {
        mLogger.fatal(message, t);
    }

    /**
     * @see EventContext#sendEmail(String, String, String, String, String, String, Map)
     */
    @SuppressWarnings("unchecked")
	public boolean sendEmail(String fromName, String fromEmail, String toName, String toEmail, String subject, String body, Map metaData)
    {
    	boolean isValidInput = true;
        // An absent metadata map is replaced by an empty one, so the TextMessage always receives a
        // map.
        if(metaData == null)
        {
        	metaData = new HashMap<Object, Object>();
        }
    	// Set the default values if required
    	if(fromName == null || fromName.trim().length() == 0)
    		fromName = "TeamForge Administrator";
    	if(fromEmail == null || fromEmail.trim().length() == 0)
    		fromEmail = SfConfiguration.getConfiguration().getSystemEmail();
    	// A missing recipient address, subject or body is logged and marks the input invalid; all
    	// three are checked so every problem is logged before returning.
    	if(toEmail == null || toEmail.trim().length() == 0)
    	{
    		mLogger.error("toEmail can't be empty");
    		isValidInput = false;
    	}
    	else if(toName == null || toName.trim().length() == 0)
    	{
    		// With no recipient name, the part of the address before the first "@" is used
    		// instead.
    		toName = toEmail.split("@")[0];
    	}

    	if(subject == null || subject.trim().length() == 0)
    	{
    		mLogger.error("subject can't be empty");
    		isValidInput = false;
    	}
    	if(body == null || body.trim().length() == 0)
    	{
    		mLogger.error("body can't be empty");
    		isValidInput = false;
    	}
    	// Returns false without queuing anything, so the caller can tell rejected input from a
    	// queued send.
    	if(!isValidInput)
    	{
    		return isValidInput;
    	}
        TextMessage message = new TextMessage(subject, body, metaData, null);
        EmailSource source = new EmailSource(fromName, fromEmail);
        EmailDestination destination = new EmailDestination(toName, toEmail);
        // The session key is fetched here on the calling thread, so a session failure surfaces as
        // AbortEventException from sendEmail rather than inside the task.
        EventMailTask mailTask = new EventMailTask(message, source, destination, getUserSessionKey());
        // Sending happens later on the executor, so a true result only means the mail was queued;
        // delivery errors are raised inside the task and never reach this method.
        mThreadExecutor.execute(mailTask);
        return isValidInput;
    }

	/**
	 * @see EventContext#getEvent()
	 */
    public Event2 getEvent()
    {
    	return mEvent;
    }


	/**
	 * @see EventContext#getProjectId()
	 */
	public String getProjectId()
	{
		return mProjectId;
	}

	/**
	 * Determines the project id of the object for which the event is being fired
	 *
	 * @param event Event2 object
	 * @return project id or null if it is not determined
	 */
	private String getProjectId(Event2 event)
	{
		CoreService coreService = ServiceUtil.getCoreService();
		CacheService cacheService = ServiceUtil.getCacheService();

		// Events without an original object have no project, and in that case nothing is cached.
		ObjectDO originalData = (ObjectDO) event.getProperty("original.object");
		if(originalData == null)
			return null;

		// Looks up the cache keyed by the object's guid first, skipping all service calls when an
		// earlier event already resolved it.
		String projectGuid = (String) cacheService.getCachedObject("ObjectIdToProjectIdCache", originalData.getId().getGuid());
		if(projectGuid != null)
			return projectGuid;//found it in the cache!

		// Set for items, and for relationships whose origin is an item; those results are returned
		// but not cached.
		boolean isItemObject = false;
		if(originalData instanceof ItemDO)
		{
			isItemObject = true;
			projectGuid = ((ItemDO)originalData).getProjectId().getGuid();
		}
		else if(originalData instanceof FolderDO)
		{
			projectGuid = ((FolderDO)originalData).getProjectId().getGuid();
		}
		else if(originalData instanceof ProjectDO)
		{
			projectGuid = ((ProjectDO)originalData).getId().getGuid();
		}
		else if(originalData instanceof RelationshipDO)
		{
			try
			{
				// For a relationship the project comes from the origin object's path; a missing
				// origin is ignored and leaves the result null.
				Path objectPath = coreService.getObjectPath(((RelationshipDO)originalData).getOriginKey(), new UserSessionKey[0]);
				if(objectPath instanceof ItemPath)
				{
					isItemObject = true;
					projectGuid =  coreService.getProjectKey(((ItemPath) objectPath).getProjectPath(), new UserSessionKey[0]).getGuid();
				}
				else if(objectPath instanceof FolderPath)
				{
					projectGuid =  coreService.getProjectKey(((FolderPath) objectPath).getProjectPath(), new UserSessionKey[0]).getGuid();
				}
				else if(objectPath instanceof ProjectPath)
				{
					projectGuid = coreService.getProjectKey(((ProjectPath) objectPath), new UserSessionKey[0]).getGuid();
				}
			}
			catch(NoSuchObjectException nsoe)
			{
				// ignore
			}
		}
		else if(originalData instanceof FieldDO)
		{
			FieldDO field = (FieldDO) originalData;
			projectGuid = coreService.getProjectKey(field.getFolderPath().getProjectPath(), new UserSessionKey[0]).getGuid();
		}
		else if(originalData instanceof RoleDO)
		{
			projectGuid = ((RoleDO)originalData).getCreatedInProjectId().getGuid();
		}
		// Non-item results are cached under the object's guid, and a null result from an
		// unresolved relationship or an unmatched type is passed to the cache as well.
		if(!isItemObject)//Don't cache item's project id's
			cacheService.putCachedObject("ObjectIdToProjectIdCache", originalData.getId().getGuid(), projectGuid);
		return projectGuid;
	}
}
