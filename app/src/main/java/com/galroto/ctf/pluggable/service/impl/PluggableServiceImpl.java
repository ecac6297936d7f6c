/*
 * Serves integrated applications as one EJB with a local and a remote view. Most public methods
 * forward their arguments to PluggableComponentHelperBean and return its result unchanged. A few
 * call repositories directly or add their own steps: resolving names to ids, parsing descriptor
 * streams before a create or edit, mapping NoResultException to NoSuchObjectException, and
 * granting admin roles after an application is enabled in a project. At startup it opens a system
 * transaction and, for each installed application, registers operation clusters and caches its
 * config snippets. It then makes sure the "generic" category exists and builds operation
 * definitions. The trailing session-key varargs are not read in any method body.
 */
package com.galroto.ctf.pluggable.service.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.pluggable.ejb.impl.PluggableComponentHelperBean;
import com.galroto.ctf.pluggable.model.IAConfigParam;
import com.galroto.ctf.pluggable.model.IAConfigParamOption;
import com.galroto.ctf.pluggable.model.IAConfigSnippet;
import com.galroto.ctf.pluggable.model.IAMessageResource;
import com.galroto.ctf.pluggable.model.IAPermission;
import com.galroto.ctf.pluggable.model.IAProjectAssociation;
import com.galroto.ctf.pluggable.model.IARecentAccessObj;
import com.galroto.ctf.pluggable.model.IntegratedAppCategory;
import com.galroto.ctf.pluggable.model.IntegratedApplication;
import com.galroto.ctf.pluggable.model.ToolMapping;
import com.galroto.ctf.pluggable.repository.IAConfigParamOptRepo;
import com.galroto.ctf.pluggable.repository.IAConfigParamRepo;
import com.galroto.ctf.pluggable.repository.IAConfigSnippetRepo;
import com.galroto.ctf.pluggable.repository.IAMessageResourceRepo;
import com.galroto.ctf.pluggable.repository.IAPermissionRepo;
import com.galroto.ctf.pluggable.repository.IAProjectAssociationRepo;
import com.galroto.ctf.pluggable.repository.IARecentAccessObjRepo;
import com.galroto.ctf.pluggable.repository.IntegratedAppCategoryRepo;
import com.galroto.ctf.pluggable.repository.IntegratedApplicationRepo;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.pluggable.service.PluggableServiceRemote;
import com.galroto.ctf.user.service.UserService;
import com.galroto.teamforge.ia.IntegratedAppFault;
import com.jalvinex.sf.server.api.pluggable.IntegratedSnippetsCache;
import com.jalvinex.sf.server.apps.pluggable.IntegratedAppServiceHelper;
import com.jalvinex.sf.server.apps.pluggable.InvalidApplicationProperties;
import com.jalvinex.sf.server.apps.pluggable.InvalidDeploymentProperties;
import com.jalvinex.sf.server.apps.search.SearchInfo;
import com.jalvinex.sf.server.common.pluggable.IntegratedAppPreCommitResponse;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.ServiceInitializationException;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppDisabledException;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppPrefixAlreadyExistsException;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppRemoteException;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppSearchDataList;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentList;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentList;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentParameterDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentRow;
import com.jalvinex.sf.server.services.pluggable.PluggablePermissionDO;
import com.jalvinex.sf.server.services.scm.CommitDO;
import com.jalvinex.sf.server.services.scm.DetailedSCMPreCommitDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.LinkPluggableComponentFolderKey;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.PluggableLinkType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.RecentAccessKey;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.StoredFileKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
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
import javax.persistence.NoResultException;

/**
 * One shared instance serves every caller. With bean-managed concurrency the container does not
 * lock calls, so methods can run on several threads at once; the only fields are injected
 * references. The cache service bean is started before this one. SessionInterceptor wraps every
 * business method except the two marked ExcludeClassInterceptors.
 */
@Profiled
@Singleton
@Local(PluggableService.class)
@Remote(PluggableServiceRemote.class)
@Interceptors(SessionInterceptor.class)
@DependsOn({"core.jar#CacheServiceImpl"})
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class PluggableServiceImpl extends Service implements PluggableService {

    // Read during startup to load each application's config snippets into the process-wide snippet
    // cache.
    @Inject private IAConfigSnippetRepo iASnippetRepo;
    // Used after a successful enable to fetch the new project association, whose id scopes each
    // admin role grant.
    @Inject private IAProjectAssociationRepo iAProjectRepo;
    // Backs findSnippetConfigParameters directly, without going through the helper.
    @Inject private IAConfigParamRepo iAParamRepo;
    // Backs findByPluggableComponentId directly.
    @Inject private IAPermissionRepo iAPermRepo;
    // Backs getIntegratedApplication, which turns a NoResultException into NoSuchObjectException.
    @Inject private IntegratedApplicationRepo iARepo;
    @Inject private IAMessageResourceRepo iAMsgRepo;
    @Inject private IAConfigParamOptRepo iAOptRepo;
    @Inject private IntegratedAppCategoryRepo iAppCategoryRepo;
    // Backs the recent-access create, find-by-id and remove methods directly.
    @Inject private IARecentAccessObjRepo iARecentAccessRepo;

    // Does most of the work. Nearly every public method hands its arguments here and returns the
    // result as given, so the helper decides what happens on null, empty or unknown input.
    @Inject
    private PluggableComponentHelperBean pluggableHelper;

    // During startup its object-type map gets an entry from the pluggable link object type to
    // "Pluggable".
    @EJB private ApplicationRegistryService appRegistryService;
    // Resolves project keys to persistent projects and gives the project path that decides group
    // handling and scopes role grants.
    @EJB private CoreService coreService;

    @EJB private CacheService cacheService;
    // Gives the user making the call when admin roles are granted after an enable.
    @EJB private AuthenticationService authService;
    // Grants the integrated-app admin role for one user, project path, application id and
    // association id.
    @EJB private AccessControlService accessControlService;
    // Turns the project's creator id into a user object, through its cache, for the admin role
    // grant.
    @EJB private UserService userService;

    // Used for startup tracing and for the errors logged where lookups return null instead of
    // throwing.
    @Inject
    private Logger smLogger;

    /**
     *
     * @param projectId
     * @param rootFolderId
     * @param sessionKey
     */
    public void enableApplication(ProjectKey projectId, FolderKey rootFolderId, UserSessionKey... sessionKey){
    }

    /**
     *
     * @param pluggableComponentDO
     * @param sessionKey
     * @return
     * @throws ObjectAlreadyExistsException
     */
    public PluggableComponentDO createIntegratedApplication(PluggableComponentDO pluggableComponentDO, UserSessionKey... sessionKey)
                throws ObjectAlreadyExistsException {
        // Creates an application without an icon. ObjectAlreadyExistsException comes from the
        // helper. The overload below also passes the icon's stored file key, name, MIME type and
        // size.
        return pluggableHelper.createIntegratedApplication(pluggableComponentDO);
    }

    /**
     *
     * @param pluggableComponentDO
     * @param iconFileKey
     * @param iconFileName
     * @param iconMimeType
     * @param iconFileSize
     * @param sessionKey
     * @return
     * @throws ObjectAlreadyExistsException
     */
    public PluggableComponentDO createIntegratedApplication(PluggableComponentDO pluggableComponentDO, GuidKey iconFileKey,
            String iconFileName, String iconMimeType, long iconFileSize, UserSessionKey... sessionKey) throws ObjectAlreadyExistsException {
        // The icon arguments go to the helper exactly as given; iconFileSize is not range-checked
        // here.
        return pluggableHelper.createIntegratedApplication(pluggableComponentDO, iconFileKey, iconFileName, iconMimeType, iconFileSize);
    }

    /**
     *
     * @param pluggableComponentDO
     * @param sessionKey
     * @return
     * @throws ObjectAlreadyExistsException
     * @throws InvalidDeploymentProperties
     * @throws InvalidApplicationProperties
     */
    public PluggableComponentDO validateAndCreateIntegratedApplication(PluggableComponentDO pluggableComponentDO,
            UserSessionKey... sessionKey)throws ObjectAlreadyExistsException, InvalidDeploymentProperties,
            InvalidApplicationProperties{
        // Unlike the plain create, this calls the helper's validating create. Bad descriptor data
        // surfaces as InvalidDeploymentProperties or InvalidApplicationProperties, and a duplicate
        // surfaces as ObjectAlreadyExistsException.
        return pluggableHelper.validateAndCreateIntegratedApplication(pluggableComponentDO);
    }

    /**
     *
     * @param pluggableComponentDO
     * @param iconFileKey
     * @param iconFileName
     * @param iconMimeType
     * @param iconFileSize
     * @param sessionKey
     * @return
     * @throws ObjectAlreadyExistsException
     * @throws InvalidDeploymentProperties
     * @throws InvalidApplicationProperties
     */
    public PluggableComponentDO validateAndCreateIntegratedApplication(PluggableComponentDO pluggableComponentDO,
        GuidKey iconFileKey, String iconFileName, String iconMimeType, long iconFileSize, UserSessionKey... sessionKey)
        throws ObjectAlreadyExistsException, InvalidDeploymentProperties, InvalidApplicationProperties{
        // Same validating create, with the icon metadata forwarded alongside the application data.
        return pluggableHelper.validateAndCreateIntegratedApplication(pluggableComponentDO, iconFileKey, iconFileName, iconMimeType, iconFileSize);
    }

    /**
     *
     * @param pluggableAppKey
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    public PluggableComponentDO getPluggableAppData(PluggableComponentKey pluggableAppKey,
            UserSessionKey... sessionKey) throws NoSuchObjectException {

        // Passing a single UserSessionKey variable, even one holding null, makes Java wrap it in a
        // one-element array. The overload below therefore gets an array holding null rather than
        // this caller's keys, and it does not read them anyway.
        UserSessionKey sessionsKey = null;
        // A null project id is forwarded as the project context, so this lookup runs without any
        // project.
        String project = null;
        return getPluggableAppData(pluggableAppKey, project, sessionsKey);

    }

    /**
     *
     * @param pluggableAppKey
     * @param projectId
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    public PluggableComponentDO getPluggableAppData(PluggableComponentKey pluggableAppKey,
            String projectId, UserSessionKey... sessionKey) throws NoSuchObjectException {
        // The project id goes to the helper with the key. enablePluggableComponent(ProjectKey,
        // String) calls this variant with the project's guid and then reuses the returned config
        // parameters and prefix.
        return pluggableHelper.getPluggableAppData(pluggableAppKey, projectId);
    }

    /**
     *
     * @param prefix
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    public PluggableComponentDO getPluggableAppData(String prefix,
            UserSessionKey... sessionKey) throws NoSuchObjectException {
        // Looks an application up by its prefix instead of its key; NoSuchObjectException comes
        // from the helper.
        return pluggableHelper.getPluggableAppData(prefix);
    }

    /**
     *
     * @param pluggableAppKey
     * @param projectId
     * @param locale
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    public String[] getPageComponentParameters(PluggableComponentKey pluggableAppKey,
        String projectId, String locale, UserSessionKey... sessionKey) throws NoSuchObjectException {
        // Project id and locale go to the helper unchanged, and the returned string array is
        // passed back as built there.
        return pluggableHelper.getPageComponentParameters(pluggableAppKey, projectId, locale);
    }

    /**
     *
     * @param plugAppKey
     * @param projectLinkId
     * @param inputParam
     * @param projectId
     * @param itemsPerPage
     * @param locale
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    public String getPageComponentContent(PluggableComponentKey plugAppKey,
        String projectLinkId, String inputParam, String projectId, int itemsPerPage,
        String locale, UserSessionKey... sessionKey) throws NoSuchObjectException {
        // All paging, input and locale arguments reach the helper as given. itemsPerPage is not
        // checked here, so zero or negative values are passed on unchanged.
        return pluggableHelper.getPageComponentContent(plugAppKey, projectLinkId, inputParam, projectId, itemsPerPage, locale);
    }

    /**
     *
     * @param sessionKey
     * @return
     * @throws RBACPermissionDeniedException
     */
    public PluggableComponentList listPluggableComponents(UserSessionKey... sessionKey) throws RBACPermissionDeniedException {
        // Both branches return the helper's list, so a null list reaches the caller as null.
        // Startup and createOperationDefs both call this no-argument form.
        PluggableComponentList plugCompList =  pluggableHelper.listPluggableComponents();
        if(plugCompList != null)
            return plugCompList;
        return plugCompList;
    }

    public PluggableComponentList listPluggableComponents(String category, boolean checkPermission,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException {
        // Forwards both the category filter and the checkPermission flag. The boolean-only
        // overload near the end leaves out the category.
        return pluggableHelper.listPluggableComponents(category, checkPermission);
    }

    /**
     * To retrieve the list of all the prefixes from the available pluggable components
     * @param upperCase
     *  if true return the all upper case prefixes else return in lower case
     * @param sessionKey
     * @return
     *  return all the prefixes in upper or lower case
     */
    public Set<String> listAllPrefixes(boolean upperCase, UserSessionKey... sessionKey){
        // The upperCase flag picks the letter case of the returned prefixes; the set comes
        // straight from the helper.
        return pluggableHelper.listAllPrefixes(upperCase);
    }

    /**
     *
     * @param sessionKey
     * @return
     * @throws RBACPermissionDeniedException
     */
    @ExcludeClassInterceptors
    public LinkPluggableComponentList listProjectPluggableComponents(
    		UserSessionKey... sessionKey) throws RBACPermissionDeniedException {
    	// This method is marked ExcludeClassInterceptors, so SessionInterceptor does not wrap the
    	// call. As with the component list above, a null result is returned as is.
    	LinkPluggableComponentList plugCompList =  pluggableHelper.listProjectPluggableComponents();
        if(plugCompList != null)
        	return plugCompList;
        return plugCompList;
    }


   // Service-framework entry point. It reruns the same private initialization the container
   // triggers through PostConstruct, so each startup step runs again whenever this is called.
   public void start(ServiceMetaData serviceInfo) throws SfApplicationException{
       start();

   }

    /**
     * Registers operation clusters and cached snippets for every installed
     * integrated application, then creates the default category and the
     * operation definitions.
     */
    @PostConstruct
    private void  start(){
        // Order matters: clusters and snippets are registered for each installed application
        // first, then the default category and the operation definitions are created.
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Starting Pluggable Service...");
        }
        // True only when this call opened the system-user transaction. The finally block checks
        // this flag, so only a context created here is cleared and a caller's own context is left
        // in place.
        boolean isNewTransactionContext = TransactionUtil.createSystemUserTransaction();

        try {
            // Reads the installed applications; a null or empty list skips the registration loop,
            // and start goes straight on to the category and operation definitions.
            PluggableComponentList compList = pluggableHelper.listPluggableComponents();
            if (compList != null && compList.size()>0){
                Iterator itt = compList.iterator();
                while(itt.hasNext()){
                    // The cast assumes the list yields PluggableComponentRow objects. Any other
                    // element type throws ClassCastException, which the catch below turns into an
                    // initialization failure.
                    PluggableComponentRow plugCompRow = (PluggableComponentRow)itt.next();
                    // Registers this application's user and admin permission names as operation
                    // clusters before its snippets are cached.
                    addOperationClusters(plugCompRow.getId().getGuid());
                    addSnippetsToCache(plugCompRow);
                }
            }
            // this is to create default IAFCategory
            createDefaultIAFCategory();
            createOperationDefs();
        }catch(Exception e){
        	// Any exception, checked or runtime, stops startup. It is logged with the exception
        	// appended to the message text, then rethrown wrapped in
        	// ServiceInitializationException.
        	smLogger.error("Exception while reading pluggable config files"+e);
            throw new ServiceInitializationException("PluggableService", e);
        }finally{
            // Runs on success and on failure alike, but clears the context only when this call
            // created it.
            if(isNewTransactionContext){
                TransactionUtil.clearTransactionContext();
            }
        }
        if (smLogger.isDebugEnabled()) {
            smLogger.info("Started Pluggable Service.");
        }
    }

    /**
     * Add the config parameter snippet in static class
     *
     * @param plugCompRow
     * 		PluggableComponentRow to db row
     */
    private void addSnippetsToCache(PluggableComponentRow plugCompRow){
        Collection<IAConfigSnippet> snippets = null;
        // Looks up snippets by the application's guid. A null collection is skipped, and an empty
        // one adds nothing.
        snippets = iASnippetRepo.findPluggableComponentSnippets(plugCompRow.getId().getGuid());
        if(snippets != null){
            Iterator snippetIter = snippets.iterator();
            while(snippetIter.hasNext()){
                IAConfigSnippet snippetLocal = (IAConfigSnippet)snippetIter.next();
                // Each snippet adds its application name, action and config parameter id to the
                // process-wide singleton cache. The cache itself decides whether a repeated name
                // and action replaces an earlier entry.
                IntegratedSnippetsCache.getInstance().addSnippetToCache(snippetLocal.getAppName(), snippetLocal.getAction(),
                        snippetLocal.getPluggableComponentParameterId());
            }
        }
    }

    private void createOperationDefs() throws RBACPermissionDeniedException, NoSuchObjectException{
        // Calls this bean's own no-argument list, the same one start read earlier, so the
        // component list is fetched a second time here.
        PluggableComponentList pluggableComponents = listPluggableComponents();
        // map the pluggable link object type to the pluggable application
        appRegistryService.getObjectTypeApplicationMap().put(PluggableLinkType.getObjectType(), "Pluggable");
        // DataListIterator.next() both moves forward and reports whether a row exists, so the body
        // sees each row once and an empty list does nothing.
        DataListIterator iter = pluggableComponents.getListIterator();
        while(iter.next()){
            // The id column holds a PluggableComponentKey. Its guid is what the helper uses to
            // build that application's operation definitions.
            String plugId = ((PluggableComponentKey)iter.getColumnData("id")).getGuid();
            pluggableHelper.createOperationDefs(plugId);
        }
    }
    public String status(ServiceMetaData serviceInfo) throws SfApplicationException {
        // Always returns this fixed text; no repository, helper or cache is queried.
        return "Pluggable service is working normally.";
    }

    /**
     *
     * @param projectId
     * @param pcKey
     * @param plugCompParamDO
     * @param prefix
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     * @throws RBACPermissionDeniedException
     * @throws IntegratedAppDisabledException
     */
    public NamedValues enablePluggableComponent(ProjectKey projectId, PluggableComponentKey pcKey,
        PluggableComponentParameterDO[] plugCompParamDO, String prefix, UserSessionKey... sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException,IntegratedAppDisabledException {
        // Every later step works on the loaded Project rather than on the key.
        Project projectLocal = getProjectLocal(projectId);
        // A project group is rejected with NoSuchObjectException carrying the project guid, the
        // same exception type as for a project that does not exist.
        if(coreService.getProjectPath(projectLocal).isProjectGroup()) {
            throw new NoSuchObjectException(projectId.getGuid());
        }
        // The helper reports validation problems as named values. Only an empty result counts as
        // success and leads to the role grants below; any errors are returned with no grant made.
        NamedValues validationErrors = pluggableHelper.enablePluggableComponent(
                projectLocal, pcKey, plugCompParamDO, prefix);

        if(validationErrors.size() == 0){
            try{
                // Fetched after the helper has enabled the application, because the association id
                // scopes each admin role granted below.
                IAProjectAssociation linkLocal = iAProjectRepo.findByLinkPluggableComponent(projectLocal.getId(),
                        pcKey.getGuid());
                User currentUser = authService.getCurrentUserPOJO();
                User projectCreator = userService.getUserPOJOFromIdUsingCache(projectLocal.getCreatedBy());
                // When the current user created the project, one grant covers both users;
                // otherwise each user is granted separately. Super users never get a grant here.
                // Example: current user alice is ordinary and creator bob is a super user, so only
                // alice gets the role.
                if(currentUser.getUsername().equals(projectCreator.getUsername())){
                    if(!currentUser.isSuperUser()) {
                        accessControlService.makeIntegratedAppAdmin(currentUser.getUsername(),
                                coreService.getProjectPath(projectLocal), pcKey.getGuid(), linkLocal.getId());
                    }
                }else{
                    if(!currentUser.isSuperUser()) {
                        accessControlService.makeIntegratedAppAdmin(currentUser.getUsername(),
                                coreService.getProjectPath(projectLocal), pcKey.getGuid(), linkLocal.getId());
                    }
                    if(!projectCreator.isSuperUser()) {
                        accessControlService.makeIntegratedAppAdmin(projectCreator.getUsername(),
                                coreService.getProjectPath(projectLocal), pcKey.getGuid(), linkLocal.getId());
                    }
                }
            }catch(InvalidUsernameException ex){
                /* we complete our operation even if we find the user we created is
                 * invalid
                 */
            }catch(ObjectAlreadyExistsException oe){
                /* Ignore it if rbac is already exist
                 */
            }
        }

        // Both catches share one try, so if a grant throws InvalidUsernameException or
        // ObjectAlreadyExistsException any later grant in that try is skipped. The empty error set
        // is still returned.
        return validationErrors;
    }

    /**
     *
     * @param projectId
     * @param plugName
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     * @throws RBACPermissionDeniedException
     * @throws IntegratedAppDisabledException
     */
    public NamedValues enablePluggableComponent(ProjectKey projectId, String plugName,
            UserSessionKey... sessionKey) throws NoSuchObjectException, RBACPermissionDeniedException, IntegratedAppDisabledException{
        // Turns the name into an application id. An id that StringUtil.isEmptyContents rejects is
        // reported as NoSuchObjectException carrying the name.
        String plugId = getPlugIdByPlugName(plugName);

        if(StringUtil.isEmptyContents(plugId)) {
            throw new NoSuchObjectException(plugName);
        }

        // Loads the application data in the target project's context. Its own key, config
        // parameters and prefix are then fed to the main overload, so this path has no
        // caller-supplied parameters.
        PluggableComponentDO pluggableComponentDO = getPluggableAppData(new PluggableComponentKey(plugId), projectId.getGuid());
        return enablePluggableComponent(projectId, pluggableComponentDO.key(),
                pluggableComponentDO.getConfigParameters(), pluggableComponentDO.getPrefix());
    }

    /**
     *
     * @param linkPlugCompKey
     * @param sessionKey
     * @throws NoSuchObjectException
     * @throws RBACPermissionDeniedException
     */
    public void removeProjectIntegratedApplication(LinkPluggableComponentFolderKey linkPlugCompKey,
            UserSessionKey... sessionKey) throws NoSuchObjectException,RBACPermissionDeniedException{
        // Forwards with isForceDelete false and an empty session array.
        removeProjectIntegratedApplication(linkPlugCompKey, false, new UserSessionKey[]{});
    }

    /**
     * 
     * @param linkPlugCompKey
     * @param isForceDelete
     * @param sessionKey
     * @throws NoSuchObjectException
     * @throws RBACPermissionDeniedException
     */
    public void removeProjectIntegratedApplication(LinkPluggableComponentFolderKey linkPlugCompKey,
        boolean isForceDelete, UserSessionKey... sessionKey)
        throws NoSuchObjectException,RBACPermissionDeniedException{
        // The owning project comes from the association id, not from the caller. It is then loaded
        // and passed to the helper with the key and the force flag.
        String projectId = pluggableHelper.getProjectIdByLinkPlugID(linkPlugCompKey.getGuid());
        pluggableHelper.removeProjectIntegratedApplication(linkPlugCompKey,getProjectLocal(new ProjectKey(projectId)),
                isForceDelete);
    }

    /**
     *
     * @param projectId
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     * @throws RBACPermissionDeniedException
     */
    public LinkPluggableComponentList listPluggableComponents(ProjectKey projectId,
            UserSessionKey... sessionKey)throws NoSuchObjectException, RBACPermissionDeniedException{
        // Lists the project's application associations; both NoSuchObjectException and
        // RBACPermissionDeniedException come from the helper.
        return pluggableHelper.listPluggableComponents(projectId);
    }


    public LinkPluggableComponentList listPluggableComponents(ProjectKey projectKey, boolean ignoreCheck,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, NoSuchObjectException{
        // Forwards the ignoreCheck flag; the helper decides which check it affects.
        return pluggableHelper.listPluggableComponents(projectKey, ignoreCheck);
    }


    private Project getProjectLocal(ProjectKey projectKey) throws NoSuchObjectException{
        // Each method here that takes a project key loads the persistent Project through
        // coreService at this point.
        return coreService.getProjectLocal(projectKey);
    }

    public Map getPluggablePermission(HashMap plugMap,
            UserSessionKey... sessionKey){
        try {
            // On NoSuchObjectException the error is logged and null is returned, so callers see a
            // null map rather than an exception.
            return pluggableHelper.getPlugPermissionByKey(plugMap);
        } catch (NoSuchObjectException e) {
        	smLogger.error(e.getMessage(), e);
            return null;
        }
    }

    public Map getAdminPluggablePermission(HashMap plugMap,
            UserSessionKey... sessionKey){
        try {
            // Works like the user variant but for admin permissions. A missing object gives null
            // and is not logged.
            return pluggableHelper.getAdminPlugPermissionByKey(plugMap);
        } catch (NoSuchObjectException e) {
            return null;
        }
    }

    public PluggablePermissionDO getPluggablePermission(String plugId, String permission,
            UserSessionKey... sessionKey) throws NoSuchObjectException{
        // Looks a permission up by application id and permission name. The one-argument overload
        // below looks it up by the permission's own id.
        return pluggableHelper.getPluggablePermissionAppData(plugId, permission);
    }

    /**
     *
     * @param permissionId
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    public PluggablePermissionDO getPluggablePermission(String permissionId, UserSessionKey... sessionKey)
    		throws NoSuchObjectException{
    	return pluggableHelper.getPluggablePermissionAppData(permissionId);
    }

    public String getPlugIdByBaseUrl(String baseUrl, UserSessionKey... sessionKey){
        try {
        	// A base URL that matches no application is logged and gives null instead of an
        	// exception.
        	IntegratedApplication local = pluggableHelper.getPluggableHandle(baseUrl);
            return local.getId();
        } catch (NoSuchObjectException e) {
        	smLogger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     *
     * @param projectId
     * @param plugId
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    public String getLinkIdByProjectAndPlugId(String projectId, String plugId,
            UserSessionKey... sessionKey) throws NoSuchObjectException{
        // Same helper call as getLinkPluggableComponent near the end of the class; both return
        // what that call gives for the project and application pair.
        return pluggableHelper.getLinkPluggableComponent(projectId, plugId);
    }

    /**
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    public String getBaseUrlByPlugName(String plugName,
            UserSessionKey... sessionKey) throws NoSuchObjectException{
        // Base-URL lookup by application name. The link-id variant below resolves the URL through
        // a project association instead.
        return pluggableHelper.getBaseUrlByPlugName(plugName);
    }

    /**
     * 
     * @param linkId
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    public String getBaseUrlByLinkId(String linkId, UserSessionKey... sessionKey) throws NoSuchObjectException{
        return pluggableHelper.getBaseUrlByLinkId(linkId);
    }

    /**
     * 
     * @param linkId
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    public String getPlugIdByLinkId(String linkId, UserSessionKey... sessionKey) throws NoSuchObjectException{
        return pluggableHelper.getPlugIdByLinkId(linkId);
    }

    /**
     * 
     * @param linkId
     * @param sessionKey
     * @return
     */
    public String getProjectIdByLinkId(String linkId, UserSessionKey... sessionKey){
        // Unlike its neighbours, this declares no NoSuchObjectException; the helper decides what
        // an unknown link id gives.
        return pluggableHelper.getProjectIdByLinkPlugID(linkId);
    }

    public String getPlugIdByPrefix(String prefix, UserSessionKey... sessionKey) throws NoSuchObjectException{
        return pluggableHelper.getPlugIdByPrefix(prefix);
    }

    public String getLinkIdByPlugName(String projectKey, String plugName,
            UserSessionKey... sessionKey) throws NoSuchObjectException{
        return pluggableHelper.getLinkIdByPlugName(projectKey, plugName);
    }

    public StoredFileDO getPluggableApplicationIconData(PluggableComponentKey pluggableComponentKey,
            UserSessionKey... sessionKey) throws NoSuchObjectException{
        // Returns the stored icon file data for the application key as the helper builds it.
        return pluggableHelper.getPluggableApplicationIconData(pluggableComponentKey);
    }

    public PluggableComponentParameterDO[] getProjectConfigParameterData(LinkPluggableComponentFolderKey linkPlugKey,
            UserSessionKey... sessionKey) throws NoSuchObjectException{
        return pluggableHelper.getProjectConfigParameterData(linkPlugKey);
    }

    public String getProjectIntegratedAppName(LinkPluggableComponentFolderKey key, UserSessionKey... sessionKey)
        throws NoSuchObjectException{
        return pluggableHelper.getProjectIntegratedAppName(key);
    }

    public NamedValues editProjectConfigurationParameters(PluggableComponentParameterDO[] plugCompParamDO,
            String plugId, ProjectKey projectKey, UserSessionKey... sessionKey) throws NoSuchObjectException{
        // Loads the project key into a Project first. The named values returned are whatever the
        // helper reports for the edit.
        return pluggableHelper.editProjectConfigurationParameters(plugCompParamDO, plugId, getProjectLocal(projectKey));
    }

    public Boolean isPrefixExists(String prefix, UserSessionKey... sessionKey){
        // Returns a boxed Boolean straight from the helper.
        return pluggableHelper.isPrefixExists(prefix);
    }

    /**
     * Method for finding/listing all duplicate prefixes for a given prefix
     * @param prefix
     * @param sessionKey
     * @return
     */
    public String findAllDuplicatePrefixes(String prefix, UserSessionKey... sessionKey){
        // Returns one String, whatever the helper builds from the prefixes that duplicate the
        // given one.
        return pluggableHelper.findAllDuplicatePrefixes(prefix);
    }

    public String getProjectIdByPrefix(String prefix, UserSessionKey... sessionKey) throws NoSuchObjectException{
        // Looks up the project that holds the given prefix; NoSuchObjectException comes from the
        // helper.
        return pluggableHelper.getProjectIdByPrefix(prefix);
    }

    /**
     * Method for getting prefix for given projectAssociationID (linkId)
     * @param linkId
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    public String getPrefixByLinkId(String linkId, UserSessionKey... sessionKey) throws NoSuchObjectException{
    	return pluggableHelper.getPrefixByLinkId(linkId);
    }

    public String getPlugIdByPlugName(String plugName, UserSessionKey... sessionKey)
            throws NoSuchObjectException{
        return pluggableHelper.getPlugIdByPlugName(plugName);
    }

    public void validateAndEditIntegratedApplication(PluggableComponentDO pluggableComponentDO,
            UserSessionKey... sessionKey)
    throws NoSuchObjectException,IntegratedAppDisabledException,ObjectAlreadyExistsException, InvalidDeploymentProperties,
    InvalidApplicationProperties{
    	// Validating edit: descriptor errors surface as InvalidDeploymentProperties or
    	// InvalidApplicationProperties. editIntegratedApplication below calls the helper's plain
    	// edit instead.
    	pluggableHelper.validateAndEditIntegratedApplication(pluggableComponentDO);
    }

    public void editIntegratedApplication(PluggableComponentDO compDO, UserSessionKey... sessionKey)
            throws NoSuchObjectException, IntegratedAppDisabledException {
        pluggableHelper.editIntegratedApplication(compDO);
    }

    public void editIntegratedApplication(String integratedAppId, InputStream inDep, InputStream inApp,
            StoredFileKey iconKey, UserSessionKey... sessionKey) throws NoSuchObjectException,
            IntegratedAppDisabledException, InvalidApplicationProperties, InvalidDeploymentProperties, IOException {
        // Parsing with the existing key ties the descriptor to the stored application; this parse
        // declares NoSuchObjectException.
        PluggableComponentDO pluggableComponentDO = parseDescriptor(inDep, inApp, new PluggableComponentKey(integratedAppId));
        // The caller's icon key is set after parsing, so it replaces any icon key the parsed data
        // carried, null included.
        pluggableComponentDO.setIconKey(iconKey);
        // Calls the data-object overload on this instance, which goes to the helper's plain edit,
        // not the validating one.
        editIntegratedApplication(pluggableComponentDO);
    }

    public void setIntegratedApplicationIcon(String integratedAppId, GuidKey iconFileKey, String iconFileName,
            String iconMimeType, long iconFileSize, UserSessionKey... sessionKey) throws NoSuchObjectException {
        // Updates only the icon, forwarding the stored file key, name, MIME type and size
        // unchanged.
        pluggableHelper.setIntegratedApplicationIcon(integratedAppId, iconFileKey, iconFileName, iconMimeType, iconFileSize);
    }

    public void addOperationClusters(String plugId, UserSessionKey... sessionKey) throws NoSuchObjectException{
        // The helper takes a map of ids; here a single entry maps the application id to itself.
        HashMap plugIdMap = new HashMap();
        plugIdMap.put(plugId, plugId);
        // Each value is expected to be an ArrayList of maps whose values are permission names.
        // Example: {p1=[{a=view}, {}]} registers the cluster view for p1 and skips the empty map.
        Map plugList = pluggableHelper.getPlugPermissionByKey(plugIdMap);
        Iterator it = plugList.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry al = (Map.Entry)it.next();
            ArrayList perList =(ArrayList)al.getValue();
            Iterator itt = perList.iterator();
            while(itt.hasNext()){
                Map<String, String>permMap =(Map)itt.next();
                if(!permMap.isEmpty()){
                    Iterator itPerm = permMap.entrySet().iterator();
                    while(itPerm.hasNext()){
                        Map.Entry ent = (Map.Entry)itPerm.next();
                        String perm = (String)ent.getValue();
                        // Clusters are always registered under plugId, not under the outer map
                        // key. A name that appears more than once is passed to the helper each
                        // time.
                        pluggableHelper.addOperationCluster(plugId, perm);
                    }
                }
            }
        }

        // The same walk runs again for admin permissions, so a name present in both sets is sent
        // to the helper twice.
        plugList = pluggableHelper.getAdminPlugPermissionByKey(plugIdMap);
        it = plugList.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry al = (Map.Entry)it.next();
            ArrayList perList =(ArrayList)al.getValue();
            Iterator itt = perList.iterator();
            while(itt.hasNext()){
                Map<String, String>permMap =(Map)itt.next();
                if(!permMap.isEmpty()){
                    Iterator itPerm = permMap.entrySet().iterator();
                    while(itPerm.hasNext()){
                        Map.Entry ent = (Map.Entry)itPerm.next();
                        String perm = (String)ent.getValue();
                        pluggableHelper.addOperationCluster(plugId, perm);
                    }
                }
            }
        }
    }
    /**
     *
     * @param linkId
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    public String findIntegratedAppIdByLinkId(String linkId, UserSessionKey... sessionKey) throws NoSuchObjectException{
        // Gives the application id behind a project association id; NoSuchObjectException comes
        // from the helper.
        return pluggableHelper.findIntegratedAppIdByLinkId(linkId);
    }
        /**
     * 
     * @param integratedAppId
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    public List getProjectsByIntegratedAppId(String integratedAppId,
            UserSessionKey... sessionKey) throws NoSuchObjectException{
        // Returns the helper's list of projects for the application; its element type is set by
        // the helper.
        return pluggableHelper.getProjectsByIntegratedAppId(integratedAppId);
    }

    public String getPCEInputTypeByPlugName(String plugName, UserSessionKey... sessionKey)throws NoSuchObjectException{
        // Returns the input type the helper reports for the named application.
        return pluggableHelper.getPCEInputTypeByPlugName(plugName);
    }

    /**
     * To get Permission By Default MappedTo in the integrated application
     * @param integratedAppId
     * @param dapMappedTo
     *  default map to the permission
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    public String getPermissionByDefaultMappedTo(String integratedAppId,
            String dapMappedTo, UserSessionKey... sessionKey) throws NoSuchObjectException{
        // Finds which of the application's permissions carries the given default mapping.
        return pluggableHelper.getPermissionByDefaultMappedTo(integratedAppId, dapMappedTo);
    }

    /**
     * To  enable & disable an integrated application
     * @param plugId
     * @param isEnable
     *  if true, enable the application else disable
     * @param sessionKey
     * @throws NoSuchObjectException
     */
	public void enableOrDisableAnIntegratedApplication(String plugId,
			boolean isEnable, UserSessionKey... sessionKey) throws NoSuchObjectException {
		 // isEnable true enables the application and false disables it; the state change happens
		 // in the helper.
		 pluggableHelper.enableOrDisableAnIntegratedApplication(plugId, isEnable);
	}

	/**
	 * To delete an integrated application
	 * @param plugId
	 * @param sessionKey
	 * @throws NoSuchObjectException
	 */
    public void deleteIntegratedApplication(String plugId,
            UserSessionKey... sessionKey) throws NoSuchObjectException{
        // Deletes without passing a force flag; the overload below forwards isForceDelete.
        pluggableHelper.deleteIntegratedApplication(plugId);
    }
    
    /**
     * To delete an integrated application
     * @param plugId
     * @param isForceDelete
     * @param sessionKey
     * @throws NoSuchObjectException
     */
    public void deleteIntegratedApplication(String plugId, boolean isForceDelete,
            UserSessionKey... sessionKey) throws NoSuchObjectException{
        // The force flag goes to the helper, which decides what it overrides.
        pluggableHelper.deleteIntegratedApplication(plugId, isForceDelete);
    }

    /**
     * To search templates
     * @param pluggableComponentList
     * @param projectId
     * @param templateName
     * @param locale
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    public Map getTemplateContentDetail(ArrayList pluggableComponentList, String projectId,
            String templateName, String locale, UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        // The raw component list, project, template name and locale go to the helper; the returned
        // map is used as is.
        return pluggableHelper.getTemplateContentDetail(pluggableComponentList, projectId, templateName, locale);
    }

    /**
     * To list down all the templates available in the db
     * @param pluggableComponentList
     * @param projectId
     * @param locale
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    public Map getTemplateContentTypes(ArrayList pluggableComponentList,
            String projectId, String locale, UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        // Returns the helper's map of template types for the given components, project and locale.
        return pluggableHelper.getTemplateContentTypes(pluggableComponentList, projectId, locale);
    }

    /**
     *
     * @param inDep
     * @param inApp
     * @param iconKey
     * @param sessionKey
     * @return
     * @throws ObjectAlreadyExistsException
     * @throws RBACPermissionDeniedException
     * @throws InvalidApplicationProperties
     * @throws InvalidDeploymentProperties
     * @throws java.io.IOException
     */
    public PluggableComponentDO createIntegratedApplication(InputStream inDep, InputStream inApp, StoredFileKey iconKey, UserSessionKey... sessionKey)
            throws ObjectAlreadyExistsException, RBACPermissionDeniedException, InvalidApplicationProperties,
                    InvalidDeploymentProperties, IOException {
        // Parses both descriptor streams into an application object, sets the stored icon key, and
        // creates it through the plain overload, so the validating create is not used.
        PluggableComponentDO pluggableComponentDO = parseDescriptor(inDep, inApp);
        pluggableComponentDO.setIconKey(iconKey);
        return createIntegratedApplication(pluggableComponentDO);
    }

    /**
     *
     * @param inDep
     * @param inApp
     * @param iconFileKey
     * @param iconFileName
     * @param iconMimeType
     * @param iconFileSize
     * @param sessionKey
     * @return
     * @throws ObjectAlreadyExistsException
     * @throws RBACPermissionDeniedException
     * @throws InvalidApplicationProperties
     * @throws InvalidDeploymentProperties
     * @throws IOException
     */
    public PluggableComponentDO createIntegratedApplication(InputStream inDep, InputStream inApp, GuidKey iconFileKey,
            String iconFileName, String iconMimeType, long iconFileSize, UserSessionKey... sessionKey) throws ObjectAlreadyExistsException,
            RBACPermissionDeniedException, InvalidApplicationProperties, InvalidDeploymentProperties, IOException {
        // Here the icon metadata goes to the icon overload instead of being set on the parsed
        // object.
        PluggableComponentDO pluggableComponentDO = parseDescriptor(inDep, inApp);
        return createIntegratedApplication(pluggableComponentDO, iconFileKey, iconFileName, iconMimeType, iconFileSize);
    }

    /**
     * 
     * @param inDep
     * @param inApp
     * @param sessionKey
     * @return
     * @throws InvalidApplicationProperties
     * @throws InvalidDeploymentProperties
     * @throws IOException
     */
    public PluggableComponentDO parseDescriptor(InputStream inDep, InputStream inApp, UserSessionKey... sessionKey)
            throws InvalidApplicationProperties, InvalidDeploymentProperties, IOException {
        // Both streams are read by the helper; this method does not close either one.
        return pluggableHelper.parseDescriptor(inDep, inApp);
    }

    /**
     * 
     * @param inDep
     * @param inApp
     * @param componentKey
     * @param sessionKey
     * @return
     * @throws InvalidApplicationProperties
     * @throws InvalidDeploymentProperties
     * @throws IOException
     * @throws NoSuchObjectException
     */
    public PluggableComponentDO parseDescriptor(InputStream inDep, InputStream inApp, PluggableComponentKey componentKey,
    		UserSessionKey... sessionKey) throws InvalidApplicationProperties, InvalidDeploymentProperties, IOException,
    		NoSuchObjectException {
    	// Parses against an existing application key, which is why this overload also declares
    	// NoSuchObjectException.
    	return pluggableHelper.parseDescriptor(inDep, inApp, componentKey);
    }

    /**
     * 
     * @param paramIds
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    public PluggableComponentParameterDO[] getPluggableComponentSnippetParameters(List paramIds, UserSessionKey... sessionKey)
        throws NoSuchObjectException {
        // The list of parameter ids is raw-typed; the helper decides what element type it reads.
        return pluggableHelper.getPluggableComponentSnippetParameters(paramIds);
    }

    /**
     * Checks whether a snippet exists for the given plugID, app and action.
     *
     * @param plugId - Integrated App id
     * @param appName - Applications name
     * @param action - snippet action
     * @param sessionKey
     * @return - true if the snippet exists
     */
    public boolean snippetExists(String plugId, String appName, String action,
            UserSessionKey... sessionKey){
        return pluggableHelper.snippetExists(plugId, appName, action);
    }

    /**
     * To eval the localized string in message resource file.
     *
     * @param plugId
     * @param key
     *  message key
     * @param locale
     * @param sessionKey
     * @return
     */
    public String getLocalizedString(String plugId, String key, String locale,
            UserSessionKey... sessionKey){
        // Looks up the message key for the application and locale in the helper.
        return pluggableHelper.getLocalizedString(plugId, key, locale);
    }

    public void setPluggableAppMessageResource(String plugId, String locale,
        String key, String value, UserSessionKey... sessionKey){
        // Stores or updates one message-resource value for the application, locale and key.
        pluggableHelper.setPluggableAppMessageResource(plugId, locale, key, value);
    }

    /**
     * To get  parameter for config parameter name and  pluggable ID for one snippet
     *
     * @param integratedAppId
     * @param configParamName
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    public PluggableComponentParameterDO getPluggableComponentSnippetParameters(String integratedAppId,
            String configParamName, UserSessionKey... sessionKey)
                    throws NoSuchObjectException {
        // Finds one snippet parameter by application id and config parameter name.
        return pluggableHelper.getPluggableComponentSnippetParameters(integratedAppId, configParamName);
    }

    /**
     * @param integratedApplicationId
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    public PluggablePermissionDO getDefaultAccessPermissionView(
            String integratedApplicationId, UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        // Returns the application's default access permission view from the helper.
        return pluggableHelper.getDefaultAccessPermissionView(integratedApplicationId);
    }

    /**
     * To find associations of an integrated application with TF projects
     * @param integratedAppId
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    public List<String>findIntegratedAppProjectAssociations(String integratedAppId,
            UserSessionKey... sessionKey) throws NoSuchObjectException{
        // Returns the helper's list of project association strings for the application.
        return pluggableHelper.findIntegratedAppProjectAssociations(integratedAppId);
    }

    /**
     * To get id pattern for perticular application link
     * @param prefix
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    @ExcludeClassInterceptors
    public String getIdPatternByPrefix(String prefix, UserSessionKey... sessionKey) throws NoSuchObjectException{
    	// Also excluded from the class interceptors; returns the id pattern linked to the prefix.
    	return pluggableHelper.getIdPatternByPrefix(prefix);
    }

    /**
     * To get title of an integrated application object
     * @param intAppObjectId
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    public String getIntegratedAppObjectTitle(String intAppObjectId, UserSessionKey... sessionKey)
            throws NoSuchObjectException{
    	// Returns the title of an application object identified by its id.
    	return pluggableHelper.getIntegratedAppObjectTitle(intAppObjectId);
    }

    /**
     * To get project id by integrated application object
     * @param intAppObjectId
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    public String getProjectIdByIntegratedAppObjectId(String intAppObjectId,
            UserSessionKey... sessionKey) throws NoSuchObjectException{
    	// Returns the project id that owns the application object.
    	return pluggableHelper.getProjectIdByIntegratedAppObjectId(intAppObjectId);
    }

    public IntegratedAppSearchDataList getIntegratedAppSearchResults(
            SearchInfo searchInfo, String locale, UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        // Runs the search described by searchInfo through the helper and returns its result list.
        return pluggableHelper.getIntegratedAppSearchResults(searchInfo, locale);
    }

    /**
     * 
     * @param pcKey
     * @param configParams
     * @param sessionKey
     * @throws NoSuchObjectException
     * @throws IntegratedAppRemoteException
     */
    public void validateParametersForTemplatizedProject(PluggableComponentKey pcKey, Map configParams,
            UserSessionKey... sessionKey) throws NoSuchObjectException, IntegratedAppRemoteException {
        // Checks the given config parameters against the application for template-based projects;
        // failures from remote calls surface as IntegratedAppRemoteException.
        pluggableHelper.validateParametersForTemplatizedProject(pcKey, configParams);
    }

    /**
     *
     * @param integratedAppName
     * @param detailedSCMPreCommitDO
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     * @throws IntegratedAppRemoteException
     */
	public IntegratedAppPreCommitResponse detailedSCMPreCommit(String integratedAppName,
			DetailedSCMPreCommitDO detailedSCMPreCommitDO,
			UserSessionKey... sessionKey) throws NoSuchObjectException, IntegratedAppRemoteException {
		// Returns the helper's pre-commit response for the named application; the post-commit
		// counterpart below returns nothing.
		return pluggableHelper.detailedSCMPreCommit(integratedAppName, detailedSCMPreCommitDO);
	}

	/**
	 * 
	 * @param integratedAppName
	 * @param commitDO
	 * @param mRepositoryKey
	 * @param commitMessage
	 * @param associationsCreated
	 * @param sessionKey
	 * @throws NoSuchObjectException
	 * @throws IntegratedAppRemoteException
	 */
	public void detailedSCMPostCommit(
			String integratedAppName, CommitDO commitDO, RepositoryKey mRepositoryKey, String commitMessage,
			List associationsCreated, UserSessionKey... sessionKey) throws NoSuchObjectException, IntegratedAppRemoteException {
		 // Forwards commit data, repository key, message and created associations unchanged.
		 pluggableHelper.detailedSCMPostCommit(integratedAppName, commitDO, mRepositoryKey, commitMessage,
	    			associationsCreated);
	}
	
	public void clearIAFCache(UserSessionKey... sessionKey) {
	       // The helper clears the cache.
	       pluggableHelper.clearIAFCache();
	}

    /**
     * Creates the "generic" IAF category if it does not exist yet
     */
    private void createDefaultIAFCategory(){
        // Checks before creating, so a repeated start does not add a second "generic" category.
        if (!pluggableHelper.categoryExist("generic")){
            pluggableHelper.createIafCategory("generic");
        }
    }

    /**
     * 
     * @param sourceProjectKey
     * @param targetProjectKey
     * @param sessionKey
     * @throws NoSuchObjectException
     * @throws RBACPermissionDeniedException
     * @throws SfSystemException
     * @throws IntegratedAppDisabledException
     * @throws IntegratedAppRemoteException
     * @throws IntegratedAppPrefixAlreadyExistsException
     */
	@Override
	public void copyApplicationSettings(ProjectKey sourceProjectKey,
			ProjectKey targetProjectKey,
			UserSessionKey... sessionKey)
			throws NoSuchObjectException, RBACPermissionDeniedException,
			SfSystemException, IntegratedAppDisabledException,
			IntegratedAppRemoteException,
			IntegratedAppPrefixAlreadyExistsException {
		// Copies application settings from the source project to the target project in the helper;
		// prefix clashes surface as IntegratedAppPrefixAlreadyExistsException.
		pluggableHelper.copyApplicationSettings(sourceProjectKey, targetProjectKey);
	}

	/**
	 * 
	 * @param pluggableComponentId
	 * @param sessionsKey
	 * @return
	 */
    @Override
    public Collection<IAConfigParam> findSnippetConfigParameters(String pluggableComponentId,
            UserSessionKey... sessionsKey) {
        // Queries the repository directly, not through the helper, for parameters that belong to
        // snippets.
        return iAParamRepo.findSnippetConfigParameters(pluggableComponentId);
    }

    public IntegratedApplication getPluggableHandle(PluggableComponentKey pckey,
            UserSessionKey... sessionsKey) throws NoSuchObjectException {
        // Returns the stored application entity for the key.
        return pluggableHelper.getPluggableHandle(pckey);
    }

    public String getLinkPluggableComponent(String projectId, String plugId,
            UserSessionKey... sessionsKey) throws NoSuchObjectException {
        return pluggableHelper.getLinkPluggableComponent(projectId, plugId);
    }

    /**
     * Gets the Integration Category and its Page Size using the Map
     *
     * @param checkPermission
     * @param sessionsKey
     * @return Map
     */
    public Map<String, Integer> getCategoryAndPageSizeMap(boolean checkPermission, UserSessionKey... sessionsKey) {
        // Maps each category name to its page size as built by the helper.
        return pluggableHelper.getCategoryAndPageSizeMap(checkPermission);
    }

    public boolean hasAdminPermission(String plugId, UserSessionKey... sessionsKey) {
        return pluggableHelper.hasAdminPermission(plugId);
    }

    public PluggableComponentList listPluggableComponents(boolean checkPermission, UserSessionKey... sessionsKey)
            throws RBACPermissionDeniedException {
        // Forwards only the permission flag, with no category filter.
        return pluggableHelper.listPluggableComponents(checkPermission);
    }

    public Collection<IAProjectAssociation> findByLinkPluggableComponentPrefixAndProject(String prefix, String projectId,
            UserSessionKey... sessionsKey) throws NoSuchObjectException {
        // Finds project associations by prefix within one project.
        return pluggableHelper.findByLinkPluggableComponentPrefixAndProject(prefix, projectId);
    }

    public IntegratedApplication findByIntegratedApplicationId(
            String id, UserSessionKey... sessionsKey) throws NoSuchObjectException {
        return pluggableHelper.findByIntegratedApplicationId(id);
    }

    public void callScmPostCommit(String integratedAppId, String projectId, String userId,
            String systemId, String repositoryPath, String commitId, String commitMessage,
            String filesChanged, UserSessionKey... sessionKey) throws NoSuchObjectException, RemoteException, IntegratedAppFault{
        IntegratedApplication local = null;
        IntegratedAppServiceHelper iAppHelper = null;
        local = pluggableHelper.findByIntegratedApplicationId(integratedAppId);
        // Builds a new IntegratedAppServiceHelper from the stored application for each call, and
        // that helper makes the post-commit call. RemoteException and IntegratedAppFault pass
        // through unchanged.
        iAppHelper = new IntegratedAppServiceHelper(local);
        iAppHelper.callScmPostCommit(integratedAppId, projectId, userId, systemId, repositoryPath, commitId,
        		commitMessage, filesChanged);
    }

    public String callScmPreCommit(String integratedAppId, String projectId, String userId,
    		String[] ids, UserSessionKey... sessionKey) throws RemoteException, IntegratedAppFault, NoSuchObjectException{
        IntegratedApplication local = null;
        IntegratedAppServiceHelper iAppHelper = null;
        local = pluggableHelper.findByIntegratedApplicationId(integratedAppId);
        iAppHelper = new IntegratedAppServiceHelper(local);
        // Same pattern as the post-commit call, but returns the string the pre-commit call gives
        // back.
        return iAppHelper.callScmPreCommit(integratedAppId, projectId, userId, ids);
    }

	public IAProjectAssociation getIAProjectAssociation(String id, UserSessionKey... sessionKey) throws NoSuchObjectException {
		// Returns the project association entity for the id.
		return pluggableHelper.getIAProjectAssociation(id);
	}

    @Override
    public IntegratedApplication findByPluggableComponentUrl(String baseurl,
            UserSessionKey... sessionsKey) throws NoSuchObjectException {
        // Finds the application registered under the base URL; NoSuchObjectException comes from
        // the helper.
        return pluggableHelper.findByPluggableComponentUrl(baseurl);
    }

    @Override
    public Collection<IntegratedApplication> findByPluggableComponentName(String name,
            UserSessionKey... sessionsKey) {
        // Returns a collection rather than a single entity; the helper may return several matches
        // for the name.
        return pluggableHelper.findByPluggableComponentName(name);
    }

    @Override
    public Collection<IntegratedApplication> findByPluggableComponentPrefix(String prefix,
            UserSessionKey... sessionsKey) {
        // Returns the helper's collection of applications with the prefix.
        return pluggableHelper.findByPluggableComponentPrefix(prefix);
    }

    @Override
    public IAPermission findByPluggableIdAndPermission(String plugid, String perm,
            UserSessionKey... sessionsKey) throws NoSuchObjectException {
        // Finds one permission entity by application id and permission name.
        return pluggableHelper.findByPluggableIdAndPermission(plugid, perm);
    }

    @Override
    public IAPermission findByPlugIdAndDefaultPerm(String plugid, String defaultPerm,
            UserSessionKey... sessionsKey) throws NoSuchObjectException {
        // Finds one permission entity by application id and default permission.
        return pluggableHelper.findByPlugIdAndDefaultPerm(plugid, defaultPerm);
    }

    @Override
    public Collection<IAMessageResource> findMessageResourceStringsByIntegratedApplication(String plugId,
            UserSessionKey... sessionsKey) {
        // Returns all message resource entries stored for the application.
        return pluggableHelper.findMessageResourceStringsByIntegratedApplication(plugId);
    }

    @Override
    public Collection<IAConfigSnippet> findPluggableComponentSnippets(String pluggableComponentId,
            UserSessionKey... sessionsKey) {
        // Same snippet query that startup runs through the repository, but routed through the
        // helper.
        return pluggableHelper.findPluggableComponentSnippets(pluggableComponentId);
    }

    @Override
    public Collection<IAPermission> findAllPermissions(String plugId,
            UserSessionKey... sessionsKey) {
        // Returns every permission entity the helper finds for the application.
        return pluggableHelper.findAllPermissions(plugId);
    }

    @Override
    public Collection<IAConfigParam> findGlobalConfigParameters(String pluggableComponentId,
            UserSessionKey... sessionsKey) {
        // Returns the application's global config parameters.
        return pluggableHelper.findGlobalConfigParameters(pluggableComponentId);
    }

    @Override
    public Collection<IAConfigParam> findNonSnippetConfigParameters(String pluggableComponentId,
            UserSessionKey... sessionsKey) {
        // Returns the config parameters that are not tied to snippets, the counterpart of
        // findSnippetConfigParameters.
        return pluggableHelper.findNonSnippetConfigParameters(pluggableComponentId);
    }

    @Override
    public Collection<IAConfigParamOption> findPluggableComponentParameterValues(String pluggableComponentParameterId,
            UserSessionKey... sessionsKey) {
        // Returns the selectable option values for one config parameter.
        return pluggableHelper.findPluggableComponentParameterValues(pluggableComponentParameterId);
    }

    @Override
    public IntegratedAppCategory findById(String pk,
            UserSessionKey... sessionsKey) throws NoSuchObjectException {
        // Looks a category up by primary key.
        return pluggableHelper.findById(pk);
    }

    /**
     * 
     * @param linkPlugCompKey
     * @param projectLocal
     * @param isForceDelete
     * @param sessionKey
     * @throws NoSuchObjectException
     */
    public void removeProjectIntegratedApplication(LinkPluggableComponentFolderKey linkPlugCompKey, Project projectLocal,
            boolean isForceDelete, UserSessionKey... sessionKey) throws NoSuchObjectException {
        // Takes an already loaded Project, unlike the key-only overload, which gets the project
        // from the association.
        pluggableHelper.removeProjectIntegratedApplication(linkPlugCompKey,projectLocal, isForceDelete);
    }

    /**
     * 
     * @param projectLocal
     * @param pcKey
     * @param prefix
     * @param sessionKey
     * @throws RBACPermissionDeniedException
     */
    public void enablePluggableComponentToProjectGroup(Project projectLocal, PluggableComponentKey pcKey,
            String prefix, UserSessionKey... sessionKey) throws RBACPermissionDeniedException, NoSuchObjectException {
        // Enables the application for a project group, the case enablePluggableComponent rejects.
        // No admin roles are granted in this method.
        pluggableHelper.enablePluggableComponentToProjectGroup(
                projectLocal, pcKey, prefix);
    }


	public IntegratedApplication getIntegratedApplication(String plugId, UserSessionKey... sessionsKey)
			throws NoSuchObjectException {
        IntegratedApplication integratedApplication = null;
        try {
        	// NoResultException from the repository becomes NoSuchObjectException carrying the id;
        	// whatever find returns otherwise is returned unchanged.
        	integratedApplication = iARepo.find(plugId);
        	return integratedApplication;
        } catch (NoResultException nre) {
            throw new NoSuchObjectException(plugId, nre);
        }
	}

	public Collection<IAPermission> findByPluggableComponentId(String plugId,
			UserSessionKey... sessionsKey) {
		// Queries the permission repository directly for the application's permissions.
		return iAPermRepo.findByPluggableComponentId(plugId);
	}

	public void removeRecentAccess(IARecentAccessObj recentAccess,
			UserSessionKey... sessionsKey) {
		// Removes the given entity through the repository without looking it up first.
		iARecentAccessRepo.remove(recentAccess);
	}

	public IARecentAccessObj findRecentAccessById(String pk,
			UserSessionKey... sessionsKey) throws NoSuchObjectException {
        IARecentAccessObj iARecentAccessObj = null;
        try{
        	// Same mapping as getIntegratedApplication: NoResultException becomes
        	// NoSuchObjectException carrying the key.
        	iARecentAccessObj = iARecentAccessRepo.find(pk);
        	return iARecentAccessObj;
        } catch (NoResultException nre) {
            throw new NoSuchObjectException(pk, nre);
        }
	}

	public IARecentAccessObj create(RecentAccessKey recentAccessKey, String title,
			UserSessionKey... sessionsKey) {
		// Creates a recent-access record from the key and title and returns the new entity.
		return iARecentAccessRepo.create(recentAccessKey,title);
	}

    public ToolMapping createToolMapping(String id, String toolId, UserSessionKey... sessionsKey)
			throws ObjectAlreadyExistsException {
        // Maps the id to the tool id; an existing mapping surfaces as ObjectAlreadyExistsException
        // from the helper.
        return pluggableHelper.createToolMapping(id, toolId);
    }

    public ToolMapping findToolMappingById(String id,
            UserSessionKey... sessionsKey) throws NoSuchObjectException {
        // Finds a tool mapping by its id; the lookup below uses the tool id instead.
        return pluggableHelper.findToolMappingById(id);
    }

    public ToolMapping findToolMappingByToolId(String toolId,
            UserSessionKey... sessionsKey) throws NoSuchObjectException {
        return pluggableHelper.findToolMappingByToolId(toolId);
    }

    public void deleteToolMappingById(String id,
            UserSessionKey... sessionsKey) {
        // Deletes by id and declares no exception for an id that does not exist.
        pluggableHelper.deleteToolMappingById(id);
    }

    public List<ToolMapping> findToolMappingsByToolIds(List<String> toolIds,
            UserSessionKey... sessionsKey) {
        // Returns the mappings for all the given tool ids in one list.
        return pluggableHelper.findToolMappingsByToolIds(toolIds);
    }

    public boolean isPluggableComponentAccessible(String plugName,
            UserSessionKey... sessionsKey) throws NoSuchObjectException {
        // Reports whether the named application is accessible; an unknown name can surface as
        // NoSuchObjectException.
        return pluggableHelper.isPluggableComponentAccessible(plugName);
    }
}
