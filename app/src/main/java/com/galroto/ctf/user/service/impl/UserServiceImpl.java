/*
 * Provides the user service as a singleton session bean that mostly forwards calls to a helper
 * bean and converts the domain users it returns into the transfer objects callers receive. On
 * start it creates the built-in accounts that are missing and sets which user fields go through
 * change approval. Single-user lookups go through two shared named caches: one maps username to
 * user object, the other maps user id to username. An id lookup therefore resolves the username
 * first and then the user object. Calls that create or change users mark the user count for
 * recalculation once the helper call has returned.
 */
package com.galroto.ctf.user.service.impl;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.change.service.ChangeApprovalService;
import com.galroto.ctf.common.configuration.Configuration;
import com.galroto.ctf.common.exceptions.ChangeApprovalException;
import com.galroto.ctf.common.exceptions.IllegalUserModificationException;
import com.galroto.ctf.common.exceptions.InvalidLicenseException;
import com.galroto.ctf.common.exceptions.InvalidOrganizationNameException;
import com.galroto.ctf.common.exceptions.InvalidPasswordException;
import com.galroto.ctf.common.exceptions.InvalidRequestStateException;
import com.galroto.ctf.common.exceptions.InvalidUserEmailException;
import com.galroto.ctf.common.exceptions.InvalidUserFullNameException;
import com.galroto.ctf.common.exceptions.InvalidUserHostEmailException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.LastSuperUserException;
import com.galroto.ctf.common.exceptions.MessagingException;
import com.galroto.ctf.common.exceptions.NameAlreadyExistsException;
import com.galroto.ctf.common.exceptions.NoPendingChangesException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.UserLimitExceededException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.common.server.types.UserStatus;
import com.galroto.ctf.common.server.user.domain.MyUserAccountRequestInfo;
import com.galroto.ctf.common.server.user.domain.PasswordHistory;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.server.user.domain.UserLogin;
import com.galroto.ctf.common.services.configuration.ConfigurationService;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.PaginatedData;
import com.galroto.ctf.dataobject.user.UserData;
import com.galroto.ctf.ejb.TransactionService;
import com.galroto.ctf.ejb.user.domain.PasswordHistoryRepository;
import com.galroto.ctf.ejb.user.services.UserRequestHelper;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.query.ResultPreference;
import com.galroto.ctf.query.SortBy;
import com.galroto.ctf.query.filter.Filterable;
import com.galroto.ctf.user.ejb.impl.UserHelperBean;
import com.galroto.ctf.user.service.UserService;
import com.galroto.ctf.user.service.UserServiceRemote;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.user.UserDataConverter;
import com.jalvinex.sf.common.util.LicenseUtil;
import com.jalvinex.sf.common.util.PasswordUtil;
import com.jalvinex.sf.server.apps.sfmain.user.UserPickerQuery;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.core.UserRequestList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.DetailedUserList;
import com.jalvinex.sf.server.services.user.UserAccountRequestInfo;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserPickerFilter;
import com.jalvinex.sf.server.services.user.UserRequestDO;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.ExcludeClassInterceptors;
import javax.interceptor.Interceptors;

/**
 * Implementation of the user service. This is a singleton session bean.
 */
@Profiled
@Singleton
@Local(UserService.class)
@Remote(UserServiceRemote.class)
@Interceptors({ SessionInterceptor.class })
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class UserServiceImpl extends Service implements UserService {

	@Inject
	private Logger logger;

	// Nearly every lookup and update in this class ends in a call on this bean, so the service
	// itself keeps no user state apart from the cache entries.
	@Inject
	private UserHelperBean userHelperBean;

	// Holds the two named caches used by the private cache helpers: "UserNameToPojoCache" and
	// "UserIdToUsernameCache".
	@Inject
	private CacheService cacheService;

	@Inject
	private PasswordHistoryRepository passwordHistoryRepository;

	@Inject
	private UserRequestHelper userRequestHelper;
	@Inject
	private MessagingService messaging;
	@Inject
	private TransactionService transactionService;
	// Used only at startup, to register which user fields need approval and which are ignored.
	@Inject
	private ChangeApprovalService changeApproval;
	@EJB
	private CoreService coreService;
	@Inject
	private ConfigurationService configService;

	// Hashed admin password applied at startup when the configuration does not ask for a random
	// one; it is passed to setPassword unchanged.
	private static final String DEFAULT_ADMIN_CRYPTED_PASSWORD = "<default-admin-crypted-password>";

	// Ignores the service metadata and runs the same startup as the no-argument form.
	public void start( ServiceMetaData serviceInfo )
			throws SfApplicationException {
		start();
	}

	// Skips the class-level SessionInterceptor and runs the whole startup with transaction
	// monitoring bypassed.
	@ExcludeClassInterceptors
	public void start() throws SfApplicationException {
		if ( logger.isDebugEnabled() ) {
			logger.debug( "Starting User Service..." );
		}
		try {
			transactionService.setBypassingMonitoring( true );

			Configuration configData = configService.getConfiguration();

			// Each built-in account is created only when absent, so restarting against an existing
			// database leaves those users untouched.
			if ( !userHelperBean.userExists( "nobody" ) ) {
				createSystemUser( "nobody", "NoEmailShouldEverBeSentToNoBody",
						"No user", /* isSuperUser */false, /* isRestrictedUser */
						true, configData );
			}

			if ( !userHelperBean.userExists( "system" ) ) {
				createSystemUser( "system", configData.getSystemEmail(),
						"System user", /* isSuperUser */true,
						/* isRestrictedUser */false, configData );
			}

			// The admin account takes a separate path because it gets licenses, a password and an
			// optional forced password change.
			if ( !userHelperBean.userExists( "admin" ) ) {
				createUserReal( configData );
			}

			if ( !userHelperBean.userExists( "guest" ) ) {
				createSystemUser( "guest", "NoEmailShouldEverBeSentToGuest",
						"Guest user", /* isSuperUser */false,
						/* isRestrictedUser */true, configData );
			}

			// Create scm viewer and admin
			createSCMUser(configData);
			// Unlike the other built-in accounts, this call runs its password check on every
			// start, not only when the account is created.
			createSCMAdminUser(configData);

			// setup change approval
			try {
				this.setChangeApprovalPreferences();
			} catch ( ChangeApprovalException e ) {
				// A failure to register approval settings is wrapped as a system exception, which
				// aborts startup.
				throw new SfSystemException( e );
			}
		} finally {
			// Inside finally, so monitoring is switched back on and user locks are cleared even
			// when account creation throws.
			transactionService.setBypassingMonitoring( false );

			// clear all remaining user locks at startup
			coreService
					.clearLocks( new UserSessionKey[] { transactionService
							.getUserSessionKeyAnonymousIfNull() } );

		}
		if ( logger.isDebugEnabled() ) {
			logger.debug( "Started User Service." );
		}
	}

	private void setChangeApprovalPreferences() throws ChangeApprovalException {
		// Only changes to the email field of a user need change approval.
		changeApproval.setApprovalFields(ObjectType.createObjectType(
				UserType.getType().getApplicationName(), UserType.getType()
						.getObjectTypeName()), "sfmain",
				new String[] { "email" },
				new UserSessionKey[] { transactionService
						.getUserSessionKeyAnonymousIfNull() });
		// Changes to these user fields are listed as ignored and are applied without approval.
		changeApproval.setIgnoreFields(ObjectType.createObjectType(UserType
				.getType().getApplicationName(), UserType.getType()
				.getObjectTypeName()), "sfmain", new String[] { "username",
				"fullName", "locale", "timeZone", "lastLogin", "isSuperUser",
				"status", "alternateEmail1", "alternateEmail2",
				"alternateEmail3" },
				new UserSessionKey[] { transactionService
						.getUserSessionKeyAnonymousIfNull() });
	}

	// Skips the session interceptor and hands the case-insensitive name match to the helper bean.
	@Override
	@ExcludeClassInterceptors
	public String getCanonicalUsernameFromUsernameIgnoreCase(String username)
			throws InvalidUsernameException {
		return this.userHelperBean
				.getCanonicalUsernameFromUsernameIgnoreCase(username);
	}

	@Override
	public UserList listUsersByEmail(String email) {
		// The helper result is copied into a list first, because the converter takes a list.
		List< User > list = toList( userHelperBean.listUsersByEmail( email ) );
		return UserDataConverter.convertToUserList( list );
	}

	public UserKey getUserKey( String username, UserSessionKey... sessionKey )
			throws InvalidUsernameException {
		// Uses the cached user's id on a hit; on a miss it asks the helper for the key and puts
		// nothing in the cache.
		User user = getUserUsingNameFromCache(username);
		String userId = (null != user ? user.getId()
				: userHelperBean.getUserKey(username));
		return new UserKey(userId);
	}

	@Override
	public UserDO getUserData( String username,
			UserSessionKey... sessionKey ) throws InvalidUsernameException {
		// Fills in both the last login and the created-by and modified-by details.
		return getUserData( username, true, true );
	}

	@Override
	@ExcludeClassInterceptors
	public UserDO getUserData( String username, boolean populateLastLogin,
			boolean includeLastCreatedByModifiedBy,
			UserSessionKey... sessionKey ) throws InvalidUsernameException {
		// Get user from cache
		User user = this.getUserPOJOUsingCache(username);
		return UserDataConverter.convertToUserDO( user, populateLastLogin,
				includeLastCreatedByModifiedBy );
	}

	@Override
	@ExcludeClassInterceptors
	public UserDO getUserData( String username, boolean ignoreCase,
			boolean populateLastLogin, boolean includeLastCreatedByModifiedBy,
			UserSessionKey... sessionKey ) throws InvalidUsernameException {
		// The session keys are not passed on; with ignoreCase false this behaves like the
		// case-sensitive lookup.
		User user = this.getUserPOJOUsingCache(username, ignoreCase);	
		return UserDataConverter.convertToUserDO( user, populateLastLogin,
				includeLastCreatedByModifiedBy );
	}
	
	/**
	 * This function retrieves the user object from cache or populated on demand based on the flag.
	 * @param username the user name, looked up in lower case when ignoreCase is set
	 * @param ignoreCase whether the user name is matched ignoring case
	 * @param sessionKey
	 * @return the user, or null if username is null
	 * @throws InvalidUsernameException
	 */	 
	private User getUserPOJOUsingCache(String username, boolean ignoreCase, UserSessionKey... sessionKey) 
			throws InvalidUsernameException{
		
		// If the function is called with ignore case as false then call the   
		// function which is not ignoring case.
		if(!ignoreCase)
			return getUserPOJOUsingCache(username, sessionKey);		
		
		// If the username is null return null
		if ( username == null )
			return null;
				
		// With ignoreCase the lookup key is the lower-cased name, e.g. "Admin" is looked up under
		// "admin", but a loaded user is stored under its own username.
		User user = getUserUsingNameFromCache(username.toLowerCase());
		
		// On a miss the helper loads the user with case ignored, and putUserInCache stores it
		// under its stored username, which may differ in case from the key looked up above.
		if(user == null) {
			user = this.userHelperBean.getUserData(username, ignoreCase);
			// The id cache then maps the user id to the stored username, so later id lookups find
			// this same entry.
			putUserInCache(user);
		}
		return user;
	}

	/**
	 * This function does not check whether the internal users are excluded or not.
	 */
	@Override
	@ExcludeClassInterceptors
	public User getUserPOJOUsingCache( String username, UserSessionKey... sessionKey ) 
			throws InvalidUsernameException {
		
		// If the username is null return null
		if(username == null)
			return null;
		
		// A hit returns the cached object itself, so every caller that hits the cache for the same
		// name gets that same instance.
		User user = getUserUsingNameFromCache(username);

		if (user == null) {
			user = this.userHelperBean.getUserData(username);
			// putUserInCache does nothing for a null user, so a null result from the helper is
			// returned but not cached.
			putUserInCache(user);
		}
		return user;
	}

	@Override
	@ExcludeClassInterceptors
	public User getUserPOJOFromIdUsingCache( String userId,
			UserSessionKey... sessionKey ) throws NoSuchObjectException {
		// Takes two cache reads, id to username and then username to user; a miss at either step
		// falls through to the helper bean.
		User user = getUserUsingIdFromCache(userId);
		
		if ( user == null){
			// Caching the loaded user fills both maps, so the next lookup of this id is served
			// from the cache.
			user = this.userHelperBean.getUserDataById(userId);
			putUserInCache(user);
		}
		return user;
	}

	public UserDO getUserDataForEmail( String email,
			UserSessionKey... sessionKey ) throws InvalidUserEmailException {
		// Bypasses the caches; each call goes to the helper bean.
		User user = userHelperBean.getUserDataForEmail( email );
		return UserDataConverter.convertToUserDO( user,
				true, //populateLastLogin
				true ); //includeLastCreatedByModifiedBy
	}

	public UserDO getUserDataForFullname( String fullname,
			UserSessionKey... sessionKey ) throws InvalidUsernameException {
		// Also bypasses the caches, and returns the user converted with both detail flags on.
		User user = userHelperBean.getUserDataForFullname( fullname );
		return UserDataConverter.convertToUserDO( user,
				true, //populateLastLogin
				true ); //includeLastCreatedByModifiedBy
	}

	@Override
	public String getUsername( String userid, UserSessionKey... sessionKey ) throws NoSuchObjectException {
		// Needs only the name, so a cache hit avoids loading the user; a miss asks the helper for
		// the username and does not fill the cache.
		User user = getUserUsingIdFromCache(userid);
		return user != null ? user.getUsername() : userHelperBean.getUsername(userid);
	}

	public String[] getUsernames( String[] userids, UserSessionKey... sessionKey ) {
		// A null or empty id array returns an empty array without calling the helper.
		if ( userids == null || userids.length < 1 ) {
			return new String[0];
		}
		// The array passed to toArray is sized to the input, so when the helper returns as many
		// names as ids no second array is built.
		return userHelperBean.getUsernames( Arrays.asList( userids ) ).toArray( new String[userids.length] ); 
	}

	@Override
	@ExcludeClassInterceptors
	public UserDO getUserDataByUserKey( UserKey userId,
			boolean populateLastLogin, boolean includeLastCreatedByModifiedBy,
			UserSessionKey... sessionKey ) throws NoSuchObjectException {
		// Goes through the id cache path, so a cache miss loads the user and caches it.
		User user = this.getUserPOJOFromIdUsingCache( userId.getGuid() );
		
		return UserDataConverter.convertToUserDO( user, populateLastLogin,
				includeLastCreatedByModifiedBy );
	}

	public UserDO getUserData( UserKey userId,
			UserSessionKey... sessionKey ) throws NoSuchObjectException {
		// Leaves out the last login but includes the created-by and modified-by details.
		return getUserDataByUserKey( userId, false, true /*includeLastCreatedByModifiedBy*/ );
	}

	public void setUserData( UserDO userDO, UserSessionKey... sessionKey )
			throws VersionMismatchException, NoSuchObjectException,
			LastSuperUserException, IllegalUserModificationException,
			UserLimitExceededException, InvalidUserEmailException,
			InvalidUserHostEmailException, InvalidUserFullNameException,
			InvalidOrganizationNameException, InvalidLicenseException {
		  // The profile file key and the license type may be null and are passed on as null; id,
		  // locale, time zone and status are dereferenced directly, so they must be set.
		  final String profileFileKey  = (userDO.getProfileFileKey() == null) ? null : userDO.getProfileFileKey().getGuid();
		  final List<String> licenseTypeString = (userDO.getLicenseType() == null) ? null : LicenseUtil.getLicenseList(userDO.getLicenseType());
		  // The version is passed with the other fields; the declared VersionMismatchException is
		  // the error for a version that no longer matches.
		  userHelperBean.setUserData(userDO.getId().getGuid(),
				  					 userDO.getUsername(),
				  					 userDO.getEmail(),
				  					 userDO.getFullName(),
				  					 userDO.getCompanyName(),
				  					 userDO.getLocale().toString(),
				  					 userDO.getTimeZone().getID(),
				  					 userDO.getStatus().toString(),
				  					 licenseTypeString,
				  					 userDO.getIsSuperUser(),
				  					 userDO.getIsRestrictedUser(),
				  					 userDO.getLastPasswordChange(),
				  					 userDO.getAlternateEmail1(),
				  					 userDO.getAlternateEmail2(), 
				  					 userDO.getAlternateEmail3(),
				  					 userDO.getIsEulaAccepted(),
				  					 userDO.getDetail(),
				  					 userDO.getIsRemovePicture(),
				  					 profileFileKey,
				  					 userDO.getProfileMimeType(),
				  					 userDO.getProfilePictureLink(),
				  					 userDO.getProfileFileSize(),
				  					 userDO.getVersion()
				  					 );
		 // mark user count change.
		 userHelperBean.userCountNeedsRefresh();
	 	}

	public void changeUsernameForTestUserOnly( UserDO userDO,
			UserSessionKey... sessionKey ) throws VersionMismatchException,
			NoSuchObjectException {
			// Only the id and the new username are read from the data object.
			userHelperBean.changeUsernameForTestUserOnly( userDO.getId().getGuid(), userDO.getUsername() );
	}

	@Override
	@ExcludeClassInterceptors
	public void updateLoginTime( String username,
			UserSessionKey... sessionKey ) {
		 // Skips the session interceptor and delegates the login-time update to the helper bean.
		 userHelperBean.updateLoginTime( username );
	}

	// Tries to create each user in turn, and a failure affects only that entry, so one bad row
	// does not stop the rest of the batch.
	public List createUsers( List userDOs, UserSessionKey... sessionKey ) {
		List< List< Integer >> listOFErrors = new ArrayList< List< Integer >>();
		List< Integer > invalidUsers = new ArrayList< Integer >();
		List< Integer > alreadyExistsUsers = new ArrayList< Integer >();
		List< Integer > limitExceededUsers = new ArrayList< Integer >();
		List< Integer > messagingErrorUsers = new ArrayList< Integer >();
		List< Integer > invalidLicense = new ArrayList< Integer >();
		// The index i identifies the failing entry, e.g. three users where the second already
		// exists give [[], [1], [], [], []].
		for ( int i = 0; i < userDOs.size(); i++ ) {
			UserDO userDO = ( UserDO ) userDOs.get( i );
			try {
				List< LicenseType > licenseType = null;
				if ( userDO.getLicenseType() != null ) {
					licenseType = LicenseType.fromSaturn(LicenseUtil
							.getLicenseList(userDO.getLicenseType()));
				}
				String localeStr = null;
				String timezoneStr = null;
				if ( userDO.getLocale() != null ) {
					localeStr = userDO.getLocale().toString();
				}
				if ( userDO.getTimeZone() != null ) {
					timezoneStr = userDO.getTimeZone().getID();
				}
				 
				// A missing status defaults to PENDING, and a null locale or time zone is passed
				// on as null; no password is supplied.
				userHelperBean.createUser( userDO.getUsername(),
						userDO.getEmail(),
						userDO.getFullName(),
						userDO.getCompanyName(),
						localeStr,
						timezoneStr,
						userDO.getStatus() != null ? UserStatus.fromSaturn(userDO.getStatus().getValue()) : UserStatus.PENDING,
						licenseType,
						userDO.getIsSuperUser(),
						userDO.getIsRestrictedUser(),
						/*password*/null
						);
				// mark user count should be recalculated.
				userHelperBean.userCountNeedsRefresh();
			} catch ( InvalidUsernameException inex ) {
				// Username, email, host email, full name and organization errors all add the index
				// to the same invalid-users list.
				invalidUsers.add( i );
			} catch ( NameAlreadyExistsException nex ) {
				alreadyExistsUsers.add( i );
			}  catch ( MessagingException m ) {
					// The user may already exist when messaging fails, but its index is still
					// reported in the messaging list.
					this.logger.error( "Couldn't send message/mail to the user after creation" + " : username - " + userDO.getUsername() );
					messagingErrorUsers.add( i );
			} catch ( InvalidPasswordException e ) { 
				
			} catch (UserLimitExceededException u){
				limitExceededUsers.add(i);
			} catch (InvalidUserEmailException e) {
				invalidUsers.add( i );
			} catch (InvalidUserHostEmailException e) {
				invalidUsers.add( i );
			} catch (InvalidUserFullNameException e) {
				invalidUsers.add( i );
			} catch (InvalidOrganizationNameException e) {
				invalidUsers.add( i );
			} catch (InvalidLicenseException e) {
				invalidLicense.add( i );
			}
		}
		// The error lists are returned in this fixed order: invalid, already existing, messaging
		// failure, limit exceeded, invalid license.
		listOFErrors.add( invalidUsers );
		listOFErrors.add( alreadyExistsUsers );
		listOFErrors.add( messagingErrorUsers );
		listOFErrors.add( limitExceededUsers );
		listOFErrors.add( invalidLicense );
		return listOFErrors;
	}

	public UserAccountRequestInfo createUser( String username, String email,
			String fullName, String companyName, Locale locale,
			TimeZone timezone, com.jalvinex.sf.common.user.UserStatus statusSaturn,
			List< com.jalvinex.sf.common.util.LicenseType > licenseTypeSaturn, boolean isSuperUser, boolean isRestrictedUser,
			char[] password, boolean supressMessages,
			UserSessionKey... sessionKey ) throws InvalidUsernameException,
			NameAlreadyExistsException, MessagingException,
			InvalidPasswordException, UserLimitExceededException,
			InvalidUserEmailException, InvalidUserHostEmailException,
			InvalidUserFullNameException, InvalidOrganizationNameException,
			InvalidLicenseException {
		// License types from the caller's enum set are converted into this module's LicenseType
		// list; null stays null.
		List< LicenseType > licenseType = null;
		  if(licenseTypeSaturn != null)  
		   licenseType = LicenseType.fromSaturn(LicenseUtil.getLicenseList(licenseTypeSaturn));
				  
		   UserStatus status = null;
		   if(statusSaturn != null)
		     status = UserStatus.fromSaturn(statusSaturn.getValue());
		   else{
				// When the user status is not set the default is pending
				status = UserStatus.PENDING;
		   }

		// Suppression is requested with the anonymous-if-null session key, not with the caller's
		// session keys.
		if ( supressMessages ) {
			messaging.suppressMessages( new UserSessionKey[] { transactionService
					.getUserSessionKeyAnonymousIfNull() } );
		}
		try {
			String localeStr = null;
			String timezoneStr = null;
			if ( locale != null ) {
				localeStr = locale.toString();
			}
			if ( timezone != null ) {
				timezoneStr = timezone.getID();
			}
			// Locale and time zone are reduced to their string forms; for example Locale.US
			// becomes "en_US" and a time zone becomes its id.
			MyUserAccountRequestInfo result = userHelperBean.createUser(username,
							email,
							fullName,
							companyName,
							localeStr,
							timezoneStr,
							status,
							licenseType,
							isSuperUser,
							isRestrictedUser,
							password);
			// mark user count should be recalculated.
			userHelperBean.userCountNeedsRefresh();
			
			return UserDataConverter.convertToUserAccountRequestInfo(result);	
		} finally {
			// Runs on every exit, including a thrown creation error, so messages are not left
			// suppressed after this call.
			messaging.unsuppressMessages( new UserSessionKey[] { transactionService.getUserSessionKeyAnonymousIfNull() } );
		}
	}

	public UserAccountRequestInfo createUser( String username, String email,
			String fullName, Locale locale, TimeZone timezone,
			com.jalvinex.sf.common.user.UserStatus statusSaturn,
			List< com.jalvinex.sf.common.util.LicenseType > licenseTypeSaturn,
			boolean isSuperUser, boolean isRestrictedUser,
			char[] password, UserSessionKey... sessionKey )
			throws InvalidUsernameException, NameAlreadyExistsException,
			MessagingException, InvalidPasswordException,
			UserLimitExceededException, InvalidUserEmailException,
			InvalidUserHostEmailException, InvalidUserFullNameException,
			InvalidOrganizationNameException,
			InvalidLicenseException {
		// Passes no company name and always suppresses messages during creation.
		return createUser(username, email, fullName, null, locale, timezone,
				statusSaturn, licenseTypeSaturn, isSuperUser,
				isRestrictedUser, password, true);
	}

	public UserAccountRequestInfo createUser( String username, String email,
			String fullName, String companyName, Locale locale,
			TimeZone timezone, com.jalvinex.sf.common.user.UserStatus statusSaturn,
			List< com.jalvinex.sf.common.util.LicenseType > saturnLicenseType,
			boolean isSuperUser, boolean isRestrictedUser,
			char[] password, UserSessionKey... sessionKey )
			throws InvalidUsernameException, NameAlreadyExistsException,
			MessagingException, InvalidPasswordException,
			UserLimitExceededException, InvalidUserEmailException,
			InvalidUserHostEmailException, InvalidUserFullNameException,
			InvalidOrganizationNameException, InvalidLicenseException {
		
		// Convert the licensetype within saturn into sfmain license type object
		List< LicenseType > licenseType = null;
		  if(saturnLicenseType != null)
		    licenseType = LicenseType.fromSaturn(LicenseUtil.getLicenseList(saturnLicenseType));
		  
		   UserStatus status = null;
		   if(statusSaturn != null)
		    status = UserStatus.fromSaturn(statusSaturn.getValue());
		   else {
				// When the user status is not set the default is pending
				status = UserStatus.PENDING;
		   }
		   
	    	String localeStr = null;
			String timezoneStr = null;
			
			if(locale != null)
				localeStr = locale.toString();
			
			if(timezone != null)
				timezoneStr = timezone.getID();
			
	    	// Same conversion and creation as the suppressing overload, but the message state is
	    	// never changed.
	    	MyUserAccountRequestInfo result = userHelperBean.createUser(username,
	    			email,
	    			fullName,
	    			companyName,
	    			localeStr, // locale
	    			timezoneStr,  // timezone
	    			status,
	    			licenseType,
	    			isSuperUser,
	    			isRestrictedUser,
	    			password
	    			);
	    	// mark user count should be recalculated.
			userHelperBean.userCountNeedsRefresh();
			
			return UserDataConverter.convertToUserAccountRequestInfo(result);

	}

	public UserDO approveUserRequest( RequestKey requestKey,
			String comment,
			List< com.jalvinex.sf.common.util.LicenseType > licenseType, UserSessionKey... sessionKey )
			throws NoSuchObjectException, NameAlreadyExistsException,
			InvalidRequestStateException, UserLimitExceededException,
			InvalidLicenseException {
		
		  // A null license list is passed to the request helper as null.
		  List< LicenseType > licenseTypeM = null;
		  if(licenseType != null)
		    licenseTypeM = LicenseType.fromSaturn(LicenseUtil.getLicenseList(licenseType));
		  
		  // The user count is marked for refresh only after approval returns; an exception from
		  // the request helper skips it.
		  User result = userRequestHelper.approveUserRequest(requestKey.getGuid(), comment,
	    			 licenseTypeM);
			// mark user count should be recalculated.
			userHelperBean.userCountNeedsRefresh();
			
		return UserDataConverter.convertToUserDO( result );
	}

	public void rejectUserRequest( RequestKey requestKey,
			String comment, UserSessionKey... sessionKey )
			throws NoSuchObjectException, InvalidRequestStateException {
		// Rejects the request by its guid with the comment; the user count is not refreshed.
		userRequestHelper.rejectUserRequest( requestKey.getGuid(), comment );
	}

	public UserRequestDO getUserRequestData( RequestKey requestKey,
			UserSessionKey... sessionKey ) throws NoSuchObjectException {
		// Loads the request by guid and converts it into a request data object.
		return UserDataConverter.convertToUserRequestDO( userHelperBean
						.getUserRequestData( requestKey.getGuid() ) );
	}

	// All work happens in the helper bean, keyed by username.
	public void forgotPassword( String username,
			UserSessionKey... sessionKey ) throws InvalidUsernameException {
		userHelperBean.forgotPassword( username );
	}

	@Override
	public String getActivationCode( String username, UserSessionKey... sessionKey ) throws InvalidUsernameException {
		// Returns the code the helper bean gives for this username.
		return userHelperBean.getActivationCode( username );
	}

	public String getEmailVerificationCode( String username,
			UserSessionKey... sessionKey ) throws InvalidUsernameException {
		return userHelperBean.getEmailVerificationCode( username );
	}

	// Throws NoPendingChangesException when there is no pending change to apply.
	public void setPendingEmail( String username,
			UserSessionKey... sessionKey ) throws InvalidUsernameException,
			NoPendingChangesException {
		userHelperBean.setPendingEmail( username );
	}

	// Mail failures surface as MessagingException to the caller.
	public void sendActivationCodeEmail( String username,
			UserSessionKey... sessionKey ) throws InvalidUsernameException,
			MessagingException {
		userHelperBean.sendActivationCodeEmail(username);
	}

	@Override
	public String getPassword( String username ) throws InvalidUsernameException {
		// Returns what the helper holds for the user; createUserReal and the SCM setup store
		// hashed values through setPassword.
		return userHelperBean.getPassword(username);
	}

	@Override
	public void setPassword( String username, char[] password )
			throws InvalidUsernameException {
		// The characters are passed through unchanged; this class hashes them before calling
		// setPassword itself.
		userHelperBean.setPassword(username, password);
	}

	// Sets the EULA acceptance flag for the named user.
	public void setIsEulaAccepted( String username, boolean isEulaAccepted,
			UserSessionKey... sessionKey ) throws InvalidUsernameException {
		userHelperBean.setIsEulaAccepted(username, isEulaAccepted);
	}

	// Both the match and the status are strings passed straight to the helper's search.
	public UserList findUsers( String matchString, String status,
			ProjectPath projectPath, UserSessionKey... sessionKey ) {
		return userHelperBean.findUsers(matchString, status, projectPath);
	}

	// Filter syntax errors come back as SearchQuerySyntaxException.
	public UserList listUsers( Filter filter,
			boolean retrieveUserLoginInformation, UserSessionKey... sessionKey )
			throws SearchQuerySyntaxException {
		return userHelperBean.listUsers(filter, retrieveUserLoginInformation);
	}

	// Paged listing with the chosen columns, filters, sort order and result preferences.
	public PaginatedData<UserData> listUsers( List<String> selectedColumns, List<Filterable> filterables,
										List<SortBy> sortColumns,
										ResultPreference resultPreference,
										UserSessionKey... sessionKey ) throws SearchQuerySyntaxException {
		return userHelperBean.listUsers(selectedColumns, filterables, sortColumns, resultPreference);
	}
	  
	// Lists users with the filter applied, through the helper's non-super-user query.
	public UserList listNonSuperUsers( Filter filter,
			UserSessionKey... sessionKey ) throws SearchQuerySyntaxException {
		return userHelperBean.listNonSuperUsers(filter);
	}

	// The count argument is passed with the filter to cap the listing.
	@Override
	public UserList listUsers( Filter filter, int count,
			boolean retrieveUserLoginInformation, UserSessionKey... sessionKey )
			throws SearchQuerySyntaxException {
		return userHelperBean.listUsers(filter, count, retrieveUserLoginInformation);
	}

	// Lists users outside the given project, limited by count.
	public UserList listNonProjectMembers( Filter filter, int count,
			ProjectKey projectId, UserSessionKey... sessionKey )
			throws SearchQuerySyntaxException {
		return userHelperBean.listNonProjectMembers( filter, count, projectId );
	}

	public UserList listUsersByIds( String[] userIds, UserSessionKey... sessionKey ) {
		 // Arrays.asList wraps the array without copying it; an empty array returns an empty user
		 // list without a query.
		 List< String > userList = Arrays.asList( userIds );
		    if( userList == null || userList.size() == 0)
		        return UserDataConverter.convertToUserList( Collections.emptyList() );
		    
		return UserDataConverter.convertToUserList(
				toList(userHelperBean.listUsersByIds( userList ))
			);
	}

	// Returns the helper's map from user id to full name.
	public Map getUserIdToFullnameMap( String[] userIds,
			UserSessionKey... sessionKey ) {
		return userHelperBean.getUserIdToFullnameMap( Arrays.asList( userIds ) );
	}

	// Returns the helper's map from user id to username.
	public Map getUserIdToUsernameMap( String[] userIds,
			UserSessionKey... sessionKey ) {
		return userHelperBean.getUserIdToUsernameMap( Arrays.asList( userIds ) );
	}

	// NoSuchObjectException signals an id that cannot be turned into a key.
	public UserKey[] assertAndConvertToUserKey( String[] userIdStrings,
			UserSessionKey... sessionKey ) throws NoSuchObjectException {
		return userHelperBean.assertAndConvertToUserKey( userIdStrings );
	}

	// The flag decides whether removed users are included.
	public UserList listUsersByUsernames( String[] usernames,
			boolean getRemovedUsers, UserSessionKey... sessionKey ) {
		return UserDataConverter.convertToUserList( toList( 
							userHelperBean.listUsersByUsernames( Arrays.asList( usernames ), getRemovedUsers ) ));
	}

	// The two boolean flags pick which kind of user is counted: (true, false) here and (false,
	// true) for the SCM count.
	public int getAlmUserCount( UserSessionKey... sessionKey ) {
		return userHelperBean.getUserCount(true, false);
	}

	public int getScmUserCount( UserSessionKey... sessionKey ) {
		return userHelperBean.getUserCount(false, true);
	}

	@Override
	public UserList listNonRemovedUsers( Filter filter,
			UserSessionKey... sessionKey ) throws SearchQuerySyntaxException {
		return userHelperBean.listNonRemovedUsers( filter );
	}

	// The start and end positions bound the page of non-removed users returned.
	public UserList listNonRemovedUsers( Filter filter, int startWith,
			int endAt, UserSessionKey... sessionKey )
			throws SearchQuerySyntaxException {
		return userHelperBean.listNonRemovedUsers( filter, startWith, endAt );
	}

	// Skips the session interceptor and returns the helper's counter value.
	@Override
	@ExcludeClassInterceptors
	public int incrementLoginCounter( String username,
			UserSessionKey... sessionKey ) {
		return userHelperBean.incrementLoginCounter( username );
	}

	// Takes the surrogate id, not the username, to reset the failed login count.
	@Override
	@ExcludeClassInterceptors
	public void resetLoginCounter( int userSurrogateId,
			UserSessionKey... sessionKey ) {
		userHelperBean.resetFailedLoginCount( userSurrogateId );
	}

	// Skips the session interceptor, as do the internal and special user checks that follow.
	@Override
	@ExcludeClassInterceptors
	public boolean isUserLocked( String username,
			UserSessionKey... sessionKey ) {
		return userHelperBean.isUserLocked(username);
	}

	@Override
	@ExcludeClassInterceptors
	public boolean isUserInternal( String username,
			UserSessionKey... sessionKey ) {
		return userHelperBean.isUserInternal(username);
	}

	@Override
	@ExcludeClassInterceptors
	public boolean isSpecialUser( String username,
			UserSessionKey... sessionKey ) {
		return userHelperBean.isSpecialUser(username);
	}

	// Lists active users matching the filter.
	public UserList listActiveUsers( Filter filter,
			UserSessionKey... sessionKey ) throws SearchQuerySyntaxException {
		return userHelperBean.listActiveUsers( filter );
	}

	// Paged form of the active-user listing.
	@Override
	public UserList listActiveUsers( Filter filter, int startWith, int endAt,
			UserSessionKey... sessionKey ) throws SearchQuerySyntaxException {
		return userHelperBean.listActiveUsers( filter, startWith, endAt );
	}

	// Counts users matching the filter.
	public long countUsers( Filter filter, UserSessionKey... sessionKey )
			throws SearchQuerySyntaxException {
		return userHelperBean.countUsers( filter );
	}

	// Counts users outside the given project that match the filter.
	public long countNonProjectMembers( Filter filter, ProjectKey projectId,
			UserSessionKey... sessionKey ) throws SearchQuerySyntaxException {
		return userHelperBean.countNonProjectMembers( filter, projectId );
	}

	// Returns the detailed list of users the helper treats as viewable.
	public DetailedUserList listViewableUsers( Filter filter,
			UserSessionKey... sessionKey ) throws SearchQuerySyntaxException {
		return userHelperBean.listViewableUsers( filter );
	}

	public UserDO getViewableUserData( String username,
			UserSessionKey... sessionKey ) throws InvalidUsernameException {
		// Viewable lookups bypass the caches and always convert with both detail flags on.
		User user = userHelperBean.getViewableUserData(username);
		return UserDataConverter.convertToUserDO(user, true, true);
	}

	public UserDO getViewableUserData( String username, boolean ignoreCase,
			UserSessionKey... sessionKey ) throws InvalidUsernameException {
		// The ignoreCase flag is passed to the helper as given.
		User user = userHelperBean.getViewableUserData(username, ignoreCase);
		return UserDataConverter.convertToUserDO(user, true, true);
	}

	public UserDO getViewableUserData( UserKey userId,
			UserSessionKey... sessionKey ) throws NoSuchObjectException {
		// Looks up the viewable user by the key's guid.
		User user = userHelperBean.getViewableUserDataById(userId.getGuid());
		return UserDataConverter.convertToUserDO(user, true, true);
	}

	public UserList getUserPickerList( UserPickerFilter userPickerFilter,
			Filter filter, UserSessionKey... sessionKey )
			throws SearchQuerySyntaxException {
		// Runs the picker query directly, without the helper bean.
		return UserPickerQuery.executeUserPickerSearch( userPickerFilter, filter );
	}

	// Converts the request helper's list of user requests.
	public UserRequestList listUserRequests( UserSessionKey... sessionKey ) {
		return UserDataConverter.convertToUserRequestList
				(userRequestHelper.listUserRequests());
	}

	// Returns the request helper's pending count.
	public int getPendingUserRequestsCount( UserSessionKey... sessionKey ) {
		return userRequestHelper.getPendingUserRequestsCount();
	}

	// Skips the session interceptor and loads the admin through the cached username lookup.
	@ExcludeClassInterceptors
	public UserDO getAdminUserData() {
		try {
			// The admin account is created at start when missing, so a lookup failure here is
			// turned into a system exception.
			return getUserData( "admin" );
		} catch ( InvalidUsernameException e ) {
			// Shouldn't happen
			throw new SfSystemException( e );
		}
	}

	@Override
	@ExcludeClassInterceptors
	public UserDO getSystemUserData() {
		try {
			// The system account is also created at start when missing.
			return getUserData( "system" );
		} catch ( InvalidUsernameException e ) {
			// Shouldn't happen
			throw new SfSystemException( e );
		}
	}

	@Override
	public UserDO getNobodyUserData(UserSessionKey... sessionKey) {
		try {
			// Both detail flags are off and an empty session key array is passed.
			return getUserData( "nobody", false, /* populateLastLogin */
					false, /* includeLastCreatedByModifiedBy */ new UserSessionKey[0] );
		} catch ( InvalidUsernameException e ) {
			// Shouldn't happen
			throw new SfSystemException( e );
		}
	}

	// Returns null instead of throwing when the lookup fails.
	@ExcludeClassInterceptors
	public User getNobodyUserPOJO( UserSessionKey ...sessionKey) {
		try {
			// Same cache-or-load path as getUserPOJOUsingCache, but the user is stored under the
			// literal key "nobody".
			User user = getUserUsingNameFromCache("nobody");
			if(user == null){
				user = this.userHelperBean.getUserData("nobody");
				putUserInCache("nobody", user);
			}
			return user;
		} catch ( InvalidUsernameException e ) {
			// Shouldn't happen
			return null;
		}
	}

	// A null or empty role list returns an empty UserList without querying.
	public UserList listUsersByRoles( String folderPath, String projectPath,
			List<String> roleIds, String filter, UserSessionKey... sessionKey ) {
		if( roleIds == null || roleIds.isEmpty() ) {
			return new UserList();
		}
		
		// Converts whatever the helper returns for the folder, project, roles and filter.
		return UserDataConverter.convertToUserList(userHelperBean.listUsersByRoles( folderPath, projectPath, roleIds, filter ) );
	}

	// Throws UserLimitExceededException when the given licenses would exceed the limit.
	public void verifyUserLimit( boolean forUserCreation, List<LicenseType> licenses,
			UserSessionKey... sessionKey ) throws UserLimitExceededException {
		userHelperBean.verifyUserLimit( forUserCreation, licenses);
	}

	// Skips the session interceptor and converts the helper's site admins into an array.
	@ExcludeClassInterceptors
	public UserDO[] getSiteAdmins() {
		return UserDataConverter.convertToUserDOArray(userHelperBean.getSiteAdmins());
	}

	// Returns the helper's answer on whether the username can be taken.
	public boolean usernameAvailable( String username,
			UserSessionKey... sessionKey ) {
		return userHelperBean.usernameAvailable(username);
	}
	// Builds a flat string map from the repository's history entries for the surrogate id; an
	// empty history gives an empty map.
	@Override
	@ExcludeClassInterceptors
	public Map getUserPasswordHistory(int userSurrogateId)
			throws NoSuchObjectException {
		
		Iterable<PasswordHistory> passwordHistories= passwordHistoryRepository.findByUserSurrogateId(userSurrogateId);
		Map<String,String> histPwd = new HashMap<String, String>();
		int i=0;
		Iterator<PasswordHistory> iter = passwordHistories.iterator();
		// At most nine entries are read, in the order the repository yields them, giving keys
		// pass0 through pass8.
		while(iter.hasNext() && i < 9){
			PasswordHistory passwordHistory= iter.next();
			// Only the first entry fills the two summary keys.
			if(i==0){
				histPwd.put("username", String.valueOf(passwordHistory.getUserSurrogateId()));
				histPwd.put("lastChanged", passwordHistory.getDateChanged().toString());
			}
			// The key uses i before it is incremented, so the first entry is stored as pass0 and
			// the second as pass1.
			histPwd.put("pass"+i++, passwordHistory.getPassword());
		}
		
		return histPwd;	
	}

	// Skips the session interceptor and returns the helper's expiry mode string.
	@Override
	@ExcludeClassInterceptors
	public String checkUserPasswordExpiryMode( String userName ) {		
		return userHelperBean.checkUserPasswordExpiryMode(userName );	
	}

	// The caller's license list is converted and passed to the helper with the user list.
	public Map getLicenseStatusAfterLicenseChange( List userList,
			List<com.jalvinex.sf.common.util.LicenseType> licenseType, UserSessionKey... sessionKey )
			throws InvalidUsernameException {
			// Convert the licensetype within saturn into sfmain license type object
       List<LicenseType> licenseTypes =  LicenseType.fromSaturn(LicenseUtil.getLicenseList(licenseType));
		return userHelperBean.getLicenseStatusAfterLicenseChange( userList, (licenseTypes != null) ? licenseTypes : null );
	}

	public Set getValidUserLicenseTypes(
			List<com.jalvinex.sf.common.util.LicenseType> currentUserLicense,
			UserSessionKey... sessionKey ) {
	
		// A null current license list is passed to fromSaturn as null.
		List<LicenseType> licenseTypes = LicenseType.fromSaturn((currentUserLicense != null) 
																? LicenseUtil
												      			 .getLicenseList(currentUserLicense) : null);
		return UserDataConverter.convertLicenseTypes(
				userHelperBean.getValidUserLicenseTypes(
						(licenseTypes != null) ? licenseTypes : null
				));
	}

	// Returns the helper's set of license type names.
	public Set< String > getLicenseTypes( UserSessionKey... sessionKey ) {
		return userHelperBean.getLicenseTypes();
	}

	public void verifyCreateUser(com.jalvinex.sf.common.util.LicenseType licenseType,
			UserSessionKey... sessionKey ) throws UserLimitExceededException, InvalidLicenseException {
		// A single license is wrapped into a one-element list; no license passes null.
		String licenseTypeValue = (licenseType == null) ? null : licenseType.getValue(); 
		userHelperBean.verifyCreateUser(licenseType == null ? null
				: Arrays.asList(LicenseType.fromSaturn(licenseTypeValue)));
	}

	// When the license list is null, no limit check is made at all.
	public void verifyCreateMultipleUser( List<com.jalvinex.sf.common.util.LicenseType> licenseType,
			int countOfUsers, UserSessionKey... sessionKey )
			throws UserLimitExceededException {
		
		if ( licenseType != null ) {
			final List<String> licensesArray = LicenseUtil.getLicenseList(licenseType);
			userHelperBean.verifyCreateMultipleUser(LicenseType.fromSaturn(licensesArray), countOfUsers);
		}
	}

	// Mutates the rows of the given list in place and returns that same list; null or empty input
	// returns at once.
	public UserList addUserLoginInfo( UserList userList, UserSessionKey... sessionKey ) {
		if ( userList == null || userList.isEmpty() ) {
			return userList;
		}
		// The first pass collects surrogate ids so that every row's login is fetched in one helper
		// call.
		final List< Integer > userSurrogateIds = new ArrayList< Integer >();
		for(final Iterator userListIterator = userList.iterator(); userListIterator.hasNext();) {
			final UserRow userRow = (UserRow)userListIterator.next();		
			userSurrogateIds.add(userRow.getSurrogateId() );
		}		
		final List< UserLogin > userLogins = toList(userHelperBean.findUserLogins( userSurrogateIds ));
		
		// Keyed by surrogate id; two logins for the same user keep the last one the helper
		// returned.
		final Map< Integer, Date > userLoginsMap = new HashMap< Integer, Date >();
		for(final UserLogin userLogin : userLogins) 
			userLoginsMap.put(userLogin.getUserSurrogateId(), userLogin.getLastLogin() );
		
		// set the last login of each row from the collected logins
		for(Iterator userListIterator = userList.iterator(); userListIterator.hasNext();) {
			final UserRow userRow = (UserRow)userListIterator.next();
			// A user with no login record gets a null last login, which replaces any value the row
			// held before.
			final Date lastLogin = userLoginsMap.get(userRow.getSurrogateId() );
			userRow.setLastLogin(lastLogin);
		}
		
		return userList;
	}
	
	// Uses the system default locale from the configuration and marks the user count for
	// recalculation.
	private void createSystemUser(String username, String email,
			String fullName, boolean isSuperUser, boolean isRestrictedUser,
			Configuration configData) {
		userHelperBean.createSystemUser(username, email, fullName, isSuperUser, isRestrictedUser,
			configData.getSystemDefaultLocale().toString());
		
		// mark user count should be recalculated.
		userHelperBean.userCountNeedsRefresh();
	}

	// Always grants ALM, and adds DEVOPS only when the user limit allows one more DEVOPS user.
	private void createUserReal( Configuration configData )
			throws InvalidUsernameException, NameAlreadyExistsException,
			MessagingException, InvalidPasswordException,
			UserLimitExceededException, InvalidLicenseException {
		List< LicenseType > licenses = new ArrayList< LicenseType >();
		licenses.add( LicenseType.ALM );
		
		try {
			// If the limit check throws, the exception is swallowed and the admin is created with
			// ALM alone.
			verifyUserLimit( true, Arrays.asList( LicenseType.DEVOPS ) );
			licenses.add( LicenseType.DEVOPS );
		} catch ( UserLimitExceededException e ) {
			// just don't make this a DEVOPS license, but default to ALM
		}

		// No password is passed at creation; it is set in a separate step below.
		userHelperBean.createUserReal("admin",
			configData.getAdminEmail(),
			"TeamForge Administrator",
			null,
			configData.getSystemDefaultLocale().toString(),
			TimeZone.getDefault().getID(),
			UserStatus.ACTIVE,
			licenses,
			/*isSuperUser*/true,
			/*isRestrictedUser*/false,
			null);

		// With random passwords required, a 12-character random password is generated and only its
		// hash is kept.
		String adminCryptedPassword = DEFAULT_ADMIN_CRYPTED_PASSWORD;
		if ( configData.getRequireRandomAdminPassword() ) {
			// create a random 12 character password
			adminCryptedPassword = PasswordUtil
					.generateRandomHashedPassword( 12 );
		}
		// The password is already hashed, so it is set as is.
		userHelperBean.setPassword("admin", adminCryptedPassword.toCharArray());

		// When the configuration requires a password change, the admin's password is expired right
		// after it is set.
		if ( configData.getRequireUserPasswordChange() ) {
			userHelperBean.expirePassword("admin");
		}

		userHelperBean.userCountNeedsRefresh();
	}

	// Creates the read-only SCM viewer account and sets its password from the configuration, only
	// when the account is missing.
	private void createSCMUser(final Configuration config)
			throws SfApplicationException {
		String username = "scmviewer";
		if ( !userHelperBean.userExists( username ) ) {
			userHelperBean.createSystemUser(username,
					"NoEmailShouldEverBeSentToSCMViewer", "SCM viewer",
					false, true, config.getSystemDefaultLocale().toString());
			
           	// The configured value is decrypted, then hashed before it is stored.
           	String password = PasswordUtil.decryptDESPassword(config.getScmUserEncryptedPassword());
			// With an empty decrypted password the account still exists but this step sets no
			// password on it.
			if (!StringUtil.isEmpty(password)) {
				String hashedPassword = PasswordUtil.generatePasswordHash(password
						.toCharArray());
				userHelperBean.setPassword(username, hashedPassword.toCharArray());
			} else {
				this.logger.error( "Invalid password is set for " + username );
			} 
		}
	}

	// Creates the SCM admin as a super user when missing, then keeps its password in line with the
	// configured one on every start.
	private void createSCMAdminUser( final Configuration config )
			throws SfApplicationException {
		String username = "scmadmin";
		if ( !userHelperBean.userExists( username ) ) {	
			userHelperBean.createSystemUser(username,
					"NoEmailShouldEverBeSentToSCMAdmin",
					"SCM Administrator", true, false,
					config.getSystemDefaultLocale().toString());
		}

		// The configured value is plain text here, unlike the viewer's encrypted one.
		String password = config.getScmAdminPassword();
		if (!StringUtil.isEmpty(password)) {
			// Loads the stored hash straight from the helper, bypassing the caches.
			String hashedDBPassword = userHelperBean.getUserData(username)
					.getPassword();

			// Reset the password if the stored hash doesn't match the configured one
			boolean passwdMatched;
			try {
				passwdMatched = PasswordUtil.passwordMatches(password
						.toCharArray(), hashedDBPassword);
			} catch( InvalidPasswordException e ) {
				// Nothing to worry about, actual password is probably incorrect
				passwdMatched = false;
			}

			// A new hash is written only on a mismatch, so an unchanged configuration leaves the
			// stored hash as it is.
			if (!passwdMatched) {
				String hashedPassword = PasswordUtil.generatePasswordHash(
						password.toCharArray());
				userHelperBean.setPassword(username, hashedPassword.toCharArray());
			}
		} else {
			logger.error("Invalid password is set for " + username + ":"
					+ config.getScmAdminPassword());
		}
	}
	
	// Copies any iterable into a new ArrayList in iteration order; an empty iterable gives an
	// empty list.
	private static < E > List< E > toList(Iterable< E > iterable) {
        List< E > elements = new ArrayList< E >();
        for (final E element : iterable) {
            elements.add(element);
        }
        return elements;
    }

	/**
	 * This function gets user details from cache from the provided username.
	 * @param username
	 * @return the cached user, or null if none
	 */
	private User getUserUsingNameFromCache(String username) {
		// A null key returns null without touching the cache.
		if( username == null) 
			return null;
		return (User) cacheService.getCachedObject("UserNameToPojoCache", username);
	}
	
	/**
	 * This function adds the user in the cache under the given username.
	 * @param username
	 * @param user
	 */
	private void putUserInCache(String username,User user) {
		// Keys the user object under the given name but maps the id to that same name, so id
		// lookups find this entry.
		if(user != null) {
	    	cacheService.putCachedObject("UserNameToPojoCache",username, user);
	    	cacheService.putCachedObject("UserIdToUsernameCache", user.getId() ,username);
		}
	}
	
	/**
	 * This function adds the user in the cache.
	 * @param user
	 */
	private void putUserInCache(User user) {
		// Both maps are keyed by the user's own stored username, keeping the id-to-name and
		// name-to-user entries consistent.
		if(user != null) {
	    	cacheService.putCachedObject("UserNameToPojoCache", user.getUsername(), user);
	    	cacheService.putCachedObject("UserIdToUsernameCache", user.getId() , user.getUsername());
		}
	}
	
	/**
	 * This function gets the user details from cache for the provided user id.
	 * @param userId
	 * @return the cached user, or null if none
	 */
	private User getUserUsingIdFromCache(String userId) {
		if( userId == null) 
			return null;
		// A missing id entry yields a null username, which the name lookup turns into a null
		// result.
		String username = (String) cacheService.getCachedObject("UserIdToUsernameCache", userId);
		return getUserUsingNameFromCache(username);
	}
	
	
	@Override
	public void sendWarningMailsPriorToPckEffectiveDate(int pckDueDays, Date warnDate, Date expireDate, 
														UserSessionKey ...sessionKey) {
		// Passes the day count and both dates to the helper, which handles the warning mails.
		userHelperBean.sendWarningMailsPriorToPckEffectiveDate(pckDueDays, warnDate, expireDate);
	}
	
	@Override
	public List<User> listUsersForPasswordValidityCheck(Date checkdate, boolean warnorexpired, 
														boolean disabled, UserSessionKey ...sessionKey) {	
		// Returns the helper's list for the check date and the two flags.
		return userHelperBean.listUsersForPasswordValidityCheck(checkdate, warnorexpired, disabled);
	}

	@Override
	public void expireUser( String username, boolean hardExpire, UserSessionKey... sessionKey )
			throws InvalidUsernameException, NoSuchObjectException, VersionMismatchException,
			LastSuperUserException, IllegalUserModificationException, UserLimitExceededException,
			InvalidUserEmailException, InvalidUserHostEmailException, InvalidUserFullNameException,
			InvalidOrganizationNameException, InvalidLicenseException {
		// The hardExpire flag is passed to the helper as given.
		userHelperBean.expireUser( username, hardExpire );
	}

	@Override
	public void flipUserStatus( String username, String userStatus, UserSessionKey... sessionKey )
			throws InvalidUsernameException, NoSuchObjectException, VersionMismatchException,
			LastSuperUserException, IllegalUserModificationException, UserLimitExceededException,
			InvalidUserEmailException, InvalidUserHostEmailException, InvalidUserFullNameException,
			InvalidOrganizationNameException, InvalidLicenseException {
		// The target status is passed as a string to the helper.
		userHelperBean.flipUserStatus( username, userStatus );
	}

}
