/*
 * Serves as the access-control service bean, answering license, site-mode, permission and
 * project-access questions for the rest of the server. License questions go straight to the shared
 * LicenseControl singleton. Site mode is read from a cache backed by a registry value. Permission
 * checks, user and group listings and query filtering are handed to the helper bean, the RBAC
 * service or the static RbacPermissionQuery and RbacPermissionQueryIF utilities, often after a
 * Path is turned into an ObjectKey by the core service. On construction it registers event
 * listeners, schedules the license expiry job and makes sure the config registry path holds a
 * sitemode value. Changes to project access rewrite the VIEW grant for a default user class, clear
 * user-class roles, update the private-project cache map and save the project data.
 */
package com.galroto.ctf.access.service.impl;

import com.galroto.ctf.access.ejb.impl.AccessControlHelperBean;
import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.access.service.AccessControlServiceRemote;
import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.cache.UserDisplayPermissionCache;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.SiteModeUnsetException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.common.server.access.ReadWriteStatus;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.event.service.EventService;
import com.galroto.ctf.event2.service.Event2Service;
import com.galroto.ctf.pluggable.model.IAPermission;
import com.galroto.ctf.pluggable.model.IntegratedApplication;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.registry.service.RegistryService;
import com.galroto.ctf.scheduler.service.SchedulerService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.InvalidSiteModeException;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.access.LicenseControl;
import com.jalvinex.sf.common.access.NoSuchOperationClusterException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.access.rbac.RBACConstants;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.common.util.LicenseUtil;
import com.jalvinex.sf.server.apps.sfmain.access.LicenseEventListener;
import com.jalvinex.sf.server.apps.sfmain.access.LicenseExpiredJob;
import com.jalvinex.sf.server.apps.sfmain.access.rbac.ProjectToolbarCacheEventListener;
import com.jalvinex.sf.server.apps.sfmain.access.rbac.ProjectToolbarListener;
import com.jalvinex.sf.server.apps.sfmain.access.rbac.RbacPermissionQuery;
import com.jalvinex.sf.server.apps.sfmain.access.rbac.RbacPermissionQueryIF;
import com.jalvinex.sf.server.apps.sfmain.registry.SystemRegistryKeys;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.ServiceInitializationException;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.access.rbac.CannotEditProjectAccessException;
import com.jalvinex.sf.server.services.access.rbac.InvalidResourceException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.Resource;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.access.rbac.RoleUserList;
import com.jalvinex.sf.server.services.access.rbac.RoleUserRow;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectToolbarPreference;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.registry.InvalidRegistryKeyException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserListFilter;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.ExcludeClassInterceptors;
import javax.interceptor.Interceptors;

import org.apache.commons.collections.CollectionUtils;

/**
 * AccessControlServiceImpl
 */
@Profiled
@Singleton
@Local(AccessControlService.class)
@Remote(AccessControlServiceRemote.class)
@DependsOn({ "events-impl.jar#EventServiceImpl", "events-impl.jar#Event2ServiceImpl", 
	"CacheServiceImpl", "RegistryServiceImpl", "SchedulerServiceImpl"})
@Interceptors({ SessionInterceptor.class })
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class AccessControlServiceImpl extends Service implements AccessControlService
{
    // Names and groups under which start registers the license expiry job and its trigger with the
    // scheduler service; being public static constants, they can be used without an instance of
    // the bean.
    public static final String LICENSE_TRIGGER_NAME = "expiredLicenseTrigger";
    public static final String LICENSE_TRIGGER_GROUP = "expiredLicenseTriggerGroup";
    public static final String LICENSE_JOB_NAME = "expiredLicenseJob";
    public static final String LICENSE_JOB_GROUP = "expiredLicenseJobGroup";
    // A regular expression, not a list: it is used with String.matches, which must match the whole
    // username. For example "guest" and "scmadmin" match, while "guest2" and "myguest" do not.
    // hasRequiredLicense and hasLicense return true for matching names without looking at their
    // licenses.
    private static final String SYSTEM_USERS = "nobody|guest|system|scmadmin|scmviewer"; 
    
    @Inject Logger logger;
    
    // Helper bean that does the per-object permission checks, view checks, permitted-license test,
    // toolbar button sets and expiry mails; the methods here only forward to it, usually with the
    // Operation moved to the first argument.
    @Inject AccessControlHelperBean accessControlHelper;
    
	// RBAC service used for every role, cluster, user-class and access-listing change made by this
	// bean.
	@EJB private RBACService rBACService;
	
	@EJB UserService userService;
	
	@EJB EventService eventService;
	
	@EJB SchedulerService schedulerService;
	
	// Named caches used here: LongHoursCache for the site mode, ProjectToolbarCache,
	// UserDisplayPermissionCache and PrivateProjectsCache.
	@EJB CacheService cacheService;
	
	// Registry that holds the config path and its sitemode value; start, getSiteMode and
	// setSiteMode all read or write that one key.
	@EJB RegistryService regService;
	
	@EJB Event2Service event2Service;
	
	// Source of the current user, used for super-user checks, usernames, license lists and the
	// logged-in test in setSiteMode.
	@EJB AuthenticationService auth;
	
	// A reference to this same service, obtained through the container. isLicenseValid calls
	// getReadWriteStatus through it instead of calling it directly, so that call passes through
	// the container proxy and its class-level interceptors.
	@EJB AccessControlService access;
	
	// Turns Paths into ObjectKeys, resolves item and folder paths, and loads and saves ProjectDO
	// records.
	@EJB CoreService coreService;
	
	@EJB PluggableService pluggableService;
	
	// Gives the site configuration used for the default project access, the
	// project-access-editable setting and the system default locale.
	@Inject ConfigurationHelperBean configurationHelperBean;
	
	@EJB ApplicationRegistryService applicationRegistryService;
	
	// Lifecycle entry point for the service framework. It runs the same private start that the
	// container calls as @PostConstruct, so calling it again repeats every registration and
	// scheduling step.
	public void start(ServiceMetaData serviceInfo) throws SfApplicationException {
		this.start(); 
	}
		
    /**
     * This method is called when the service is starting.
     */
    @PostConstruct 
    private void start()
    {
        // The debug check comes first, so the message is built only when debug logging is on.
        if (logger.isDebugEnabled()){
            logger.debug("Starting Access Control Service...");
        }

        // A failure in any step below, whether in event registration, job scheduling or registry
        // access, is wrapped in ServiceInitializationException with the service name. Steps that
        // already succeeded are not undone.
        try {
        	
        	// register our local EventListener implementations with the EventService
            LicenseEventListener licenseEventListener = new LicenseEventListener();
            // The two listeners go to different event services: the license listener to
            // Event2Service and the toolbar cache listener to the older EventService, each with
            // that listener's own filter.
            ProjectToolbarCacheEventListener projectToolbarEventListener = new ProjectToolbarCacheEventListener();
            // Registered as an asynchronous listener with a priority value, the listener's own
            // event filter, and topic patterns limited to object.item and object.folder events.
            event2Service.registerAsynchronousEventListener(
                licenseEventListener,
                1000,
                licenseEventListener.getEventFilter(),
                new String[] {"object.item.*","object.folder.*"});
            // Uses the single-filter registration of the older event service; no topic list is
            // given here.
            eventService.registerEventListener(projectToolbarEventListener, 
            		projectToolbarEventListener.getEventFilter());
            
            // Schedule job to check for expired licenses
            schedulerService.scheduleJob(
                LICENSE_JOB_NAME, LICENSE_JOB_GROUP, LicenseExpiredJob.class,
                LICENSE_TRIGGER_NAME, LICENSE_TRIGGER_GROUP, "0 0 0 * * ?"
            );
            
            // If /config doesn't exist then create it.
            if (!regService.registryKeyExists(SystemRegistryKeys.CONFIG_PATH)) {
                // The path is created before the sitemode value below is read, because that value
                // lives under it.
                regService.createRegistryPath(SystemRegistryKeys.CONFIG_PATH);
            }
            // If sitemode is not set then set to unset.
            Object obj = null;
            // A missing value is set to "unset". getSiteMode treats anything other than SCM or
            // ALM, including "unset", as SiteModeUnsetException. setSiteMode lets any caller
            // change the mode while the stored value is still "unset".
            obj = regService.getRegistryValue(SystemRegistryKeys.CONFIG_PATH, 
                "sitemode");
            if (obj == null) { 
                regService.setRegistryValue(SystemRegistryKeys.CONFIG_PATH, 
                    "sitemode", "unset");
            }
            
            // Synchronous listener on the projectToolbarEvent topic with no filter. It is
            // registered last, after the registry has been prepared.
            event2Service.registerSynchronousEventListener(
                    new ProjectToolbarListener(),
                    50,
                    null,
                    new String[] {"projectToolbarEvent"});
        } catch (Exception e) {
            // The cause is kept, so the original registry, scheduler or event error can be seen in
            // the start failure.
            throw new ServiceInitializationException("AccessControlService", e);
        }

        if (logger.isDebugEnabled()){
            logger.debug("Started Access Control Service.");
        }
    } // end start method
    
    // Framework stop entry point; runs the same private stop that the container calls as
    // @PreDestroy.
    public void stop(ServiceMetaData serviceInfo) throws SfApplicationException {
    	this.stop();
    }

    /**
     * This method gets called when the service is stopping.
     */
    @PreDestroy
    private void stop()
    {
        // Empties the static UserDisplayPermissionCache. This is the only cleanup: the listeners
        // and the scheduled job are left registered.
        UserDisplayPermissionCache.clear();
    }// end stop service
    
    // Simply the negation of LicenseControl.licenseNotExpired; the session keys are not used.
    public boolean hasLicenseExpired(UserSessionKey ... sessionKey) {
        return !LicenseControl.getInstance().licenseNotExpired();
    } // end hasLicenseExpired method
    
    @Override
    public boolean isLicenseValid(UserSessionKey ... sessionKey) {
        // A valid license needs both an unexpired license and a read-write status. Example: an
        // unexpired license with status ReadOnlySCM gives false, with ReadWriteSCM gives true, and
        // an expired license gives false whatever the status is.
        ReadWriteStatus readWriteStatus = access.getReadWriteStatus();
        return LicenseControl.getInstance().licenseNotExpired()
                && (readWriteStatus == ReadWriteStatus.ReadWriteAny || 
                        readWriteStatus == ReadWriteStatus.ReadWriteSCM);
    }
    
    @Override
	public ReadWriteStatus getReadWriteStatus(UserSessionKey ... sessionKey) {
        // The license status decides the SCM branch in getSiteMode and setSiteMode, which take it
        // ahead of the registry.
        return LicenseControl.getInstance().getReadWriteStatus();
    } // end getReadWriteStatus method
    
    public int getLicenseDaysRemaining(UserSessionKey ... sessionKey) {
        // Passes false, so the stored day count is read without first flagging LicenseControl to
        // recalculate.
        return getLicenseDaysRemaining(false);
    }

    @Override
	public int getLicenseDaysRemaining(boolean recalculate) {
        // With recalculate set, markNeedToCalculateDaysRemaining is called before
        // getDaysRemaining, so the count is read only after the flag has been set on the shared
        // LicenseControl.
        if (recalculate) {
            LicenseControl.getInstance().markNeedToCalculateDaysRemaining();
        }
        return LicenseControl.getInstance().getDaysRemaining();
    } // end getLicenseDaysRemaining method
    
    public void markLicenseExpired(boolean isEnterpriseLicense, UserSessionKey ... sessionKey) {
        // Forwards to LicenseControl, passing on whether an enterprise license is meant; no state
        // is kept in this bean.
        LicenseControl.getInstance().markLicenseExpired(isEnterpriseLicense);
    } // end markLicenseExpired method
    
    @Override
	public void forceCalculateExpiration(UserSessionKey ... sessionKey) {
        LicenseControl.getInstance().forceCalculateExpiration();
    } // end forceCalculateExpiration method
    
    @Override
	public Date getExpirationDate(UserSessionKey ... sessionKey) {
        // Returned as LicenseControl provides it; this bean keeps no copy.
        return LicenseControl.getInstance().getExpirationDate();
    } // end getExpirationDate method
    
    @Override
	public Map getUserLimit(UserSessionKey ... sessionKey) {
        // Raw map keyed by license type; getUserLimit(String) reads single entries from this same
        // map.
        return LicenseControl.getInstance().getUserLimit();
    } // end getUserLimit method
    
    @Override
	public int getUserLimit(String licenseType) {
        // Reads one entry and unboxes it. The cast allows a missing entry (null) through, and
        // intValue() on that null then throws NullPointerException, so callers should pass a type
        // that exists in the map.
        return ((Integer) LicenseControl.getInstance().getUserLimit().get(licenseType)).intValue();
    } // end getUserLimit method
    
    public void markNeedToCalculateUserLimit(UserSessionKey ... sessionKey) {
        // Only sets a flag on the shared LicenseControl; the recalculation itself happens there.
        LicenseControl.getInstance().markNeedToCalculateUserLimit();
    } // end markNeedToCacluateUserLimit method
    
    public void setReachedUserLimitDebugMode(boolean isReachedUserLimitDebugMode, UserSessionKey ... sessionKey) {
        // Toggles a debug switch on the shared LicenseControl; it affects every caller, not just
        // the current session.
        LicenseControl.getInstance().setReachedUserLimitDebugMode(isReachedUserLimitDebugMode);
    } // end setReachedUserLimitDebugMode method
    
    public boolean hasEnteredLicenseMode(UserSessionKey ... sessionKey) {
        // Forwards to LicenseControl; the session keys are ignored.
        return LicenseControl.getInstance().hasEnteredLicenseMode();
    } // end hasEnteredLicenseMode method
    
    @Override
	public boolean isUserInScmMode(UserSessionKey ... sessionKey) {
        // If we're in SCM Mode.
        try {
            // An SCM site mode, from either the license status or the stored sitemode, puts every
            // user in SCM mode. An unset mode is caught just below, and the answer then depends on
            // the user's own licenses.
            if (LicenseType.SCM.toString().equals(getSiteMode())) {
                return true;
            }
        } catch (SiteModeUnsetException e) {
            // In this case we will determine if the user can
            // be considered an SCM only user
        }
        // If user purchased SCM license only.
        User userData = auth.getCurrentUserPOJO();
        // With no current user the result is false. Otherwise the user counts as SCM-only if their
        // license list contains the SCM license value, even on an ALM site. Example: site mode ALM
        // and a user holding the SCM license gives true.
        if (userData != null) {
            List<String>listOfLicense = userData.getUserLicenseList();
            return listOfLicense.contains(com.galroto.ctf.common.server.types.LicenseType.SCM.getValue());
        }
        // Otherwise return false.
        return false;
    } // isUserInScmMode method
    
    
    // Excluded from the class-level SessionInterceptor, so calls run without it. Inside,
    // getReadWriteStatus is called directly on this instance rather than through the injected
    // self-reference.
    @ExcludeClassInterceptors @Override
	public String getSiteMode(UserSessionKey... sessionKey) throws SiteModeUnsetException {
        // Check License Mode First
        ReadWriteStatus readWriteStatus = getReadWriteStatus();
        // Either SCM license status forces "SCM" whatever the registry holds, and nothing is read
        // from or written to the cache in that case.
        if (readWriteStatus == ReadWriteStatus.ReadOnlySCM 
                || readWriteStatus == ReadWriteStatus.ReadWriteSCM) {
            return "SCM";
        } else {
            boolean needToSetInCache = false;
            // Reads the cache first, then the registry. Only a value read from the registry is
            // written back to LongHoursCache, and only when it is SCM or ALM, so "unset" is never
            // cached and is read again from the registry on each call. Example: with an empty
            // cache and "ALM" in the registry, the method returns "ALM" and caches it; with
            // "unset" it throws and caches nothing.
            try {
                // Retrieve the site mode from the cache
                String siteMode = (String) cacheService.getCachedObject("LongHoursCache", 
                        "sitemode");
                // Retrieve from registry.
                if (siteMode == null) {
                    siteMode = regService.getRegistryValue(SystemRegistryKeys.CONFIG_PATH,
                        "sitemode");
                    // The site mode will need to be loaded into cache
                    needToSetInCache = true;
                }
                if ("SCM".equals(siteMode) 
                        || "ALM".equals(siteMode)) {
                    if (needToSetInCache) { // add to the cache
                        cacheService.putCachedObject("LongHoursCache",
                                "sitemode", siteMode);
                    }
                    return siteMode;
                } else { // site mode never has been set
                    throw new SiteModeUnsetException();
                }
            // This should not occur!
            } catch (InvalidRegistryKeyException e) { // problem looking up the site mode
                // A registry lookup problem is reported to callers as an unset mode, with the
                // registry exception kept as the cause.
                throw new SiteModeUnsetException(e);
            }
        }
    } // getSiteMode method
    
    
    @Override
    public void setSiteMode(String siteMode, UserSessionKey ... sessionKey)
            throws InvalidSiteModeException, RBACPermissionDeniedException {
        // Check License Mode First
        ReadWriteStatus readWriteStatus = getReadWriteStatus();
        // With an SCM license status the method returns at once. Nothing is changed and nothing is
        // thrown, even for a mode string that is not valid.
        if (readWriteStatus == ReadWriteStatus.ReadOnlySCM 
                || readWriteStatus == ReadWriteStatus.ReadWriteSCM) {
            return; // We do nothing in this case.
        } else {
            try { // Retrieve the existing mode the site mode from registry
                // The stored mode is read before the argument is checked. currentMode is
                // dereferenced below, and start seeds "unset" when the value is missing.
                String currentMode = regService.getRegistryValue(SystemRegistryKeys.CONFIG_PATH,
                        "sitemode");
                // If the mode is different, then update it
                // if not allowed throw invalid site mode exception.
                if ("ALM".equals(siteMode) ||
                        "SCM".equals(siteMode)) {
                    
                    // Ensure permission.
                    if (!currentMode.equals("unset") &&
                            (!auth.isLoggedIn() ||  
                            !auth.getCurrentUserPOJO().isSuperUser())) {
                      // Reached when the mode has already left "unset" and the caller is not
                      // logged in or is not a super user. While the value is still "unset" any
                      // caller may set it once; after that, only super users can change it.
                      throw new RBACPermissionDeniedException("User does not have permission " +
                              " to set side mode");
                    }
                    
                    if (!currentMode.equals(siteMode)) {
                        // The registry is written only when the mode actually changes, but the
                        // cache refresh and cache clearing below run even when it stays the same.
                        regService.setRegistryValue(SystemRegistryKeys.CONFIG_PATH,
                                "sitemode", siteMode);
                    }
                    
                    // Refresh cache with site mode.
                    cacheService.putCachedObject("LongHoursCache",
                            "sitemode", siteMode);
                    
                    // Other caches needs to be cleared.
                    
                    // Toolbar Cache needs to be cleared as entries can change
                    // when changing from SCM to ALM and visa versa.
                    cacheService.clearCache("ProjectToolbarCache");
                    // User display permission needs to be cleared when 
                    // switching back and forth ALM and SCM mode.
                    cacheService.clearCache("UserDisplayPermissionCache");
                    // The static UserDisplayPermissionCache holder is cleared on its own, in
                    // addition to the cache service's cache of the same name.
                    UserDisplayPermissionCache.clear();
                }
                else {
                    // Invalid site mode.
                    throw new InvalidSiteModeException(siteMode);
                }
            } catch (InvalidRegistryKeyException e) {
                // This should never happen!
                throw new SfSystemException(e);
            }
        }
    } // setSiteMode method
    
    public void checkPermission(String userName, ProjectPath project, Operation operation, Path objectPath, UserSessionKey ...sessionKey)
        throws RBACPermissionDeniedException, InvalidUsernameException {
        // Resolves the path to an ObjectKey through the core service, then uses the key-based
        // overload for a named user, which does not take a license-type flag.
        ObjectKey objectKey = coreService.getObjectKey(objectPath);
        checkPermission(userName, project, operation, objectKey);
    } // end checkPermission method
    
    public void checkPermission(String userName, ProjectPath project, Operation operation, 
            Path objectPath, boolean checkLicenseType, UserSessionKey... sessionKey) 
            throws RBACPermissionDeniedException, InvalidUsernameException {
        // Same path-to-key step as above, but keeps the checkLicenseType choice for the helper.
        ObjectKey objectKey = coreService.getObjectKey(objectPath);
        this.checkPermission(userName, project, operation, objectKey, checkLicenseType);
    } // end checkPermission method
    
    public void checkPermission(String userName, ProjectPath project, Operation operation, 
            ObjectKey objectKey, boolean checkLicenseType, UserSessionKey ... sessionKey) 
            throws RBACPermissionDeniedException, InvalidUsernameException {
        // Order matters: the helper takes the operation first and the username second.
        accessControlHelper.checkPermission(operation, userName, project, objectKey, 
                checkLicenseType);
    } // end checkPermission method
    
    // Also excluded from the session interceptor. The current-user hasPermission overloads taking
    // a key or a path end here; the ones without a flag pass false for checkLicenseType.
    @ExcludeClassInterceptors
	public boolean hasPermission(ProjectPath project, Operation operation, ObjectKey objectKey, 
            boolean checkLicenseType) {
         return accessControlHelper.hasPermission(operation, project, objectKey, checkLicenseType);
    }
    
    public void checkPermission(ProjectPath project, Operation operation, ObjectKey objectKey, 
            UserSessionKey ... sessionKey) throws RBACPermissionDeniedException {
       // Checks the current user, as resolved by the helper; the helper throws
       // RBACPermissionDeniedException when access is missing.
       accessControlHelper.checkPermission(operation, project, objectKey);
    }
    
    @Override
    public void checkPermission(ProjectPath project, Operation operation, Path objectPath, 
            UserSessionKey ... sessionKey) throws RBACPermissionDeniedException {
        // Path form of the current-user check; it resolves the key and goes through the key
        // overload above.
        ObjectKey objectKey = coreService.getObjectKey(objectPath);
        this.checkPermission(project, operation, objectKey);
    } // end checkPermission method
    
    public void checkPermission(String userName, ProjectPath project, Operation operation, ObjectKey objectKey, 
            UserSessionKey ... sessionKey) throws RBACPermissionDeniedException, InvalidUsernameException {
        // Named-user check without the license-type flag; the helper decides the default.
        accessControlHelper.checkPermission(operation, userName, project, objectKey);
    }

    @Override
    public void checkGeneralPermission(ProjectPath project, Operation operation, UserSessionKey ... sessionKey) 
            throws RBACPermissionDeniedException, InvalidUsernameException {
        // Turns a false from the current-user general check into RBACPermissionDeniedException
        // carrying the operation.
        if (!hasGeneralPermission(project, operation)) {
            throw new RBACPermissionDeniedException(operation);
        }
    }
    
    @Override
    public boolean hasPermission(String userName, Operation operation, ObjectKey objectKey, 
            UserSessionKey ... sessionKey) throws InvalidUsernameException {
       // Named-user object check that has no project path; the helper works it out from the key.
       return accessControlHelper.hasPermission(operation, userName, objectKey);
    }

    public boolean hasPermission(String userName, ProjectPath project, Operation operation, ObjectKey objectKey, 
            UserSessionKey... sessionKey) throws InvalidUsernameException {
       // Named-user object check within a given project path.
       return accessControlHelper.hasPermission(operation, userName, project, objectKey);
    }

    public boolean hasPermission(String userName, ProjectPath project, Operation operation, Path objectPath, 
            UserSessionKey ... sessionKey) throws InvalidUsernameException {
        ObjectKey objectKey = coreService.getObjectKey(objectPath);
        // Resolves the path, then delegates to the named-user key overload above.
        return this.hasPermission(userName, project, operation, objectKey);
    }
    
    @Override
    public boolean hasPermission(ProjectPath project, Operation operation, ObjectKey objectKey, 
        UserSessionKey ... sessionKey) {
        // Defaults checkLicenseType to false by calling the four-argument overload, which is
        // excluded from the session interceptor.
        return hasPermission(project, operation, objectKey, false);
    } // end hasPermission method

    @Override
    public boolean hasPermission(ProjectPath project, Operation operation, Path objectPath, 
            UserSessionKey ... sessionKey) {
        ObjectKey objectKey = coreService.getObjectKey(objectPath);
        // Resolves the path, then goes through the key overload, which in turn passes false for
        // checkLicenseType.
        return this.hasPermission(project, operation, objectKey);
    } // end hasPermission method

    public boolean hasPermission(ProjectPath project, Operation operation, Path objectPath, 
            boolean checkLicenseType, UserSessionKey ... sessionKey) {
        ObjectKey objectKey = coreService.getObjectKey(objectPath);
        // Resolves the path and keeps the caller's checkLicenseType.
        return this.hasPermission(project, operation, objectKey, checkLicenseType);
    } // end hasPermission method
    
    public boolean hasViewPermission(String username, ObjectKey objectKey, UserSessionKey ... sessionKey) 
        throws InvalidUsernameException, NoSuchObjectException {
       // View check by username; the helper can throw NoSuchObjectException for an unknown key.
       return accessControlHelper.hasViewPermission(username, objectKey);
    }
    
    public boolean hasViewPermission(String username, ObjectKey objectKey, 
            boolean checkLicenseType, UserSessionKey ... sessionKey) 
        throws InvalidUsernameException, NoSuchObjectException {
       // Same view check, with an explicit license-type flag.
       return accessControlHelper.hasViewPermission(username, objectKey, checkLicenseType);
    }
    
    @Override
    public boolean hasGeneralPermission(String username, ProjectPath project, Operation operation, 
            UserSessionKey... sessionKey) throws InvalidUsernameException {
        // General (not object-specific) permission for a named user in a project, answered by the
        // static query utility.
        return RbacPermissionQuery.hasGeneralPermission(username, project, operation);
    } 

    @Override
    public boolean hasGeneralPermission(ProjectPath project, Operation operation, UserSessionKey...sessionKey) {
        // Current-user form of the general permission check; checkGeneralPermission is built on
        // it.
        return RbacPermissionQuery.hasGeneralPermission(project, operation);
    }
    
    public boolean hasGeneralPermissionIgnoringLicense(ProjectPath project, Operation operation, UserSessionKey...sessionKey) {
        // Unlike hasGeneralPermission, this calls RbacPermissionQuery.determineGeneralPermission.
        return RbacPermissionQuery.determineGeneralPermission(project, operation);
    }
    
    @Override
    public boolean hasGeneralPermission(String username, ProjectPath project, Operation operation,
            FolderPath folderResource, UserSessionKey... sessionKey) throws InvalidUsernameException {
        // Folder-scoped general permission for a named user; the fifth argument is always false
        // from here.
        return RbacPermissionQuery.hasGeneralPermission(username, project, operation, folderResource, false);
    } 
    
    public boolean hasGeneralPermission(ProjectPath project, Operation operation,
            FolderPath folderResource, UserSessionKey ... sessionKey) {
        // Current-user folder-scoped general permission, using the three-argument query form.
        return RbacPermissionQuery.hasGeneralPermission(project, operation, folderResource);
    }

    public boolean hasPermissionInSiteWideCluster(String username,
        Operation operation, UserSessionKey ... sessionKey) 
        throws InvalidUsernameException {
        // Checks the named user against the site-wide operation cluster.
        return RbacPermissionQuery.hasPermissionInSiteWideCluster(username, operation);
    }
    
    public Set<String> hasPermissionsInSiteWideClusterIgnoringLicense(Operation[] operations,
            UserSessionKey ... sessionKey) {
        try {
            User user = auth.getCurrentUserPOJO();
            // Uses the current user. The resulting set comes from the query utility, and an
            // InvalidUsernameException is rethrown as the unchecked SfSystemException.
            return RbacPermissionQuery.hasPermissionsInSiteWideClusterIgnoringLicense(user, operations);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
    }
    
    // TODO: What is the difference with "makeProjectAdmin"?
    public void grantAccess(String userName, ProjectPath project, 
    		Operation operation, Resource resource) 
    		throws InvalidUsernameException, ObjectAlreadyExistsException, 
    		InvalidResourceException {
    	// Grants one operation on one resource to the user through the RBAC service, whereas
    	// makeProjectAdmin adds the user to a whole admin role.
    	rBACService.grantAccess(operation, resource, userName, project);
    }
    
    public void checkPermissionOnPath(String userName, FolderPath folderPath, Operation operation)
        throws RBACPermissionDeniedException, InvalidUsernameException {
        // Named-user folder-path check; the helper throws when access is denied.
        accessControlHelper.checkPermissionOnPath(userName, folderPath, operation);
    }

    @Override
    public void checkPermissionOnPath(FolderPath folderPath, Operation operation)
        throws RBACPermissionDeniedException {
        // Current-user form of the folder-path check.
        accessControlHelper.checkPermissionOnPath(folderPath, operation);
    }

    @Override
    public void makeProjectAdmin(String username, ProjectPath projectPath, UserSessionKey... sessionKey)
    		throws InvalidUsernameException, ObjectAlreadyExistsException {
    	try {
    		// A null application name picks the founder administrator role, found or created, and
    		// the user is then added to it in the project. Checked RBAC errors from the lookup,
    		// creation or add are wrapped as SfSystemException, while ObjectAlreadyExistsException
    		// is passed on to the caller.
    		RoleKey adminRole = findOrCreateAdminRole(projectPath, null);
    		
    		// Now add this user to the found/created role
    		rBACService.addUser(username, adminRole, projectPath);
    	} catch (InvalidResourceException ire) {
    		throw new SfSystemException(ire);
    	} catch (RoleNotFoundException rnfe) {
    		throw new SfSystemException(rnfe);
    	} catch (NoSuchOperationClusterException nosucc) {
    		throw new SfSystemException(nosucc);
    	}
    }

    public void makeIntegratedAppAdmin(String username, ProjectPath projectPath,
    		String plugId, String linkId)
    		throws ObjectAlreadyExistsException, InvalidUsernameException, NoSuchObjectException {
    	try {
    		RoleKey adminRole = null;
    		// Loads the project by key to learn who created it; an unknown path or key gives
    		// NoSuchObjectException.
    		ProjectDO projDO = coreService.getProjectData(coreService.getProjectKey(projectPath));
    		
    		// First, determine if this user is the project creator.
    		// If so, assign him to the overall project role. Else, assign him to a partially
    		// constrained role.
    		if ((projDO.getCreatedBy() != null) && projDO.getCreatedBy().equals(username)) {
    			// The project's creator joins the full project admin role, just as in
    			// makeProjectAdmin. A null createdBy value sends the user to the
    			// application-specific branch instead.
    			adminRole = findOrCreateAdminRole(projectPath, null);
    		} else {
    			IntegratedApplication plugCompLocal =
    				pluggableService.getIntegratedApplication(plugId);
        		// With a name given, findOrCreateAdminRole skips the lookup and goes straight to
        		// createRole, so each call on this branch creates a role titled with the
        		// application name.
        		adminRole = findOrCreateAdminRole(projectPath, plugCompLocal.getName());
    		}
    		
    		// Now, we have to associate the integrated application permissions with this
    		// role.
    		Collection<IAPermission> permissions =
        		pluggableService.findByPluggableComponentId(plugId);
    		// Each permission of the plugin becomes a cluster named "pluggable_" plus its id,
    		// scoped to a folder resource for linkId. For example, permission id 7 gives cluster
    		// pluggable_7. This runs for the creator's founder role too.
    		for (IAPermission permission : permissions) {
    			rBACService.addCluster(adminRole, "pluggable_"+permission.getId(),
    					new Resource("folder", linkId));
    		}
    		
    		// Now add this user to the found/created role
    		rBACService.addUser(username, adminRole, projectPath);
    	} catch (InvalidResourceException ire) {
    		throw new SfSystemException(ire);
    	} catch (RoleNotFoundException rnfe) {
    		throw new SfSystemException(rnfe);
    	} catch (NoSuchOperationClusterException nosucc) {
    		throw new SfSystemException(nosucc);
    	}
    }

    @Override
    public void makeProjectGroupAdmin(String username, ProjectPath projectGroupPath,
            UserSessionKey ... sessionKey)
            throws InvalidUsernameException, ObjectAlreadyExistsException, NoSuchObjectException {
        // Rejects any path that is not a project group, using NoSuchObjectException with the path
        // string.
        if (!projectGroupPath.isProjectGroup()) {
           throw new NoSuchObjectException("There is no project group with path " +
                    projectGroupPath.getPathString());
        }
        // Super users are skipped. Other users are added to the global project-group admin role,
        // scoped to this group path, under the username read from the loaded user.
        User user = userService.getUserPOJOUsingCache(username);
        if (!user.isSuperUser()) {
            // Need to ensure username exists.
            String founderUsername = user.getUsername();
            RoleDO pgAdminRole = getProjectGroupFounderAdminRole();
            try {
                rBACService.addUser(founderUsername, pgAdminRole.key(), projectGroupPath);
            } catch (RoleNotFoundException rnfe) {
                // This will never happen
            }
        }
    } // end makeProjectGroupAdmin method
    
    
    @Override
    public void removeProjectGroupAdmin(String username, ProjectPath projectGroupPath,
            UserSessionKey ... sessionKey) throws InvalidUsernameException, NoSuchObjectException {
        // The same project-group guard as makeProjectGroupAdmin, so adding and removing accept the
        // same paths.
        if (!projectGroupPath.isProjectGroup()) {
           throw new  NoSuchObjectException("There is no project group with path " +
                    projectGroupPath.getPathString());
        }
        // Mirrors makeProjectGroupAdmin: super users are skipped, and others are removed from the
        // global project-group admin role for this path.
        User user = userService.getUserPOJOUsingCache(username);
        if (!user.isSuperUser()) {
            // Need to ensure username exists.
            String founderUsername = user.getUsername();
            RoleDO pgAdminRole = getProjectGroupFounderAdminRole();
            try {
                rBACService.removeUser(founderUsername, pgAdminRole.key(), projectGroupPath);
            } catch (RoleNotFoundException rnfe) {
                // This will never happen
            }
        }
    } // end removeProjectGroupAdmin method
    
    public RoleUserList getProjectGroupAdmins(ProjectDO projectGroup, 
            UserSessionKey ... sessionKey) {
        RoleDO projectGroupAdminRole = getProjectGroupFounderAdminRole();
        try {
            // Lists the members of the global project-group admin role within this group's path,
            // with both filter arguments null; a query syntax error is wrapped as
            // SfSystemException.
            return rBACService.getUsers(projectGroupAdminRole.key(), projectGroup.getPath(), null, 
                    null);
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }
    }
    
    @Override
    public boolean isUserProjectGroupAdmin(String username, ProjectKey projectGroupId, 
            UserSessionKey ... sessionKey) {
        ProjectDO projectGroupDO = null;
        try {
            // An unknown group key is wrapped as SfSystemException rather than declared to the
            // caller.
            projectGroupDO = coreService.getProjectData(projectGroupId);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        RoleUserList<RoleUserRow> roleUsersList = getProjectGroupAdmins(projectGroupDO);
        // Linear scan comparing usernames with case-sensitive equals; it returns on the first
        // match, and false if no row matches.
        for (RoleUserRow roleUser : roleUsersList) {
            if (roleUser.getUsername().equals(username)) {
                return true;
            }
        }
        return false;
    } // isUserProjectGroupAdmin method
    
    @Override
    public UserList listUsersWithPermissionInSiteWideRole(Operation operation) {
        // Users who hold the operation through a site-wide role, answered by the static query
        // utility.
        return RbacPermissionQuery.listUsersWithPermissionInSiteWideRole(operation);
    } // end listUsersWithPermissionInSiteWideRole method

    @Override
    public UserList listUsersWithPermissionOnObject(ObjectKey key,
        Operation operation,
        boolean includeMemberSuperusers,
        boolean includeAllSuperusers,
        boolean includeInheritedUsers,
        boolean includeAssignedGroupmembers,
        boolean includeAllGroupmembers,
        boolean includeDefaultUserClassMember,
        UserSessionKey ... sessionKey) throws NoSuchObjectException {
        try {
            // Fills in a null filter and goes through the nine-argument overload, which in turn
            // passes null project key and folder path and -1 for both paging bounds.
            return listUsersWithPermissionOnObject(key, operation, null, includeMemberSuperusers, 
                    includeAllSuperusers, includeInheritedUsers, 
                    includeAssignedGroupmembers, includeAllGroupmembers, 
                    includeDefaultUserClassMember);
        } catch (SearchQuerySyntaxException e) {
            // this should never happen
            throw new SfSystemException(e);
        }
    } // end listUsersWithPermissionOnObject method
    
    @Override
    public UserList listUsersWithPermissionOnObject(String key,
        Operation operation,
        boolean includeMemberSuperusers,
        boolean includeAllSuperusers,
        boolean includeInheritedUsers,
        boolean includeAssignedGroupmembers,
        boolean includeAllGroupmembers,
        boolean includeDefaultUserClassMember,
        UserSessionKey... sessionKey) throws NoSuchObjectException {
        try {
            // The string key is first turned into an ObjectKey by the application registry
            // service, then handled like the ObjectKey form.
            return listUsersWithPermissionOnObject(applicationRegistryService.getObjectKey(key), 
                operation, null, includeMemberSuperusers, includeAllSuperusers, includeInheritedUsers,
                includeAssignedGroupmembers, includeAllGroupmembers, includeDefaultUserClassMember);
        } catch (SearchQuerySyntaxException e) {
            // this should never happen
            throw new SfSystemException(e);
        }
    } // end listUsersWithPermissionOnObject method
    
    public UserList listUsersWithPermissionOnObject(ObjectKey key, 
    	Operation operation, 
    	Filter filter, 
    	boolean includeMemberSuperusers, 
    	boolean includeAllSuperusers, 
    	boolean includeInheritedUsers, 
    	boolean includeAssignedGroupmembers, 
    	boolean includeAllGroupmembers, 
		boolean includeDefaultUserClassMember) 
		throws NoSuchObjectException, SearchQuerySyntaxException {
    	// Adds a null project key and folder path and -1 for startWith and endAt, then uses the
    	// full overload.
    	return listUsersWithPermissionOnObject(key, null, null, operation, filter,
    			includeMemberSuperusers, includeAllSuperusers, includeInheritedUsers,
    			includeAssignedGroupmembers, includeAllGroupmembers, 
    			includeDefaultUserClassMember, -1, -1);
    }

    @Override
    public UserList listUsersWithPermissionOnObject(ObjectKey key, ProjectKey projectKey, FolderPath objectFolderPath,
        Operation operation,
        boolean includeMemberSuperusers,
        boolean includeAllSuperusers,
        boolean includeInheritedUsers,
        boolean includeAssignedGroupmembers,
        boolean includeAllGroupmembers,
        boolean includeDefaultUserClassMember) throws NoSuchObjectException {
        try {
            // Keeps the given project key and folder path, with no filter and -1 paging bounds.
            return listUsersWithPermissionOnObject(key, projectKey, objectFolderPath, operation, 
                null,
                includeMemberSuperusers,
                includeAllSuperusers,
                includeInheritedUsers,
                includeAssignedGroupmembers,
                includeAllGroupmembers,
                includeDefaultUserClassMember, -1, -1);
        } catch (SearchQuerySyntaxException e) {
            // this should never happen
            throw new SfSystemException(e);
        }
    } // end listUsersWithPermissionOnObject method
    
    @Override
    public UserList listUsersWithPermissionOnObject(ObjectKey key, Operation operation,
        Filter filter, boolean includeMemberSuperusers, boolean includeAllSuperusers,
        boolean includeInheritedUsers, boolean includeAssignedGroupmembers,
        boolean includeAllGroupmembers, boolean includeDefaultUserClassMember, int startWith, int endAt)
        throws NoSuchObjectException, SearchQuerySyntaxException {
        // Paged form without project key or folder path.
        return listUsersWithPermissionOnObject(key, null, null, operation, 
            filter, 
            includeMemberSuperusers, 
            includeAllSuperusers, 
            includeInheritedUsers, 
            includeAssignedGroupmembers, 
            includeAllGroupmembers, 
            includeDefaultUserClassMember, startWith, endAt);
    } // end listUsersWithPermissionOnObject method

    public UserList listUsersWithPermissionOnObject(ObjectKey key, ProjectKey projectKey, FolderPath objectFolderPath, 
        Operation operation, 
        Filter filter, 
        boolean includeMemberSuperusers,
        boolean includeAllSuperusers,
        boolean includeInheritedUsers,
        boolean includeAssignedGroupmembers,
        boolean includeAllGroupmembers,
        boolean includeDefaultUserClassMember, 
        int startWith, 
        int endAt,
        UserSessionKey ... sessionKey)
        throws NoSuchObjectException, SearchQuerySyntaxException {

        // Gets the folder resource names that can grant this operation; the non-empty test below
        // picks the route.
        ArrayList resourceNames = RbacPermissionQuery.getFolderResourceNames(operation, true);
        
        // The item/folder resource chain is used whenever default-user-class members or member
        // super users are wanted, or when no folder resource applies; only otherwise is the folder
        // route tried. Example: both include flags false and a non-empty resourceNames list leads
        // to the folder route.
        if (includeDefaultUserClassMember || includeMemberSuperusers || resourceNames.isEmpty()) {
            // process via item/folder resource chain
            return RbacPermissionQuery.listUsersWithPermissionOnObject(key,
                                                                       projectKey,
                                                                       objectFolderPath,
                                                                       operation,
                                                                       filter,
                                                                       includeMemberSuperusers,
                                                                       includeAllSuperusers,
                                                                       includeInheritedUsers,
                                                                       includeAssignedGroupmembers,
                                                                       includeAllGroupmembers,
                                                                       includeDefaultUserClassMember,
                                                                       startWith, endAt);
        } else {
            // attempt to process via folder permissions
            FolderPath folderPath = null;
            try {
                // try ItemKey if it is an ItemKey
                if (key instanceof ItemKey) {
                    // Items use the folder part of their path. Keys that are neither items nor
                    // folders leave folderPath null, as does a NoSuchObjectException, and both
                    // cases fall back to the resource chain.
                    folderPath = coreService.getItemPath((ItemKey) key).getFolderPath();
                
                // else see if its a FolderKey
                } else if (key instanceof FolderKey) {
                    folderPath = coreService.getFolderPath((FolderKey) key);
                }
            } catch (NoSuchObjectException e) {
                // if we cannot retrieve the folder, then fallback to the 
                // original implementation.
            }
            
            if (folderPath != null) {
                // The folder route drops projectKey, objectFolderPath, includeMemberSuperusers and
                // includeDefaultUserClassMember; the last two are known to be false on this
                // branch.
                return RbacPermissionQuery.listUsersWithGeneralPermissionNoDefaultAccess(
                    operation, folderPath, resourceNames, filter, 
                    includeAllSuperusers,      // includeAllSuperUsers
                    includeInheritedUsers,   // includeSubFoldersUsers
                    includeAssignedGroupmembers, // includeAssignedGroupsmember
                    includeAllGroupmembers, // includeAllGroupMembers
                    startWith, endAt);
            } else {
                // Unable to process via Folder permissions, so fall back to
                // processing via the item/folder resource chain.
                return RbacPermissionQuery.listUsersWithPermissionOnObject(key,
                                                                           projectKey,
                                                                           objectFolderPath,
                                                                           operation,
                                                                           filter,
                                                                           includeMemberSuperusers,
                                                                           includeAllSuperusers,
                                                                           includeInheritedUsers,
                                                                           includeAssignedGroupmembers,
                                                                           includeAllGroupmembers,
                                                                           includeDefaultUserClassMember,
                                                                           startWith, endAt);
            }
        }
    } // end listUsersWithPermissionOnObject method

	@Override
	public GroupList listGroupsWithGeneralPermission(Operation operation, ProjectPath projectPath,
		boolean includeInherited) {
			   // Groups holding the operation in a project, optionally counting inherited grants.
			   return RbacPermissionQuery.listGroupsWithGeneralPermission(operation, projectPath, includeInherited);
	}
	
	@Override
	public GroupList listGroupsWithGeneralPermission(Operation operation) {
    	   // Groups holding the operation with no project scope.
    	   return RbacPermissionQuery.listGroupsWithGeneralPermission(operation);
	}
    
    public UserList listUsersWithGeneralPermissionNoDefaultAccess(Operation operation, UserSessionKey ... sessionKey) throws SearchQuerySyntaxException {
       // Site-wide form without a folder, filter or paging.
       return RbacPermissionQuery.listUsersWithGeneralPermissionNoDefaultAccess(operation);
    }
	
    @Override
    public UserList listUsersWithGeneralPermissionNoDefaultAccess(Operation operation, FolderPath folderPath,
    		Filter filter, boolean includeAssignedGroupUsersOnly, boolean activeUsersOnly, 
    		UserSessionKey ... sessionKey) throws SearchQuerySyntaxException, NoSuchObjectException {
        // Fills in -1 for both paging bounds.
        return listUsersWithGeneralPermissionNoDefaultAccess(operation, 
                folderPath, filter, includeAssignedGroupUsersOnly, activeUsersOnly, -1, -1);
    }

    @Override
    public UserList listUsersWithGeneralPermissionNoDefaultAccess(Operation operation, FolderPath folderPath,
    		Filter filter, boolean includeAssignedGroupUsersOnly, boolean activeUsersOnly, 
    		int startWith, int endAt) throws SearchQuerySyntaxException, NoSuchObjectException {

    	if (activeUsersOnly) {
    		// Joins the caller's filter with an equals test on ACTIVE status in one AND combiner,
    		// so a user must pass both.
    		FilterAndCombiner newFilter = new FilterAndCombiner();
    		newFilter.add(filter);
    		newFilter.add(StringFilter.newEqualsFilter(UserListFilter.STATUS, UserStatus.ACTIVE.getValue()));
    		filter = newFilter;
    	}
    	// Unlike the object listing above, false is passed as the second argument here. An empty
    	// result switches the query to a project-wide one.
    	ArrayList resourceNames = RbacPermissionQuery.getFolderResourceNames(operation, false);
    	
    	if (resourceNames.isEmpty()) {
    		// No folder resources apply, so the query covers the folder's whole project;
    		// includeAssignedGroupUsersOnly has no effect on this branch.
    		return RbacPermissionQuery.listUsersWithGeneralPermissionNoDefaultAccess(operation, folderPath.getProjectPath(), 
    				filter, startWith, endAt);
    	} else {
    		// Fixed flags: no super users, sub-folder users included, and exactly one of the two
    		// group-member flags set, assigned-group members when includeAssignedGroupUsersOnly is
    		// true and all group members otherwise.
    		return RbacPermissionQuery.listUsersWithGeneralPermissionNoDefaultAccess(operation, folderPath,
    				resourceNames, filter, false, true, includeAssignedGroupUsersOnly, !includeAssignedGroupUsersOnly, startWith, endAt); 
    	}
    }

	public UserList listUsersWithGeneralPermissionNoDefaultAccess(
			Operation operation, FolderPath folderPath,
			UserSessionKey ... sessionKey) {
		try {
			// Uses a null filter, with assigned-group-only and active-only both false; the checked
			// query errors are wrapped as SfSystemException.
			return listUsersWithGeneralPermissionNoDefaultAccess(operation, folderPath, null, false, false);
		} catch (SearchQuerySyntaxException e) {
			throw new SfSystemException(e);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
	} // end listUsersWithGeneralPermissionNoDefaultAccess method
	
    public GroupList listGroupsWithGeneralPermission(Operation operation, FolderPath folderPath,
            Filter filter, boolean includeInherited, UserSessionKey ... sessionKey) 
            throws SearchQuerySyntaxException {
        // Folder-scoped group listing with an optional filter.
        return RbacPermissionQuery.listGroupsWithGeneralPermission(operation, folderPath, filter, 
            includeInherited);
    } // end listGroupsWithGeneralPermission method
    
	@Override
	public GroupList listGroupsWithGeneralPermission(Operation operation, FolderPath folderPath, boolean includeInherited, 
			UserSessionKey ... sessionKey) {
        // Same listing without a filter.
        return RbacPermissionQuery.listGroupsWithGeneralPermission(operation, folderPath,
                                                                   includeInherited);
	} // end listGroupsWithGeneralPermission method
	
	public UserList listUsersWithGeneralPermissionNoDefaultAccess(
			Operation operation, FolderPath folderPath, String resourceName, 
			String resourceValue) {
		// When StringUtil.isEmpty accepts resourceName, the query covers the folder's whole
		// project with no filter. Otherwise the given resource name and value narrow it within the
		// folder.
		if (StringUtil.isEmpty(resourceName)) {
	       try {
			   return RbacPermissionQuery.listUsersWithGeneralPermissionNoDefaultAccess(operation, folderPath.getProjectPath(), null);
		   } catch (SearchQuerySyntaxException se) {
				// this should never happen
				throw new SfSystemException(se);
			}
         } else {
		   return RbacPermissionQuery.listUsersWithGeneralPermissionNoDefaultAccess(operation, folderPath, 
				                     resourceName, resourceValue);
		  }
	} // end listUsersWithGeneralPermissionNoDefaultAccess method
	
	public String[] getPluggablePermissionsForProject(FolderPath folderPath) {
		// Answered by the static query utility for the folder path.
		return RbacPermissionQuery.getPluggablePermissionsForProject(folderPath);
	} // end getPluggablePermissionsForProject method

    @Override
    public void addPermissionCheckToQuery(Query query, AbstractFields baseFields, 
                                          FieldElement projectPathField, ProjectPath projectPath, 
                                          String username, Operation operation) 
        throws RBACPermissionDeniedException, InvalidUsernameException {
        
        // Hands the query to RbacPermissionQueryIF so it can add the permission conditions for
        // this user, project and operation; nothing is returned.
        RbacPermissionQueryIF.addPermissionCheckToQuery(query, baseFields, projectPathField, 
        		projectPath, username, operation);
    }
    
    @Override
    public void addPermissionCheckToQuery(Query query, AbstractFields baseFields, 
            FieldElement projectPathField, String username, Operation operation) 
        throws RBACPermissionDeniedException, InvalidUsernameException {
        // Same, without a project path.
        RbacPermissionQueryIF.addPermissionCheckToQuery(query, baseFields, projectPathField, username, operation);
    }
    
    public void addPermissionCheckToQuery(Query query, AbstractFields baseFields, 
            FieldElement projectPathField, String username, Operation operation, boolean includeGroupPrivileges)
        throws RBACPermissionDeniedException, InvalidUsernameException {
        // Lets the caller choose whether group privileges count.
        RbacPermissionQueryIF.addPermissionCheckToQuery(query, baseFields, projectPathField, username, 
                operation, includeGroupPrivileges);
    }
    
    public void addPermissionCheckToQuery(Query query, AbstractFields baseFields, FieldElement projectPathField, 
            ProjectPath projectPath, String username, Operation operation, boolean includeGroupPrivileges)
            throws RBACPermissionDeniedException, InvalidUsernameException {
        // Project-scoped form with the group-privileges choice.
        RbacPermissionQueryIF.addPermissionCheckToQuery(query, baseFields, projectPathField, projectPath, username, 
            operation, includeGroupPrivileges);
    }

    @Override
    public void addPermissionCheckToQuery(Query query, AbstractFields baseFields,
            FieldElement projectPathField, ProjectPath[] projectPaths, Operation operation)
        throws RBACPermissionDeniedException {
        try {
            // These current-user forms read the username from the authenticated user and wrap an
            // InvalidUsernameException as SfSystemException.
            User user = auth.getCurrentUserPOJO();
            String username = user.getUsername();
            RbacPermissionQueryIF.addPermissionCheckToQuery(query, baseFields, projectPathField, projectPaths,
                username, operation);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
    } // end addPermissionCheckToQuery method

    @Override
    public void addPermissionCheckToQuery(Query query, AbstractFields baseFields,
            FieldElement projectPathField, ProjectPath projectPath, Operation operation)
        throws RBACPermissionDeniedException {
        try {
            User user = auth.getCurrentUserPOJO();
            String username = user.getUsername();
            // Single-project form of the current-user query filter.
            RbacPermissionQueryIF.addPermissionCheckToQuery(query, baseFields, projectPathField, projectPath,
                username, operation);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
    } // end addPermissionCheckToQuery method
    
    @Override
    public void addPermissionCheckToQuery(Query query, AbstractFields baseFields,
            FieldElement projectPathField, Operation operation) 
        throws RBACPermissionDeniedException {
        try {
            User user = auth.getCurrentUserPOJO();
            String username = user.getUsername();
            // Unscoped current-user form; no project path is passed.
            RbacPermissionQueryIF.addPermissionCheckToQuery(query, baseFields, projectPathField, username, 
                operation);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
    }
    
    @Override
    public void addPermissionCheckToQuery(Query query, AbstractFields baseFields, FieldElement projectPathField, 
            ProjectPath[] projectPaths, String username, Operation operation, boolean includeGroupPrivileges)
            throws RBACPermissionDeniedException {
        try {
            // A named-user form that still wraps InvalidUsernameException, so callers only see
            // RBACPermissionDeniedException as a checked error.
            RbacPermissionQueryIF.addPermissionCheckToQuery(query, baseFields, projectPathField, projectPaths,
                username, operation, includeGroupPrivileges);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
    } // end addPermissionCheckToQuery method

	public Set<String> getPermittedFolderPaths(ProjectPath projectPath, Operation operation, UserSessionKey ...
			sessionKey)  throws RBACPermissionDeniedException {
        User user = auth.getCurrentUserPOJO();
        String username = user.getUsername();
        // The license check comes first, so even a super user without the needed license is
        // denied.
        if (!accessControlHelper.hasPermittedLicense(operation, user, projectPath)) {
            throw new RBACPermissionDeniedException(operation);
        } else {
        	// Super users get a one-element set holding the wildcard resource name instead of a
        	// list of folders.
        	if (user.isSuperUser()) {
        		Set<String> folderPathSet = new HashSet<String>();
        		folderPathSet.add(Resource.WILDCARD.getResourceName());
        		return folderPathSet;
        	}
        	// Collects the user's resources for this single project, with the two flags passed as
        	// false and true.
        	DataList resourceList = RbacPermissionQueryIF.getUserResourceList(username,
                new ProjectPath[] {projectPath}, operation, false, true);
        	// An empty resource list counts as no permission and throws. Otherwise the list is
        	// grouped by project and filtered down to this project's path string for the
        	// operation.
        	if (resourceList.size() > 0) {
        		HashMap projectResourceMap = RbacPermissionQueryIF.getProjectResourceListMap(resourceList);
        		return RbacPermissionQueryIF.filterProjectResources(projectResourceMap, projectPath.getPathString(), operation);
        	} else {
        		throw new RBACPermissionDeniedException(operation);
        	}
        }
	}

    // TODO: Are the exceptions really needed for these methods?
    @Override
    public void makeProjectPrivate(ProjectKey projectKey, UserSessionKey... sessionKey) throws
        NoSuchObjectException, CannotEditProjectAccessException {
        // Edit rule: super users may always do this; others need the project-access-editable
        // setting, except that project groups skip that check. makeProjectPublic and
        // makeProjectGatedCommunity instead reject project groups outright.
        boolean isSuperUser = auth.getCurrentUserPOJO().isSuperUser();
        ProjectDO projectData = coreService.getProjectData(projectKey);
        ProjectPath path = projectData.getPath();
        boolean isProjectGroup = path.isProjectGroup();
        if (!isSuperUser && !isProjectAccessEditable() && !isProjectGroup) {
            throw new CannotEditProjectAccessException();
        }
        // Limits VIEW on every resource to the member user class first; the wider user-class roles
        // are cleared next.
        rBACService.giveOperationToDefaultUserClass(
            projectKey,
            ProjectType.CATEGORY_VIEW.VIEW,
            Resource.WILDCARD,
            RBACConstants.DEFAULT_USER_CLASS_MEMBER);
        // remove ALL, AUTHENTICATED and UNRESTRICTED permissions from the project's user class roles
        try {
            // ALL
            RoleDO allData =
                rBACService.getUserClassRole(path, RBACConstants.DEFAULT_USER_CLASS_ALL);
            // The ALL, AUTHENTICATED and UNRESTRICTED roles each have every permission cleared, so
            // none of their earlier grants survive the change to private.
            rBACService.clearPermissionsFromRole(allData.key());
            // AUTHENTICATED
            RoleDO authenticatedData =
                rBACService.getUserClassRole(path, RBACConstants.DEFAULT_USER_CLASS_AUTHENTICATED);
            rBACService.clearPermissionsFromRole(authenticatedData.key());
            // UNRESTRICTED
            RoleDO unrestrictedData =
                rBACService.getUserClassRole(path, RBACConstants.DEFAULT_USER_CLASS_UNRESTRICTED);
            rBACService.clearPermissionsFromRole(unrestrictedData.key());
        } catch (RoleNotFoundException e) {
            // this should never happen
            throw new SfSystemException(e);
        }

        // put project in private cache
        setProjectInPrivateCache(path, true);

        // The stored access level matches the class given VIEW above. The private cache is marked
        // before this save, so a failed save leaves the cache saying private while the stored
        // level has not changed.
        projectData.setAccessLevel(RBACConstants.DEFAULT_USER_CLASS_MEMBER);
        try {
            coreService.setProjectData(projectData);
        } catch (VersionMismatchException e) {
            // this should never happen
            throw new SfSystemException(e);
        }
    } // end makeProjectPrivate method

    public void makeProjectPublic(ProjectKey projectKey, UserSessionKey ... sessionKey)
        throws NoSuchObjectException, CannotEditProjectAccessException {
        ProjectDO projectData = coreService.getProjectData(projectKey);
        ProjectPath path = projectData.getPath();
        boolean isProjectGroup = path.isProjectGroup();
        // Project groups are rejected before the permission check, with a message naming the
        // cause.
        if (isProjectGroup) {
            throw new CannotEditProjectAccessException("Project Group's Access cannot be changed");
        }
        boolean isSuperUser = auth.getCurrentUserPOJO().isSuperUser();
        if (!isSuperUser && !isProjectAccessEditable()) {
            throw new CannotEditProjectAccessException();
        }
        // Public only grants VIEW to the ALL class; unlike private and gated, it clears no
        // user-class roles.
        rBACService.giveOperationToDefaultUserClass(
            projectKey,
            ProjectType.CATEGORY_VIEW.VIEW,
            Resource.WILDCARD,
            RBACConstants.DEFAULT_USER_CLASS_ALL);
        projectData.setAccessLevel(RBACConstants.DEFAULT_USER_CLASS_ALL);

        try {
            // The private-cache update comes after this save, so if the save throws, the cache
            // still marks the project as private.
            coreService.setProjectData(projectData);
        } catch (VersionMismatchException e) {
            // this should never happen
            throw new SfSystemException(e);
        }
        // remove project from private cache
        setProjectInPrivateCache(path, false);
    }// end makeProjectPublic method
    
    public void makeProjectGatedCommunity(ProjectKey projectKey, UserSessionKey ... sessionKey)
        throws NoSuchObjectException, CannotEditProjectAccessException {
        ProjectDO projectData = coreService.getProjectData(projectKey);
        ProjectPath path = projectData.getPath();
        boolean isProjectGroup = path.isProjectGroup();
        if (isProjectGroup) {
            throw new CannotEditProjectAccessException("Project Group's Access cannot be changed");
        }
        boolean isSuperUser = auth.getCurrentUserPOJO().isSuperUser();
        if (!isSuperUser && !isProjectAccessEditable()) {
            throw new CannotEditProjectAccessException();
        }
        // Gated grants VIEW to the UNRESTRICTED class and then clears the ALL and AUTHENTICATED
        // roles, leaving the UNRESTRICTED role's permissions in place.
        rBACService.giveOperationToDefaultUserClass(
            projectKey,
            ProjectType.CATEGORY_VIEW.VIEW,
            Resource.WILDCARD,
            RBACConstants.DEFAULT_USER_CLASS_UNRESTRICTED);
        // take the project out of private cache
        setProjectInPrivateCache(path, false);

        // remove ALL and AUTHENTICATED permissions from the project's user class roles
        try {
            // ALL
            RoleDO allData =
                rBACService.getUserClassRole(path, RBACConstants.DEFAULT_USER_CLASS_ALL);
            rBACService.clearPermissionsFromRole(allData.key());
            // AUTHENTICATED
            RoleDO authenticatedData =
                rBACService.getUserClassRole(path, RBACConstants.DEFAULT_USER_CLASS_AUTHENTICATED);
            rBACService.clearPermissionsFromRole(authenticatedData.key());
        } catch (RoleNotFoundException e) {
            // this should never happen
            throw new SfSystemException(e);
        }
        
        // The access level is saved last, after the cache update and the role clearing; a version
        // conflict is wrapped as SfSystemException.
        projectData.setAccessLevel(RBACConstants.DEFAULT_USER_CLASS_UNRESTRICTED);
        try {
            coreService.setProjectData(projectData);
        } catch (VersionMismatchException e) {
            // this should never happen
            throw new SfSystemException(e);
        }
    } // end makeProjectGatedCommunity method

	@Override
	public void initializeProjectAccessLevel(ProjectKey projectKey)
			throws NoSuchObjectException {
		String defaultProjectAccess =
				 configurationHelperBean.getConfiguration().getDefaultProjectAccess();
			 // A blank value or "private" gives member-only VIEW, "gated" gives the UNRESTRICTED
			 // class and "public" the ALL class. Any other value grants nothing. The project's
			 // stored access level and the private cache are not touched here.
			 if (StringUtil.isEmptyContents(defaultProjectAccess) 
			     || "private".equals(defaultProjectAccess)) {
				 // Private is default
			     rBACService.giveOperationToDefaultUserClass(projectKey, ProjectType.CATEGORY_VIEW.VIEW,
			          Resource.WILDCARD, RBACConstants.DEFAULT_USER_CLASS_MEMBER);
			 } else if ("gated".equals(defaultProjectAccess)) {
				 // Gated Community
	             rBACService.giveOperationToDefaultUserClass(projectKey, ProjectType.CATEGORY_VIEW.VIEW, 
	                Resource.WILDCARD, RBACConstants.DEFAULT_USER_CLASS_UNRESTRICTED);
			 } else if ("public".equals(defaultProjectAccess)) {
				 // Public
	             rBACService.giveOperationToDefaultUserClass(projectKey, ProjectType.CATEGORY_VIEW.VIEW, 
			         Resource.WILDCARD, RBACConstants.DEFAULT_USER_CLASS_ALL);
			 }
		
	} // end initializeProjectAccessLevel method
	
    @Override
    public Integer getProjectAccessLevel(ProjectKey projectId, UserSessionKey ... sessionKey) {
          // Reads the default-class level for VIEW on the wildcard resource, the same grant that
          // the make-project methods set.
          return rBACService.getDefaultAccessLevel(projectId, ProjectType.CATEGORY_VIEW.VIEW, 
               Resource.WILDCARD);
    }

    public UserList listUsersWithAccess(ProjectKey projectId, ObjectKey objectId, FolderPath folderPath,
            Operation operation) throws NoSuchObjectException {
        // Passes 0 for the flag and a null filter to the RBAC service.
        return rBACService.listUsersWithAccess(projectId, objectId, folderPath, operation, 
                0, null);
    }
    
    public UserList listUsersWithAccess(ProjectKey projectId, ObjectKey objectId, 
            FolderPath folderPath, 
            Operation operation, int flag, Filter filter) throws NoSuchObjectException {
        // Defaults activeUsersOnly to false.
        return listUsersWithAccess(projectId, objectId, folderPath, operation, flag, filter, false);
    }
    public UserList listUsersWithAccess(ProjectKey projectId, ObjectKey objectId, 
            FolderPath folderPath, 
            Operation operation, int flag, Filter filter, boolean activeUsersOnly) throws NoSuchObjectException {
        // Forwards every argument unchanged to the RBAC service.
        return rBACService.listUsersWithAccess(projectId, objectId, folderPath, operation, 
             flag, filter, activeUsersOnly);
    }    
    
    @Override
    public UserList listUsersWithAccess(ProjectKey projectId, ObjectKey objectId, 
            FolderPath folderPath, 
            Operation operation, int flag, Filter filter, boolean activeUsersOnly, int startWith, int endAt)
            throws NoSuchObjectException {
        // Paged form, forwarded unchanged.
        return rBACService.listUsersWithAccess(projectId, objectId, folderPath, operation,
        		flag, filter, activeUsersOnly, startWith, endAt);
    }

    @Override
    public Integer getObjectVisibility(ProjectKey projectId, FolderPath folderPath, Operation operation) {
        // Visibility is worked out entirely by the RBAC service.
        return rBACService.getObjectVisibility(projectId, folderPath, operation);
    }

    public void enableUserResourceCache(UserSessionKey ... sessionKey) {
    	 // This method and the user-resource cache methods below call static state in
    	 // RbacPermissionQuery, so they act on one shared cache and not on fields of this bean.
    	 RbacPermissionQuery.enableResourceCaching();
    }
    
    public void disableUserResourceCache(UserSessionKey ... sessionKey) {
    	  RbacPermissionQuery.disableResourceCaching();
    }
    
    public int getUserResourceCacheSize(UserSessionKey ... sessionKey) {
    	// Current entry count of the shared resource cache.
    	return RbacPermissionQuery.getResourceCacheSize();
    }
    
    public int getUserResourceCacheMaxSize(UserSessionKey ... sessionKey) {
    	return RbacPermissionQuery.getResourceCacheMaxSize();
    }
    
    public boolean isUserResourceCachingEnabled(UserSessionKey ... sessionKey) {
    	// Reports whether the shared resource cache is on, as set by the enable and disable
    	// methods above.
    	return RbacPermissionQuery.isUserResourceCachingEnabled();
    }
    
    @Override
    public void clearUserResourceCache(UserSessionKey ... sessionKey) {
      // Empties the shared resource cache for every user.
      RbacPermissionQuery.clearResourceCache();
    }
    
    public void setUserResourceCacheMaximumSize(int maxSize, 
             UserSessionKey ... sessionKey) {
    	// Changes the limit for every user of the shared cache.
    	RbacPermissionQuery.setResourceCacheMaxSize(maxSize);
    }
	
    public Map getUserResourceCacheStatistics(
            UserSessionKey ... sessionKey) {
    	// Statistics map as provided by RbacPermissionQuery.
    	return RbacPermissionQuery.getUserResourceCacheStats();
    }
    
	@Override
    public void sendExpirationNotificationEmail(int daysTillExpiration) {
		// The mail is built and sent by the helper bean.
		accessControlHelper.sendExpirationNotificationEmail(daysTillExpiration);
	} // end sendExpirationNotificationEmail method
    
	public Set getVisibleProjectButtonSet(ProjectKey projectKey, ProjectToolbarPreference toolPref,
			UserSessionKey ... sessionKey) throws NoSuchObjectException {
			 // Toolbar button sets come from the helper bean.
			 return accessControlHelper.getVisibleProjectButtonSet(projectKey, toolPref);
	}

	@Override
	public Set getViewPermForAllSiteAdministrationTools(UserKey userKey, 
			UserSessionKey ... sessionKey) throws NoSuchObjectException {
		 // Site administration view permissions for a user come from the helper bean.
		 return accessControlHelper.getViewPermForAllSiteAdministrationTools(userKey);
	}

	@Override
	public void flushVisibleProjectButtonsCache(ProjectKey projectKey, 
			UserSessionKey ... sessionKey) {
        // Removes only this project's toolbar entry, keyed by ProjectKey, but clears the whole
        // static UserDisplayPermissionCache.
        cacheService.removeCachedObject("ProjectToolbarCache", projectKey);
        UserDisplayPermissionCache.clear();
	}
	
    // HELPER Methods
    
    /**
     * Finds the project's admin role, or creates one if it does not exist.
     * @param projectPath
     * @param integratedApplicationName name of the integrated application, or null for the
     *        founder project administrator role
     * @return the key of the found/created admin role
     * @throws ObjectAlreadyExistsException
     * @throws InvalidResourceException
     * @throws RoleNotFoundException
     * @throws NoSuchOperationClusterException
     */
    private RoleKey findOrCreateAdminRole(ProjectPath projectPath, String integratedApplicationName) 
    		throws ObjectAlreadyExistsException, InvalidResourceException, 
    		RoleNotFoundException, NoSuchOperationClusterException {
		RoleKey adminRole = null;
		
		// now try to find this project's founder admin role if it
		// exists
		RoleList adminRoles = rBACService.listRolesByCluster(projectPath,
			"project_admin", Resource.WILDCARD);
		// The lookup runs only when no application name is given. Among roles holding
		// project_admin on the wildcard resource, the title "Founder Project Administrator" wins;
		// the loop does not stop early, so if several roles share that title, the last one is
		// kept.
		if (integratedApplicationName == null) {
			for (Iterator i = adminRoles.iterator(); i.hasNext();) {
				RoleRow roleRow = (RoleRow) i.next();
				if (roleRow.getTitle().equals("Founder Project Administrator")) {
					adminRole = roleRow.getId();
				}
			}
			
			// Make sure to give admin role if founder does not exist.
			if (adminRole == null && adminRoles.size() > 0) {
				// Without a founder title, the first role in the returned list is used. For
				// example, if the list holds "Release Admin" then "Ops Admin", "Release Admin" is
				// chosen.
				RoleRow roleRow = (RoleRow) adminRoles.get(0);
				adminRole = roleRow.getId();
			}
		}

		// if an admin role isn't found, then create it
		if (adminRole == null) {
			RoleDO role = null;
			if (integratedApplicationName != null) {
				// Integrated-application roles are named with the application name plus the
				// localized administrator word, taken from the sfmain strings in the system
				// default locale. No clusters are added here; makeIntegratedAppAdmin adds the
				// plugin clusters afterwards.
				ConfigurationDO config = configurationHelperBean.getConfiguration();
				Locale locale = config.getSystemDefaultLocale();
				String administratorRole = Localizer.getLocalizedApplicationString("create_integrated_application.administrator.role", 
						"sfmain", locale);
				role = rBACService.createRole(integratedApplicationName +
						" " + administratorRole, projectPath, "Created for " +
							integratedApplicationName, false);
			} else {
				// The founder role is created with false as the last argument, then given
				// project_admin plus admin and delete clusters for each tool area, all on the
				// wildcard resource.
				role = rBACService.createRole(
					"Founder Project Administrator", projectPath,
					"founder project administrator role", false);
	
				// project_admin has to be on the role, because the lookup above finds admin roles
				// by this cluster. A founder role without it would not be found next time, and
				// another would be created.
				rBACService.addCluster(role.key(), "project_admin",
					Resource.WILDCARD);
				rBACService.addCluster(role.key(),
					"discussion_admin", Resource.WILDCARD);
				rBACService.addCluster(role.key(),
					"discussion_delete", Resource.WILDCARD);
				rBACService.addCluster(role.key(), "discussion_private_delete",
				    Resource.WILDCARD);
				rBACService.addCluster(role.key(), "docman_admin",
					Resource.WILDCARD);
				rBACService.addCluster(role.key(), "docman_folder_delete",
				    Resource.WILDCARD);
				rBACService.addCluster(role.key(), "docman_delete", Resource.WILDCARD);
				rBACService.addCluster(role.key(), "wiki_admin",
				    Resource.WILDCARD);
				rBACService.addCluster(role.key(), "wiki_delete",
				    Resource.WILDCARD);
				rBACService.addCluster(role.key(), "frs_admin",
					Resource.WILDCARD);
				rBACService.addCluster(role.key(), "frs_delete",
				    Resource.WILDCARD);
				rBACService.addCluster(role.key(), "scm_admin",
					Resource.WILDCARD);
				rBACService.addCluster(role.key(), "scm_delete",
				    Resource.WILDCARD);
				rBACService.addCluster(role.key(), "taskmgr_admin",
					Resource.WILDCARD);
				rBACService.addCluster(role.key(), "taskmgr_delete",
				    Resource.WILDCARD);
				rBACService.addCluster(role.key(), "tracker_admin",
					Resource.WILDCARD);
				rBACService.addCluster(role.key(), "tracker_delete",
						Resource.WILDCARD);
                rBACService.addCluster(role.key(), "page_admin",
                    Resource.WILDCARD);
                rBACService.addCluster(role.key(), "page_delete",
                    Resource.WILDCARD);
				rBACService.addCluster(role.key(), "planning_admin",
					Resource.WILDCARD);
				rBACService.addCluster(role.key(), "planning_delete",
						Resource.WILDCARD);
				// These do not need delete privileges, no objects
				rBACService.addCluster(role.key(), "datamart_view",
					Resource.WILDCARD);
				rBACService.addCluster(role.key(),
					"pkgmgmt_env_admin", Resource.WILDCARD);
				rBACService.addCluster(role.key(),
					"pkgmgmt_appln_admin", Resource.WILDCARD);
				rBACService.addCluster(role.key(),
					"pkgmgmt_pkg_admin", Resource.WILDCARD);
			}
			// Either branch ends here with a newly created role; a role found by lookup skips the
			// whole creation block.
			adminRole = role.key();
		}
        return adminRole;
    } // end findOrCreateAdminRole method
    
    private RoleDO getProjectGroupFounderAdminRole() {
        // One global role shared by every project group; the add, remove and list methods scope it
        // by the group path.
        return rBACService.getProjectGroupAdminGlobalRole();
    } // end getProjectGroupFounderAdminRole method
    
    
    @SuppressWarnings("unchecked")
    private void setProjectInPrivateCache(ProjectPath projectPath, boolean isPrivate) {
        // update the project's entry in the private cache
        Map<ProjectPath, Boolean> privateProjectsMap = (Map<ProjectPath, Boolean>) 
            cacheService.getCachedObject("PrivateProjectsCache",
                    "PrivateProjectsCache");
        // The map is changed only if the cache already holds one. With nothing cached no entry is
        // made, and the map from the cache is not stored back after the put.
        if (privateProjectsMap != null) {
            privateProjectsMap.put(projectPath, isPrivate);
        }
    } // end setProjectInPrivateCache method
    
    private boolean isProjectAccessEditable() {
        // TODO: See to what this value is used for?
        return configurationHelperBean.getConfiguration().getProjectAccessEditable();
    } // end isProjectAccessEditable method
    
	@Override
	public boolean hasRequiredLicense(com.galroto.ctf.common.server.types.LicenseType licenseType,
			UserSessionKey ... sessionkey) {
		// Returns false when there is no current user.
		User userData = auth.getCurrentUserPOJO();
		if (userData != null) {
			// This protects the below code from SYSTEM_USERS.
			if (userData.getUsername().matches(SYSTEM_USERS)) {
				return true;
			}
			
			// Wraps the single type's value as the only allowed license and lets LicenseUtil
			// compare it against the user's license list.
			List<String> allowedLicenses = Arrays.asList(licenseType.getValue());
			List<String> userLicenses =  userData.getUserLicenseList();
			// TODO: Determine if checkRequiredLicenseTypes can throw IllegalArgumentException!
			return LicenseUtil.checkRequiredLicenseTypes(allowedLicenses, userLicenses);
		} else {
			return false;
		}
	}

	@Override
	public boolean hasLicense(Set<LicenseType> licenseTypes, UserSessionKey ... sessionKey) {
		// An empty or null set asks for nothing, and true is returned before the user is looked
		// up, so the answer is true even with no current user.
		if (CollectionUtils.isEmpty(licenseTypes)) {
			return true;
		}
		User userData = auth.getCurrentUserPOJO();
		if (userData != null) {
			// This protects the below code from SYSTEM_USERS.
			if (userData.getUsername().matches(SYSTEM_USERS)) {
				return true;
			}
			// The set is turned into license strings by LicenseUtil, then checked against the
			// user's list just as in the single-type method.
			List<String> allowedLicenses = new ArrayList<String>(LicenseUtil.getLicenseSet(licenseTypes));
			List<String> userLicenses =  userData.getUserLicenseList();
			// TODO: Determine if checkRequiredLicenseTypes can throw IllegalArgumentException!
			return LicenseUtil.checkRequiredLicenseTypes(allowedLicenses, userLicenses);
		} else {
			return false;
		}
	}

	public boolean hasRequiredLicense(Set<com.galroto.ctf.common.server.types.LicenseType> licenseTypes,
			UserSessionKey ...sessionKey) {
		// Any-of check: returns true as soon as one type passes the single-type
		// hasRequiredLicense. An empty or null set also gives true. Example: for types A and B, a
		// user holding only B passes on the second type.
		if (CollectionUtils.isEmpty(licenseTypes)) {
			return true;
		}
		
		for (com.galroto.ctf.common.server.types.LicenseType licenseType : licenseTypes) {
			if (hasRequiredLicense(licenseType, sessionKey)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Map<com.galroto.ctf.common.server.types.LicenseType, Boolean> getUserLicenseMap(
			UserSessionKey ... sessionKey) {
		Map<com.galroto.ctf.common.server.types.LicenseType, Boolean> licenseMap =
				new HashMap<com.galroto.ctf.common.server.types.LicenseType, Boolean>(); 
		// Holds one entry for each value of the license type enum, each filled by the single-type
		// check. A system user therefore maps every type to true, and a missing user maps every
		// type to false.
		for (com.galroto.ctf.common.server.types.LicenseType licenseType:
				com.galroto.ctf.common.server.types.LicenseType.values()) {
			licenseMap.put(licenseType, hasRequiredLicense(licenseType, sessionKey));
		}
		return licenseMap;
	}
}
