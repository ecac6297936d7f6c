package com.galroto.ctf.pluggable.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.core.model.Project;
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
import com.galroto.teamforge.ia.IntegratedAppFault;
import com.jalvinex.sf.server.apps.pluggable.InvalidApplicationProperties;
import com.jalvinex.sf.server.apps.pluggable.InvalidDeploymentProperties;
import com.jalvinex.sf.server.apps.search.SearchInfo;
import com.jalvinex.sf.server.common.pluggable.IntegratedAppPreCommitResponse;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppDisabledException;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppPrefixAlreadyExistsException;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppRemoteException;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppSearchDataList;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentList;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentList;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentParameterDO;
import com.jalvinex.sf.server.services.pluggable.PluggablePermissionDO;
import com.jalvinex.sf.server.services.scm.CommitDO;
import com.jalvinex.sf.server.services.scm.DetailedSCMPreCommitDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.LinkPluggableComponentFolderKey;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.PluggableComponentKey;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Local business interface of the PluggableServiceImpl session bean.
 */
public interface PluggableService {

    /**
     * @param projectId
     * @param rootFolderId
     * @param sessionKey
     */
    void enableApplication(ProjectKey projectId, FolderKey rootFolderId, UserSessionKey... sessionKey);

    /**
     * @param pluggableComponentDO
     * @param sessionKey
     * @return
     * @throws ObjectAlreadyExistsException
     */
    PluggableComponentDO createIntegratedApplication(PluggableComponentDO pluggableComponentDO,
            UserSessionKey... sessionKey) throws ObjectAlreadyExistsException;

    /**
     * @param pluggableComponentDO
     * @param iconFileKey
     * @param iconFileName
     * @param iconMimeType
     * @param iconFileSize
     * @param sessionKey
     * @return
     * @throws ObjectAlreadyExistsException
     */
    PluggableComponentDO createIntegratedApplication(PluggableComponentDO pluggableComponentDO, GuidKey iconFileKey,
            String iconFileName, String iconMimeType, long iconFileSize, UserSessionKey... sessionKey)
            throws ObjectAlreadyExistsException;

    /**
     * @param pluggableComponentDO
     * @param sessionKey
     * @return
     * @throws ObjectAlreadyExistsException
     * @throws InvalidDeploymentProperties
     * @throws InvalidApplicationProperties
     */
    PluggableComponentDO validateAndCreateIntegratedApplication(PluggableComponentDO pluggableComponentDO,
            UserSessionKey... sessionKey) throws ObjectAlreadyExistsException, InvalidDeploymentProperties,
            InvalidApplicationProperties;

    /**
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
    PluggableComponentDO validateAndCreateIntegratedApplication(PluggableComponentDO pluggableComponentDO,
            GuidKey iconFileKey, String iconFileName, String iconMimeType, long iconFileSize,
            UserSessionKey... sessionKey) throws ObjectAlreadyExistsException, InvalidDeploymentProperties,
            InvalidApplicationProperties;

    /**
     * @param pluggableAppKey
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    PluggableComponentDO getPluggableAppData(PluggableComponentKey pluggableAppKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * @param pluggableAppKey
     * @param projectId
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    PluggableComponentDO getPluggableAppData(PluggableComponentKey pluggableAppKey, String projectId,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * @param prefix
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    PluggableComponentDO getPluggableAppData(String prefix, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * @param pluggableAppKey
     * @param projectId
     * @param locale
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    String[] getPageComponentParameters(PluggableComponentKey pluggableAppKey, String projectId, String locale,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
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
    String getPageComponentContent(PluggableComponentKey plugAppKey, String projectLinkId, String inputParam,
            String projectId, int itemsPerPage, String locale, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * @param sessionKey
     * @return
     * @throws RBACPermissionDeniedException
     */
    PluggableComponentList listPluggableComponents(UserSessionKey... sessionKey) throws RBACPermissionDeniedException;

    PluggableComponentList listPluggableComponents(String category, boolean checkPermission,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException;

    /**
     * To retrieve the list of all the prefixes from the available pluggable components
     * @param upperCase
     *  if true return the all upper case prefixes else return in lower case
     * @param sessionKey
     * @return
     *  return all the prefixes in upper or lower case
     */
    Set<String> listAllPrefixes(boolean upperCase, UserSessionKey... sessionKey);

    /**
     * @param sessionKey
     * @return
     * @throws RBACPermissionDeniedException
     */
    LinkPluggableComponentList listProjectPluggableComponents(UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException;

    void start(ServiceMetaData serviceInfo) throws SfApplicationException;

    String status(ServiceMetaData serviceInfo) throws SfApplicationException;

    /**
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
    NamedValues enablePluggableComponent(ProjectKey projectId, PluggableComponentKey pcKey,
            PluggableComponentParameterDO[] plugCompParamDO, String prefix, UserSessionKey... sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException, IntegratedAppDisabledException;

    /**
     * @param projectId
     * @param plugName
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     * @throws RBACPermissionDeniedException
     * @throws IntegratedAppDisabledException
     */
    NamedValues enablePluggableComponent(ProjectKey projectId, String plugName, UserSessionKey... sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException, IntegratedAppDisabledException;

    /**
     * @param linkPlugCompKey
     * @param sessionKey
     * @throws NoSuchObjectException
     * @throws RBACPermissionDeniedException
     */
    void removeProjectIntegratedApplication(LinkPluggableComponentFolderKey linkPlugCompKey,
            UserSessionKey... sessionKey) throws NoSuchObjectException, RBACPermissionDeniedException;

    /**
     * @param linkPlugCompKey
     * @param isForceDelete
     * @param sessionKey
     * @throws NoSuchObjectException
     * @throws RBACPermissionDeniedException
     */
    void removeProjectIntegratedApplication(LinkPluggableComponentFolderKey linkPlugCompKey, boolean isForceDelete,
            UserSessionKey... sessionKey) throws NoSuchObjectException, RBACPermissionDeniedException;

    /**
     * @param projectId
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     * @throws RBACPermissionDeniedException
     */
    LinkPluggableComponentList listPluggableComponents(ProjectKey projectId, UserSessionKey... sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException;

    LinkPluggableComponentList listPluggableComponents(ProjectKey projectKey, boolean ignoreCheck,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, NoSuchObjectException;

    Map getPluggablePermission(HashMap plugMap, UserSessionKey... sessionKey);

    Map getAdminPluggablePermission(HashMap plugMap, UserSessionKey... sessionKey);

    PluggablePermissionDO getPluggablePermission(String plugId, String permission, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * @param permissionId
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    PluggablePermissionDO getPluggablePermission(String permissionId, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    String getPlugIdByBaseUrl(String baseUrl, UserSessionKey... sessionKey);

    /**
     * @param projectId
     * @param plugId
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    String getLinkIdByProjectAndPlugId(String projectId, String plugId, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    String getBaseUrlByPlugName(String plugName, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * @param linkId
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    String getBaseUrlByLinkId(String linkId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * @param linkId
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    String getPlugIdByLinkId(String linkId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * @param linkId
     * @param sessionKey
     * @return
     */
    String getProjectIdByLinkId(String linkId, UserSessionKey... sessionKey);

    String getPlugIdByPrefix(String prefix, UserSessionKey... sessionKey) throws NoSuchObjectException;

    String getLinkIdByPlugName(String projectKey, String plugName, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    StoredFileDO getPluggableApplicationIconData(PluggableComponentKey pluggableComponentKey,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    PluggableComponentParameterDO[] getProjectConfigParameterData(LinkPluggableComponentFolderKey linkPlugKey,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    String getProjectIntegratedAppName(LinkPluggableComponentFolderKey key, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    NamedValues editProjectConfigurationParameters(PluggableComponentParameterDO[] plugCompParamDO, String plugId,
            ProjectKey projectKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    Boolean isPrefixExists(String prefix, UserSessionKey... sessionKey);

    /**
     * Method for finding/listing all duplicate prefixes for a given prefix
     * @param prefix
     * @param sessionKey
     * @return
     */
    String findAllDuplicatePrefixes(String prefix, UserSessionKey... sessionKey);

    String getProjectIdByPrefix(String prefix, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Method for getting prefix for given projectAssociationID (linkId)
     * @param linkId
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    String getPrefixByLinkId(String linkId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    String getPlugIdByPlugName(String plugName, UserSessionKey... sessionKey) throws NoSuchObjectException;

    void validateAndEditIntegratedApplication(PluggableComponentDO pluggableComponentDO, UserSessionKey... sessionKey)
            throws NoSuchObjectException, IntegratedAppDisabledException, ObjectAlreadyExistsException,
            InvalidDeploymentProperties, InvalidApplicationProperties;

    void editIntegratedApplication(PluggableComponentDO compDO, UserSessionKey... sessionKey)
            throws NoSuchObjectException, IntegratedAppDisabledException;

    void editIntegratedApplication(String integratedAppId, InputStream inDep, InputStream inApp, StoredFileKey iconKey,
            UserSessionKey... sessionKey) throws NoSuchObjectException, IntegratedAppDisabledException,
            InvalidApplicationProperties, InvalidDeploymentProperties, IOException;

    void setIntegratedApplicationIcon(String integratedAppId, GuidKey iconFileKey, String iconFileName,
            String iconMimeType, long iconFileSize, UserSessionKey... sessionKey) throws NoSuchObjectException;

    void addOperationClusters(String plugId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * @param linkId
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    String findIntegratedAppIdByLinkId(String linkId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * @param integratedAppId
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    List getProjectsByIntegratedAppId(String integratedAppId, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    String getPCEInputTypeByPlugName(String plugName, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * To get Permission By Default MappedTo in the integrated application
     * @param integratedAppId
     * @param dapMappedTo
     *  default map to the permission
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    String getPermissionByDefaultMappedTo(String integratedAppId, String dapMappedTo, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * To  enable & disable an integrated application
     * @param plugId
     * @param isEnable
     *  if true, enable the application else disable
     * @param sessionKey
     * @throws NoSuchObjectException
     */
    void enableOrDisableAnIntegratedApplication(String plugId, boolean isEnable, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * To delete an integrated application
     * @param plugId
     * @param sessionKey
     * @throws NoSuchObjectException
     */
    void deleteIntegratedApplication(String plugId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * To delete an integrated application
     * @param plugId
     * @param isForceDelete
     * @param sessionKey
     * @throws NoSuchObjectException
     */
    void deleteIntegratedApplication(String plugId, boolean isForceDelete, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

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
    Map getTemplateContentDetail(ArrayList pluggableComponentList, String projectId, String templateName, String locale,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * To list down all the templates available in the db
     * @param pluggableComponentList
     * @param projectId
     * @param locale
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    Map getTemplateContentTypes(ArrayList pluggableComponentList, String projectId, String locale,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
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
    PluggableComponentDO createIntegratedApplication(InputStream inDep, InputStream inApp, StoredFileKey iconKey,
            UserSessionKey... sessionKey) throws ObjectAlreadyExistsException, RBACPermissionDeniedException,
            InvalidApplicationProperties, InvalidDeploymentProperties, IOException;

    /**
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
    PluggableComponentDO createIntegratedApplication(InputStream inDep, InputStream inApp, GuidKey iconFileKey,
            String iconFileName, String iconMimeType, long iconFileSize, UserSessionKey... sessionKey)
            throws ObjectAlreadyExistsException, RBACPermissionDeniedException, InvalidApplicationProperties,
            InvalidDeploymentProperties, IOException;

    /**
     * @param inDep
     * @param inApp
     * @param sessionKey
     * @return
     * @throws InvalidApplicationProperties
     * @throws InvalidDeploymentProperties
     * @throws IOException
     */
    PluggableComponentDO parseDescriptor(InputStream inDep, InputStream inApp, UserSessionKey... sessionKey)
            throws InvalidApplicationProperties, InvalidDeploymentProperties, IOException;

    /**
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
    PluggableComponentDO parseDescriptor(InputStream inDep, InputStream inApp, PluggableComponentKey componentKey,
            UserSessionKey... sessionKey) throws InvalidApplicationProperties, InvalidDeploymentProperties, IOException,
            NoSuchObjectException;

    /**
     * @param paramIds
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    PluggableComponentParameterDO[] getPluggableComponentSnippetParameters(List paramIds, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Checks whether a snippet exists for the given plugID, app and action.
     *
     * @param plugId - Integrated App id
     * @param appName - Applications name
     * @param action - snippet action
     * @param sessionKey
     * @return - true if the snippet exists
     */
    boolean snippetExists(String plugId, String appName, String action, UserSessionKey... sessionKey);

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
    String getLocalizedString(String plugId, String key, String locale, UserSessionKey... sessionKey);

    void setPluggableAppMessageResource(String plugId, String locale, String key, String value,
            UserSessionKey... sessionKey);

    /**
     * To get  parameter for config parameter name and  pluggable ID for one snippet
     *
     * @param integratedAppId
     * @param configParamName
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    PluggableComponentParameterDO getPluggableComponentSnippetParameters(String integratedAppId, String configParamName,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * @param integratedApplicationId
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    PluggablePermissionDO getDefaultAccessPermissionView(String integratedApplicationId, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * To find associations of an integrated application with projects
     * @param integratedAppId
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    List<String> findIntegratedAppProjectAssociations(String integratedAppId, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * To get id pattern for perticular application link
     * @param prefix
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    String getIdPatternByPrefix(String prefix, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * To get title of an integrated application object
     * @param intAppObjectId
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    String getIntegratedAppObjectTitle(String intAppObjectId, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * To get project id by integrated application object
     * @param intAppObjectId
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     */
    String getProjectIdByIntegratedAppObjectId(String intAppObjectId, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    IntegratedAppSearchDataList getIntegratedAppSearchResults(SearchInfo searchInfo, String locale,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * @param pcKey
     * @param configParams
     * @param sessionKey
     * @throws NoSuchObjectException
     * @throws IntegratedAppRemoteException
     */
    void validateParametersForTemplatizedProject(PluggableComponentKey pcKey, Map configParams,
            UserSessionKey... sessionKey) throws NoSuchObjectException, IntegratedAppRemoteException;

    /**
     * @param integratedAppName
     * @param detailedSCMPreCommitDO
     * @param sessionKey
     * @return
     * @throws NoSuchObjectException
     * @throws IntegratedAppRemoteException
     */
    IntegratedAppPreCommitResponse detailedSCMPreCommit(String integratedAppName,
            DetailedSCMPreCommitDO detailedSCMPreCommitDO, UserSessionKey... sessionKey) throws NoSuchObjectException,
            IntegratedAppRemoteException;

    /**
     * @param integratedAppName
     * @param commitDO
     * @param mRepositoryKey
     * @param commitMessage
     * @param associationsCreated
     * @param sessionKey
     * @throws NoSuchObjectException
     * @throws IntegratedAppRemoteException
     */
    void detailedSCMPostCommit(String integratedAppName, CommitDO commitDO, RepositoryKey mRepositoryKey,
            String commitMessage, List associationsCreated, UserSessionKey... sessionKey) throws NoSuchObjectException,
            IntegratedAppRemoteException;

    void clearIAFCache(UserSessionKey... sessionKey);

    /**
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
    void copyApplicationSettings(ProjectKey sourceProjectKey, ProjectKey targetProjectKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException, SfSystemException,
            IntegratedAppDisabledException, IntegratedAppRemoteException, IntegratedAppPrefixAlreadyExistsException;

    /**
     * @param pluggableComponentId
     * @param sessionsKey
     * @return
     */
    Collection<IAConfigParam> findSnippetConfigParameters(String pluggableComponentId, UserSessionKey... sessionsKey);

    IntegratedApplication getPluggableHandle(PluggableComponentKey pckey, UserSessionKey... sessionsKey)
            throws NoSuchObjectException;

    String getLinkPluggableComponent(String projectId, String plugId, UserSessionKey... sessionsKey)
            throws NoSuchObjectException;

    /**
     * Gets the Integration Category and its Page Size using the Map
     *
     * @param checkPermission
     * @param sessionsKey
     * @return Map
     */
    Map<String, Integer> getCategoryAndPageSizeMap(boolean checkPermission, UserSessionKey... sessionsKey);

    boolean hasAdminPermission(String plugId, UserSessionKey... sessionsKey);

    PluggableComponentList listPluggableComponents(boolean checkPermission, UserSessionKey... sessionsKey)
            throws RBACPermissionDeniedException;

    Collection<IAProjectAssociation> findByLinkPluggableComponentPrefixAndProject(String prefix, String projectId,
            UserSessionKey... sessionsKey) throws NoSuchObjectException;

    IntegratedApplication findByIntegratedApplicationId(String id, UserSessionKey... sessionsKey)
            throws NoSuchObjectException;

    void callScmPostCommit(String integratedAppId, String projectId, String userId, String systemId,
            String repositoryPath, String commitId, String commitMessage, String filesChanged,
            UserSessionKey... sessionKey) throws NoSuchObjectException, RemoteException, IntegratedAppFault;

    String callScmPreCommit(String integratedAppId, String projectId, String userId, String[] ids,
            UserSessionKey... sessionKey) throws RemoteException, IntegratedAppFault, NoSuchObjectException;

    IAProjectAssociation getIAProjectAssociation(String id, UserSessionKey... sessionKey) throws NoSuchObjectException;

    IntegratedApplication findByPluggableComponentUrl(String baseurl, UserSessionKey... sessionsKey)
            throws NoSuchObjectException;

    Collection<IntegratedApplication> findByPluggableComponentName(String name, UserSessionKey... sessionsKey);

    Collection<IntegratedApplication> findByPluggableComponentPrefix(String prefix, UserSessionKey... sessionsKey);

    IAPermission findByPluggableIdAndPermission(String plugid, String perm, UserSessionKey... sessionsKey)
            throws NoSuchObjectException;

    IAPermission findByPlugIdAndDefaultPerm(String plugid, String defaultPerm, UserSessionKey... sessionsKey)
            throws NoSuchObjectException;

    Collection<IAMessageResource> findMessageResourceStringsByIntegratedApplication(String plugId,
            UserSessionKey... sessionsKey);

    Collection<IAConfigSnippet> findPluggableComponentSnippets(String pluggableComponentId,
            UserSessionKey... sessionsKey);

    Collection<IAPermission> findAllPermissions(String plugId, UserSessionKey... sessionsKey);

    Collection<IAConfigParam> findGlobalConfigParameters(String pluggableComponentId, UserSessionKey... sessionsKey);

    Collection<IAConfigParam> findNonSnippetConfigParameters(String pluggableComponentId, UserSessionKey... sessionsKey);

    Collection<IAConfigParamOption> findPluggableComponentParameterValues(String pluggableComponentParameterId,
            UserSessionKey... sessionsKey);

    IntegratedAppCategory findById(String pk, UserSessionKey... sessionsKey) throws NoSuchObjectException;

    /**
     * @param linkPlugCompKey
     * @param projectLocal
     * @param isForceDelete
     * @param sessionKey
     * @throws NoSuchObjectException
     */
    void removeProjectIntegratedApplication(LinkPluggableComponentFolderKey linkPlugCompKey, Project projectLocal,
            boolean isForceDelete, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * @param projectLocal
     * @param pcKey
     * @param prefix
     * @param sessionKey
     * @throws RBACPermissionDeniedException
     */
    void enablePluggableComponentToProjectGroup(Project projectLocal, PluggableComponentKey pcKey, String prefix,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, NoSuchObjectException;

    IntegratedApplication getIntegratedApplication(String plugId, UserSessionKey... sessionsKey)
            throws NoSuchObjectException;

    Collection<IAPermission> findByPluggableComponentId(String plugId, UserSessionKey... sessionsKey);

    void removeRecentAccess(IARecentAccessObj recentAccess, UserSessionKey... sessionsKey);

    IARecentAccessObj findRecentAccessById(String pk, UserSessionKey... sessionsKey) throws NoSuchObjectException;

    IARecentAccessObj create(RecentAccessKey recentAccessKey, String title, UserSessionKey... sessionsKey);

    ToolMapping createToolMapping(String id, String toolId, UserSessionKey... sessionsKey)
            throws ObjectAlreadyExistsException;

    ToolMapping findToolMappingById(String id, UserSessionKey... sessionsKey) throws NoSuchObjectException;

    ToolMapping findToolMappingByToolId(String toolId, UserSessionKey... sessionsKey) throws NoSuchObjectException;

    void deleteToolMappingById(String id, UserSessionKey... sessionsKey);

    List<ToolMapping> findToolMappingsByToolIds(List<String> toolIds, UserSessionKey... sessionsKey);

    boolean isPluggableComponentAccessible(String plugName, UserSessionKey... sessionsKey) throws NoSuchObjectException;
}
