package com.galroto.ctf.authentication.service;

import com.galroto.ctf.authentication.ejb.impl.SessionHelperBean;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.profiler.ProfileObject;
import com.galroto.ctf.common.constants.CTFTransactionRegistryConstants;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.interceptor.ThreadAuthenticationContext;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.profiler.SoapRequestProfile;
import com.jalvinex.sf.common.user.UserDataConverter;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.services.authentication.NoActiveSessionException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.SessionKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserTokenKey;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.transaction.TransactionSynchronizationRegistry;

/**
 * Holds data related to the current session/user.
 * All these objects are on a per thread basis
 * 
 */
@Dependent
public class ThreadAuthenticationContextImpl implements ThreadAuthenticationContext {
	
	@EJB
	UserService userService;
	
	@Inject
	SessionHelperBean mSessionHelper;
	
	/**
	 * Registry resources exist per transaction; using it with no active transaction throws
	 * IllegalStateException, which every method here catches to fall back to the static thread
	 * locals.
	 */
	@Resource
	TransactionSynchronizationRegistry registry;

    /**
     * The current session key,
     */
    private static ThreadLocal<SessionKey> smSessionKey = new ThreadLocal<>();

    /**
     * User data object for the current user.
     */
    private static ThreadLocal<UserDO> smCurrentUser = new ThreadLocal<>();

    /**
     * The user who is be associated with an entity,
     * if no explicit user is set, the current user is returned
     */
    private static ThreadLocal<User> smCreatedByUser = new ThreadLocal<>();

	/**
	 * 
	 * Checks if there is an active session context
	 */
	@Override
	public boolean isActiveSession() {
        // The registry is checked first, then the thread local; outside a transaction only the
        // thread local counts.
        try {
            return registry.getResource(CTFTransactionRegistryConstants.CTF_CURRENT_USER_KEY.name()) !=null || smCurrentUser.get() != null;
        } catch (IllegalStateException is) {
            return smCurrentUser.get() != null;
        }
	}	


	/**
	 * 
	 * Returns the User POJO of the user who is to be associated with the entity instance being
	 * persisted.
	 */
	@Override
	public User getCreatedByUserPOJO() {
        // An explicit created-by user wins; otherwise this falls through to the current user and
        // can throw NoActiveSessionException.
        User user = smCreatedByUser.get();
        if (user == null)
        {
            user = getCurrentUserPOJO();
        }
        return user;
	}
	

	/**
	 * 
	 * Returns the user who is to be associated with the entity instance being
	 * persisted. 
	 */
	@Override
	public UserDO getCreatedByUser() {
        User user = smCreatedByUser.get();
        UserDO userDO;
        if (user == null)
        {
            userDO = getCurrentUser();
        }
        else
        {
            userDO = UserDataConverter.convertToUserDO(user, false, false);
        }
        return userDO;
	}
	
    /**
     * Set the user who will be associated with an entity
     * @param user User POJO
     * @throws InvalidUsernameException
     */
	@Override
    public void setCreatedByUserPOJO(User user) throws InvalidUsernameException
    {
        // The value stays on the thread until clearCreatedByUser or clearSessionContext runs, so
        // pooled threads keep it across requests unless cleared.
        smCreatedByUser.set(user);
    }
	

	/**
	 * 
	 * Clear the user who can be associated with an entity. Subsequently the user who is logged in will be 
	 * associated
	 */
	@Override
	public void clearCreatedByUser() {
        smCreatedByUser.set(null);
	}

	/**
	 * This is the session key used to establish the current session.
	 * It can either be a UserSessionKey or an UserTokenKey
	 */
	@Override
	public SessionKey getCurrentSessionKey() {
        try {
            // The registry holds only the key's guid string, so a new key object is rebuilt on
            // each call; token keys are told apart by their string form.
            String sessionKey_s = (String) registry.getResource(CTFTransactionRegistryConstants.CTF_USER_SESSION_KEY.name());
            SessionKey sessionKey;
            if(sessionKey_s==null) {  
                sessionKey = smSessionKey.get();
            }
            else if(UserTokenKey.isUserTokenKey(sessionKey_s)){
                sessionKey = UserTokenKey.getUserTokenKey(sessionKey_s);
            }
            else{
                sessionKey = new UserSessionKey(sessionKey_s);
            }
            return sessionKey;
        } catch (IllegalStateException is) {
            return smSessionKey.get();
        }
	}

	/**
	 * Sets the session/user context
	 */
	@Override
	public void setSessionContext(SessionKey sessionKey) throws InvalidSessionKeyException {
        try {
            // The user is resolved and published before the key is stored, so a lookup failure
            // leaves the key unset.
            if (sessionKey instanceof UserTokenKey) {
                User user = userService.getUserPOJOUsingCache(((UserTokenKey) sessionKey).getUsername());
                populateUserAttributes(user);

            } else if (sessionKey instanceof UserSessionKey) {
                User user = mSessionHelper.getUserPOJOFromSessionKey((UserSessionKey) sessionKey);
                populateUserAttributes(user);
            }
            // A null key resets only the thread-local session key; registry entries are left as
            // they are.
            if (sessionKey != null) {
                registry.putResource(CTFTransactionRegistryConstants.CTF_USER_SESSION_KEY.name(), sessionKey.getGuid());
                smSessionKey.set(sessionKey);
            } else {
                //in case there is a nested session clear
                setSessionContextThreadLocal(null);
            }
        } catch (IllegalStateException e) {
            // No transaction: the same lookups are repeated and the result is stored in thread
            // locals only.
            try {
                setSessionContextThreadLocal(sessionKey);
            } catch (InvalidUsernameException e1) {
                throw new SfSystemException(e1);
            }
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
	}

	/**
	 * Clears any session state or user state
	 */
	@Override
	public void clearSessionContext() {
        // Only thread locals are cleared; registry entries end with their transaction.
        smSessionKey.set(null);
        smCurrentUser.set(null);
        clearCreatedByUser();
	}

	/**
	 * Returns the POJO of the current user.
	 * The POJO is taken from the transaction registry, and if it doesnt
	 * exist, looked up by the user key in the registry, and if that doesnt
	 * exist, looked up from the thread local user.
	 * Throws NoActiveSessionException if no user context exists.
	 */
	@Override
	public User getCurrentUserPOJO(UserSessionKey... sessionKey) {
        try {
            // Lookup order: cached POJO in the registry, then the user id in the registry, then
            // the thread-local user resolved by username.
            User user = (User) registry.getResource(CTFTransactionRegistryConstants.CTF_CURRENT_USER_POJO_SATURN.name());
            if (user != null) {
                return user;
            }
            String userKey = (String) registry.getResource(CTFTransactionRegistryConstants.CTF_CURRENT_USER_KEY.name());
            if (userKey != null) {
                user = userService.getUserPOJOFromIdUsingCache(userKey);
                return user;
            }
            // Throws NoActiveSessionException when no thread-local user exists either.
            return getCurrentUserPOJOFromThreadlocal();
        } catch (IllegalStateException is) {
            return getCurrentUserPOJOFromThreadlocal();
        } catch (NoSuchObjectException ex) {
             throw new SfSystemException(ex);
        }
	}

	/**
	 * Set the User POJO of the current user. This is used to set state.
	 * 
	 * @param user User POJO
	 */
	@Override
	public void setCurrentUserPOJO(User user) {
        // Outside a transaction, the registry writes are skipped silently and only the thread
        // local below is updated.
        try {
            if (user!=null) {
                // POJO and id are written together so the POJO and the id-based lookups agree;
                // both are cleared together on null.
                registry.putResource(CTFTransactionRegistryConstants.CTF_CURRENT_USER_POJO_SATURN.name(), user);
                registry.putResource(CTFTransactionRegistryConstants.CTF_CURRENT_USER_KEY.name(), user.getId());
            } else {
            	registry.putResource(CTFTransactionRegistryConstants.CTF_CURRENT_USER_POJO_SATURN.name(), null);
            	registry.putResource(CTFTransactionRegistryConstants.CTF_CURRENT_USER_KEY.name(),  null);
            }
        } catch (IllegalStateException e) {
        }
        //now set the thread locals also
        setCurrentUserInThreadlocal(UserDataConverter.convertToUserDO(user, false, false));
	}

    /**
     * Populate the user object with all the relevant user data for profiling and thread local purposes
     * @param user user pojo
     */
    private void populateUserAttributes(User user) {
        // A registry write outside a transaction throws IllegalStateException to the caller before
        // anything is set; a null user leaves the thread-local user unchanged.
        if (user != null) {
            registry.putResource(CTFTransactionRegistryConstants.CTF_CURRENT_USER_POJO_SATURN.name(), user);
            registry.putResource(CTFTransactionRegistryConstants.CTF_CURRENT_USER_KEY.name(), user.getId());
            smCurrentUser.set(UserDataConverter.convertToUserDO(user, false, false));
        } else {
        	registry.putResource(CTFTransactionRegistryConstants.CTF_CURRENT_USER_POJO_SATURN.name(), null);
        	registry.putResource(CTFTransactionRegistryConstants.CTF_CURRENT_USER_KEY.name(), null);
        }
        // The username is recorded only when the current profile is a SOAP request profile.
        if (user != null && ProfileObject.getCurrentProfileObject() instanceof SoapRequestProfile) {
            SoapRequestProfile soapRequestProfile = (SoapRequestProfile) ProfileObject.getCurrentProfileObject();
            soapRequestProfile.setUserName(user.getUsername());
        }
    }


	
	/**
	 * Returns the user Data Object representing the current logged-in user.
	 * It throws a NoActiveSessionException if a user context does not exist.
	 */
	@Override
	public UserDO getCurrentUser() {
        return getCurrentUser(false);
	}
    /**
     * Returns the user Data Object representing the current logged-in user.
     * It throws a NoActiveSessionException if a user context does not exist.
     *
     * @param populateLastLogin - whether the user's last login information is populated.
     */
    @Override
    public UserDO getCurrentUser(boolean populateLastLogin) {
        try {
            // Same lookup order as getCurrentUserPOJO; on the thread-local path populateLastLogin
            // has no effect because the stored data object is returned as is.
            User user = (User) registry.getResource(CTFTransactionRegistryConstants.CTF_CURRENT_USER_POJO_SATURN.name());
            if (user == null) {

                String userKey = (String) registry.getResource(CTFTransactionRegistryConstants.CTF_CURRENT_USER_KEY.name());
                if (userKey == null) {
                    return getCurrentUserFromThreadlocal();
                }

                user = userService.getUserPOJOFromIdUsingCache(userKey);
            }

            return UserDataConverter.convertToUserDO(user, populateLastLogin, true);
        } catch (IllegalStateException is) {
            return getCurrentUserFromThreadlocal();
        } catch (NoSuchObjectException ex) {
            throw new SfSystemException(ex);

        }
    }

	/**
	 * This sets the current user
	 */
	@Override
	public void setCurrentUserInThreadlocal(UserDO user) {
		smCurrentUser.set(user);
	}

    /**
     * This sets the current user in the thread local.
     *
     * @param sessionKey - User's session key to determine the current user.
     * @throws com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException
     *                               if the session is otherwise invalid.
     */
    private void setSessionContextThreadLocal(SessionKey sessionKey) throws InvalidSessionKeyException, InvalidUsernameException {

        // set the user data
        if (sessionKey instanceof UserTokenKey) {
            // Token keys are resolved by username; unlike the session-key branch, this one does
            // not update the SOAP profile.
            smCurrentUser.set(UserDataConverter.convertToUserDO(userService.getUserPOJOUsingCache(((UserTokenKey) sessionKey).getUsername()), false, false));
        }
        // set a thread local variable
        else if (sessionKey instanceof UserSessionKey) {
            UserDO user = mSessionHelper.getUserFromSessionKey((UserSessionKey) sessionKey);
            smCurrentUser.set(user);
            if (ProfileObject.getCurrentProfileObject() instanceof SoapRequestProfile) {
                SoapRequestProfile soapRequestProfile = (SoapRequestProfile) ProfileObject.getCurrentProfileObject();
                soapRequestProfile.setUserName(user.getUsername());
            }
        }
        // The key is stored even when it is null or of another type, in which case the current
        // user is left unchanged.
        smSessionKey.set(sessionKey);
    }

    private UserDO getCurrentUserFromThreadlocal() {
        UserDO user = smCurrentUser.get();
        if (user == null) {
            // Empty thread local means no session context was ever set on this thread.
            throw new NoActiveSessionException();
        }
        return user;
    }

    private User getCurrentUserPOJOFromThreadlocal() {
        UserDO user = smCurrentUser.get();
        if (user == null) {
            throw new NoActiveSessionException();
        }
        try {
            // Only the username is kept on the thread, so the POJO is fetched again through the
            // cache; an unknown username becomes SfSystemException.
            return userService.getUserPOJOUsingCache(user.getUsername());
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
    }

}
