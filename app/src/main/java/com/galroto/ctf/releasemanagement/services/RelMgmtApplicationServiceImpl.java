/*
 * Implements the release-management service for a project's applications. Each application is a
 * folder under a shared release-management folder, paired with an Application row of the same id
 * that holds status, icon, folder link and orchestrate source ids, plus attribute, component,
 * custom field and per-project status records. Public operations resolve the application folder,
 * check VIEW or ADMIN on its project through validateUserHasPermission, run applicationValidator
 * checks, change the repositories and then publish a FolderEvent. Updates take a snapshot through
 * getOriginalDetails before changing anything, so the event can compare the old and new
 * ApplicationDO. Component changes are mirrored to orchestrate by resending the application's
 * whole component list. The singleton uses bean-managed concurrency and has no fields other than
 * its injected collaborators.
 */
package com.galroto.ctf.releasemanagement.services;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.application.domain.ApplicationAttributeRepository;
import com.galroto.ctf.application.domain.ApplicationComponentRepository;
import com.galroto.ctf.application.domain.ApplicationRepository;
import com.galroto.ctf.application.domain.ApplicationStatusRepository;
import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.annotation.RequiredLicenseTypes;
import com.galroto.ctf.common.exceptions.EnumEnvironmentErrorCodes;
import com.galroto.ctf.common.exceptions.InvalidApplicationException;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.OrchestrateException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.interceptor.LicenseInterceptor;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.common.server.application.domain.Application;
import com.galroto.ctf.common.server.application.domain.ApplicationAttribute;
import com.galroto.ctf.common.server.application.domain.ApplicationComponent;
import com.galroto.ctf.common.server.application.domain.ApplicationComponentDO;
import com.galroto.ctf.common.server.application.domain.ApplicationStatus;
import com.galroto.ctf.common.server.application.domain.SimpleApplStatusDO;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.core.ejb.impl.FolderHelperBean;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.ejb.TransactionService;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.field.service.FolderLayoutService;
import com.galroto.ctf.releasemanagement.domain.ApplPackageRepository;
import com.galroto.ctf.releasemanagement.orchestrate.RelMgmtOrchestrateHelper;
import com.galroto.ctf.releasemanagement.service.RelMgmtApplicationService;
import com.galroto.ctf.server.application.jpa.JPAApplicationAttribute;
import com.galroto.ctf.server.application.jpa.JPAApplicationComponent;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.apps.sfmain.core.CoreUtil;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.application.ApplicationDO;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.field.DisabledAndRequiredException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldValueAlreadyExistsException;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.FieldValueRequiredException;
import com.jalvinex.sf.server.services.field.HiddenAndRequiredException;
import com.jalvinex.sf.server.services.field.InvalidDefaultFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFieldPatternException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFlagFieldHierarchyException;
import com.jalvinex.sf.server.services.field.InvalidParentFieldException;
import com.jalvinex.sf.server.services.field.NoMoreFlexFieldsAvailableException;
import com.jalvinex.sf.server.services.tracker.CannotDisableFieldException;
import com.jalvinex.sf.server.types.ApplicationKey;
import com.jalvinex.sf.server.types.ApplicationType;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ObjectTypeKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ReleaseManagementApplication;
import com.jalvinex.sf.server.types.ReleaseMgmtAppFolderKey;
import com.jalvinex.sf.server.types.ReleaseMgmtAppFolderType;
import com.jalvinex.sf.server.types.SfNameHandler;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.ExcludeClassInterceptors;
import javax.interceptor.Interceptors;

/**
 * Application Service Bean. This class implements the business logic related to Application Information.
 */

@Profiled
@Singleton
@Local(RelMgmtApplicationService.class)
@Interceptors({SessionInterceptor.class, LicenseInterceptor.class})
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@RequiredLicenseTypes(LicenseType.DEVOPS)
public class RelMgmtApplicationServiceImpl extends Service implements RelMgmtApplicationService {

    // Holds the Application rows (status, icon, folder link, orchestrate ids), looked up by the
    // same guid as the application's folder.
    @Inject
    private ApplicationRepository applicationRepository;
    @Inject
    private ApplicationAttributeRepository applicationAttributeRepository;
    @Inject
    private ApplicationComponentRepository applicationComponentRepository;
    @Inject
    private ApplicationStatusRepository applicationStatusRepository;
    @Inject
    private CoreService coreService;
    @Inject
    private TransactionService transactionService;
    // Creates and updates the orchestrate source that mirrors an application's components; only
    // create and updateOrchestrateAssociation call it.
    @Inject
    private RelMgmtOrchestrateHelper orchestrateHelper;
    // Carries the field, name, project, status and package-type checks; each signals failure by
    // throwing InvalidApplicationException rather than returning a flag.
    @Inject
    private ApplicationValidator applicationValidator;
    @Inject
    private ApplicationRegistryService applicationRegistryService;
    // Answers the general-permission question that validateUserHasPermission asks for a project
    // path.
    @Inject
    private AccessControlService accessControlService; 
    @Inject
    private FieldService fieldService;
    @Inject
    private FolderLayoutService folderLayoutService;
    // Used only by deleteField, to refuse deleting a field that a package still uses.
    @Inject
    private ApplPackageRepository applPackageRepository;
    // Used only by prepareForDeleteApplication, to read the folder data for the delete event.
    @Inject
    private FolderHelperBean folderHelper;
    @Inject
    private Logger logger;

    /**
     * Creates the Application.
     * @param projectId
     * @param title
     * @param status
     * @param description
     * @param folderType
     * @param folderId
     * @param icon
     * @param attributes
     * @param components
     * @param userSessionKey
     * @return ApplicationDO
     * @throws InvalidApplicationException InvalidApplicationException
     * @throws PermissionDeniedException PermissionDeniedException
     * @throws OrchestrateException OrchestrateException
     */
    public ApplicationDO create(String projectId, String title, String status, String description, String folderType,
            String folderId, String icon, Map<String, String> attributes, List<ApplicationComponentDO> components,
            UserSessionKey... userSessionKey)
            throws InvalidApplicationException, PermissionDeniedException, OrchestrateException {
        // Permission and input checks run before anything is written or sent to orchestrate, so a
        // rejected request leaves no orchestrate source, Application row or folder behind.
        validateUserHasPermission(projectId, ApplicationType.CATEGORY_ADMIN.ADMIN);
        applicationValidator.validateFields(icon, new ProjectKey(projectId), title);
        applicationValidator.validateStatusField(status, projectId);
        ApplicationDO applicationDO = new ApplicationDO();
        List<String> attrNames = new ArrayList<String>();
        List<String> componentnames = new ArrayList<String>();
        // Filled by the orchestrate call with the source key at index 0 and the orchestrate source
        // id at index 1; both are stored on the Application row and copied onto the returned DO.
        String[] orchSources = null;
        try {
            // Only this call passes the caller's session keys on; any exception it throws is
            // logged and rethrown as OrchestrateException, so the lines below run only after the
            // source exists.
            orchSources = orchestrateHelper.createApplicationSourceAssociation(projectId, title, components,
                    userSessionKey);
        }
        catch (Exception e) {
            logger.error("Error creating a source in orchestrate.", e);
            throw new OrchestrateException(e);
        }

        // The Application row is created before attributes and components because each of them
        // needs the new application id as its owner.
        Application application = applicationRepository.create(status, folderType, folderId, icon, orchSources[0],
                orchSources[1]);
        applicationDO.setId(new ApplicationKey(application.getId()));
        applicationDO.setStatus(application.getStatus());
        applicationDO.setFolderType(application.getFolderType());
        applicationDO.setFolderId(application.getFolderId());
        applicationDO.setIcon(application.getIcon());
        applicationDO.setSourceKey(orchSources[0]);
        applicationDO.setOrchSourceId(orchSources[1]);
        List<ApplicationAttribute> appAttributes = new LinkedList<ApplicationAttribute>();
        List<ApplicationComponent> appComponents = new LinkedList<ApplicationComponent>();
        // A null map just leaves the attribute list empty. Each name is added to attrNames only
        // after its record is created, so the duplicate check in the private
        // createApplicationAttribute compares against names already stored in this call.
        if (attributes != null) {
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                appAttributes.add(createApplicationAttribute(entry.getKey(), entry.getValue(),
                        application.getId(), attrNames, userSessionKey));
                attrNames.add(entry.getKey());
            }
        }
        if (components != null) {
            // Components come as a list, so a name can repeat: for components "web", "db", "web"
            // the third call finds "web" in componentnames and throws appCompErrCode1001 after the
            // first two records are already created. A null list is skipped.
            for (ApplicationComponentDO component : components) {
                appComponents.add(createApplicationComponent(component.getName(), component.getSource(),
                        component.getDescription(), application.getId(), componentnames, projectId, userSessionKey));
                componentnames.add(component.getName());
            }
        }
        applicationDO.setApplicationAttributes(appAttributes);
        applicationDO.setApplicationComponents(appComponents);

        try {

            // The folder part runs last. Its NoSuchObjectException, ObjectAlreadyExistsException
            // and InvalidNameException become an unchecked SfSystemException, while the
            // orchestrate source and Application row made above are not undone here.
            Project project = coreService.getProjectLocal(new ProjectKey(projectId));
            String relMgmtFolderName = ReleaseManagementApplication.getApplicationFolderName();
            FolderKey rootFolderId = coreService.getFolderKey(project.getRootFolder());
            // The shared release-management folder is made on demand under the project root, once
            // per project, the first time any application is created there.
            if (!coreService.doesFolderExist(rootFolderId, relMgmtFolderName)) {
                coreService.createFolderExtension(TfKeyGenerator.generateOldWay(ReleaseMgmtAppFolderKey.class),
                        rootFolderId, relMgmtFolderName, "Release Management", "Release Management folder.",
                        ReleaseMgmtAppFolderType.getType());
            }
            // The parent path is worked out again from the project path, so the lookup below finds
            // the release-management folder whether it existed already or was just made.
            FolderPath rootFolderPath = ReleaseManagementApplication
                    .getApplicationFolder(coreService.getProjectPath(
                            new ProjectKey(projectId), new UserSessionKey[0]));
            FolderKey parentFolderId = coreService.getFolderKey(rootFolderPath, new UserSessionKey[0]);
            // The title is first converted to a valid folder name and then made unique within the
            // parent, so two applications with the same title get distinct folder names while the
            // title itself is kept as given.
            String folderName = coreService.makeUniqueFolderName(parentFolderId,
                    SfNameHandler.convertToValidSfName(title), new UserSessionKey[0]);
            // The folder key is built from the Application row's id, which ties folder and row
            // together: every later lookup goes from an application id to the folder through
            // getApplicationFolder.
            Folder folder = (Folder) coreService.createFolderExtension(new ApplicationKey(application.getId()),
                    parentFolderId, folderName, title, description,
                    (FolderType) ApplicationType.getType());
            // The DO already holds the Application fields; this adds project, path, type, title,
            // description and audit fields from the new folder before the create event goes out.
            copyFolderData(applicationDO, folder);
            FolderEvent.notifyCreate(applicationDO);
            return applicationDO;
        }
        catch (NoSuchObjectException | ObjectAlreadyExistsException | InvalidNameException e) {
            logger.error("Error creating a root folder for the application.", e);
            throw new SfSystemException(e);
        }

    }

    /**
     * Create Application Attribute for the given details.
     * @param name
     * @param value
     * @param applicationId
     * @param attrNames List<String>
     * @param userSessionKey
     * @return ApplicationAttribute
     * @throws InvalidApplicationException InvalidApplicationException
     */
    private ApplicationAttribute createApplicationAttribute(
            String name, String value, String applicationId, List<String> attrNames,
            UserSessionKey... userSessionKey) throws InvalidApplicationException {

        // The duplicate check covers only names passed in the same create call; uniqueness against
        // stored attributes is the job of validateApplicationAttributeName in the public methods.
        String currentUserId = transactionService.getCurrentUserKey();
        if (attrNames.contains(name)) {
            logger.warn("Attribute name is duplicated - " + name);
            throw new InvalidApplicationException(
                    EnumEnvironmentErrorCodes.appAttrErrCode1001.getErrorCode());
        }
        return applicationAttributeRepository.create(name, value, currentUserId, applicationId);
    }

    // Shared by every read path; fills only folder-derived fields, so callers add the
    // Application-row fields themselves, and it works on an ApplicationDO whether or not those are
    // set.
    private void copyFolderData(ApplicationDO applicationDO, Folder folder) {

        // A folder with no parent leaves parentFolderId unset instead of failing.
        Folder parentFolder = folder.getParentFolder();
        if (parentFolder != null) {
            applicationDO.setParentFolderId(coreService.getFolderKey(parentFolder));
        }
        applicationDO.setProjectId(new ProjectKey(folder.getProject().getId()));
        applicationDO.setPath(coreService.getFolderPath(folder));
        // Type and contained type are resolved through the application registry from the folder's
        // internal type ids; a null id gives a null type.
        applicationDO.setType(getFolderType(folder));
        applicationDO.setContainedType(getContainedType(folder));
        applicationDO.setTitle(folder.getTitle());
        applicationDO.setDescription(folder.getDescription());
        CoreUtil.copyMetaDataFromCTFObject(applicationDO, folder);
        applicationDO.setCreatedBy(folder.getCreatedBy());
        applicationDO.setLastModifiedBy(folder.getLastModifiedBy());
        applicationDO.setVersion(folder.getVersion());
    }

    private FolderType getFolderType(Folder folder) {

        String folderTypeId = folder.getFolderTypeInternal();
        if (folderTypeId == null) {
            return null;
        }
        else {
            ObjectTypeKey typeKey = new ObjectTypeKey(folderTypeId);
            return (FolderType) applicationRegistryService.getObjectTypeFromKey(typeKey);
        }
    }

    private ObjectType getContainedType(Folder folder) {

        String containedTypeId = folder.getContainedTypeInternal();
        if (containedTypeId == null) {
            return null;
        }
        else {
            ObjectTypeKey containedTypeKey = new ObjectTypeKey(containedTypeId);
            return applicationRegistryService.getObjectTypeFromKey(containedTypeKey);
        }
    }

    /**
     * Retrieves the application details for the given application Id.
     * @param applicationId
     * @param userSessionKey
     * @return ApplicationDO
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws PermissionDeniedException PermissionDeniedException
     */
    public ApplicationDO getApplicationData(String applicationId, UserSessionKey... userSessionKey) throws
            NoSuchObjectException, PermissionDeniedException {

        // The folder is fetched first because the permission check needs its project id; a missing
        // application fails here with NoSuchObjectException before any permission is checked.
        ApplicationDO applicationDO = new ApplicationDO();
        Folder folder = getApplicationFolder(applicationId);
        validateUserHasPermission(folder.getProject().getId(), ApplicationType.CATEGORY_VIEW.VIEW);
        copyFolderData(applicationDO, folder);

        // The folder and the Application row share one id, so the same applicationId finds the
        // status, icon and orchestrate ids.
        Application application = applicationRepository.findApplicationById(applicationId);
        applicationDO.setStatus(application.getStatus());
        applicationDO.setFolderType(application.getFolderType());
        applicationDO.setFolderId(application.getFolderId());
        applicationDO.setIcon(application.getIcon());
        applicationDO.setSourceKey(application.getSourceKey());
        applicationDO.setOrchSourceId(application.getOrchSourceId());
        // Attributes and components are read fresh from their repositories on every call, which is
        // why the update methods call this again after a change to build the new event DO.
        applicationDO.setApplicationAttributes(applicationAttributeRepository
                .findAttributesByApplId(applicationId));
        applicationDO.setApplicationComponents(applicationComponentRepository
                .findComponentsByApplId(applicationId));
        return applicationDO;
    }

    private ApplicationComponent createApplicationComponent(String name, String source, String description,
            String applicationId, List<String> componentNames, String projectId,
            UserSessionKey... userSessionKey) throws InvalidApplicationException {

        String currentUserId = transactionService.getCurrentUserKey();
        if (componentNames.contains(name)) {
            logger.warn("Application component name is duplicated - " + name);
            throw new InvalidApplicationException(
                    EnumEnvironmentErrorCodes.appCompErrCode1001.getErrorCode());
        }
        applicationValidator.validateApplicationPackageType(source);
        return applicationComponentRepository.create(name, source, description, currentUserId,
                applicationId);
    }

    /**
     * Set the Application details.
     * @param applicationDO application details
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws VersionMismatchException VersionMismatchException
     * @throws InvalidApplicationException InvalidApplicationException
     * @throws PermissionDeniedException PermissionDeniedException
     */
    public void setApplicationData(ApplicationDO applicationDO, UserSessionKey... userSessionKey) throws
            NoSuchObjectException, VersionMismatchException, InvalidApplicationException,
            PermissionDeniedException {

        // Reading the stored data first gives both the project for the permission check and the
        // old DO for the update event; that read also demands VIEW, so ADMIN below is checked on
        // top of it.
        ApplicationDO oldDo = getApplicationData(applicationDO.getId().getGuid());
        ProjectKey projectKey = oldDo.getProjectId();
        validateUserHasPermission(projectKey.getGuid(), ApplicationType.CATEGORY_ADMIN.ADMIN);
        applicationValidator.validateProject(projectKey);
        // The application's own id is passed so the name check can tell a clash with another
        // application from the application keeping its own title.
        applicationValidator.validateApplicationName(applicationDO.getTitle(), projectKey.getGuid(),
                applicationDO.getIcon(), applicationDO.getId().getGuid());
        applicationValidator.validateStatusField(applicationDO.getStatus(), projectKey.getGuid());
        Application application = applicationRepository.findApplicationById(applicationDO.getId().getGuid());
        // Title, description and other folder metadata go through the core service, while status,
        // icon and folder link are set on the Application row; the two stores are changed
        // separately.
        coreService.setFolderMetaData(applicationDO);
        application.setFolderType(applicationDO.getFolderType());
        application.setFolderId(applicationDO.getFolderId());
        application.setIcon(applicationDO.getIcon());
        application.setStatus(applicationDO.getStatus());
        // Send a notification for this application also along with component and attribute details
        FolderEvent.notifyUpdate(oldDo, applicationDO);
    }

    /**
     * Set the application attribute information.
     * @param applAttrId
     * @param name
     * @param value
     * @param applicationId
     * @param version
     * @param userSessionKey
     * @throws InvalidApplicationException InvalidApplicationException
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws VersionMismatchException VersionMismatchException
     * @throws PermissionDeniedException PermissionDeniedException
     */
    public void setApplicationAttributeData(
            String applAttrId, String name, String value, String applicationId, int version,
            UserSessionKey... userSessionKey) throws InvalidApplicationException,
            NoSuchObjectException, VersionMismatchException, PermissionDeniedException {
        // The snapshot must be taken before the repository update below, because it reads detached
        // copies of the stored attributes; taken later it would show the new values.
        ApplicationDO originalDO = getOriginalDetails(applAttrId);
        ApplicationAttribute applicationAttribute = getApplicationAttributeData(applAttrId);
        Folder folder = getApplicationFolder(applicationAttribute.getApplicationId());
        applicationValidator.validateProject(new ProjectKey(folder.getProject().getId()));
        validateUserHasPermission(folder.getProject().getId(), ApplicationType.CATEGORY_ADMIN.ADMIN);
        // Optimistic version check: a caller holding version 3 while the stored attribute is at 4
        // gets VersionMismatchException and nothing is written.
        if (applicationAttribute.getVersion() != version) {
            throw new VersionMismatchException(applAttrId);
        }
        // The uniqueness check runs only when the name changes, so an attribute keeping its name
        // does not collide with itself.
        if (!applicationAttribute.getName().equals(name)) {
            applicationValidator.validateApplicationAttributeName(name, applicationAttribute.getApplicationId());
        }

        applicationAttributeRepository.setApplicationAttributeData(applicationAttribute, name, value,
                transactionService.getCurrentUserKey());
        // The new DO is built after the write, so the event compares the snapshot taken before
        // with the stored state after.
        ApplicationDO applicationDO = getApplicationData(applicationAttribute.getApplicationId());
        FolderEvent.notifyUpdate(originalDO, applicationDO);
    }

    /**
     * Set the application Component information.
     * @param applCompId
     * @param name
     * @param source
     * @param description
     * @param applicationId
     * @param version
     * @param userSessionKey
     * @throws InvalidApplicationException InvalidApplicationException
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws VersionMismatchException VersionMismatchException
     * @throws PermissionDeniedException PermissionDeniedException
     * @throws OrchestrateException OrchestrateException
     */
    public void setApplicationComponentData(
            String applCompId, String name, String source, String description,
            String applicationId, int version, UserSessionKey... userSessionKey) throws InvalidApplicationException,
            NoSuchObjectException, VersionMismatchException, PermissionDeniedException, OrchestrateException {
        // As with attributes, the snapshot precedes the write so the event's old DO holds the
        // component list as it was.
        ApplicationDO originalDO = getOriginalDetails(applCompId);
        ApplicationComponent applicationComponent = getApplicationComponentData(applCompId);
        Folder folder = getApplicationFolder(applicationComponent.getApplicationId());
        validateUserHasPermission(folder.getProject().getId(), ApplicationType.CATEGORY_ADMIN.ADMIN);
        applicationValidator.validateProject(new ProjectKey(folder.getProject().getId()));
        // A stale version stops the update before any validation result matters; the permission
        // and project checks above have already run.
        if (applicationComponent.getVersion() != version) {
            throw new VersionMismatchException(applCompId);
        }
        if (!applicationComponent.getComponentName().equals(name)) {
            applicationValidator.validateApplicationComponentName(name, applicationComponent.getApplicationId());
        }
        // The package type is checked on every update, even when the source did not change.
        applicationValidator.validateApplicationPackageType(source);
        applicationComponentRepository.setApplicationComponentData(
                applicationComponent, name, source, description, transactionService.getCurrentUserKey());

        // Orchestrate is refreshed only after the component is stored, because
        // updateOrchestrateAssociation reads the component list back from the repository.
        updateOrchestrateAssociation(applicationComponent.getApplicationId(), folder.getProject().getId(),
                userSessionKey);
        ApplicationDO applicationDO = getApplicationData(applicationComponent.getApplicationId());
        FolderEvent.notifyUpdate(originalDO, applicationDO);
    }

    /**
     * Deletes the application details from database for the provided application.
     * @param applId application Object Id
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws InvalidApplicationException InvalidApplicationException
     * @throws PermissionDeniedException PermissionDeniedException
     */
    public void deleteApplication(String applId, UserSessionKey... userSessionKey) throws NoSuchObjectException,
            InvalidApplicationException, PermissionDeniedException {
        // The DO is taken before anything is removed so the delete event describes the application
        // as it was; this call also enforces VIEW before the ADMIN check below.
        Folder folder = getApplicationFolder(applId);
        ApplicationDO applicationDO = getApplicationData(applId);
        validateUserHasPermission(folder.getProject().getId(), ApplicationType.CATEGORY_ADMIN.ADMIN);
        applicationValidator.validateProject(new ProjectKey(folder.getProject().getId()));
        String currentUserId = transactionService.getCurrentUserKey();

        // The folder is removed before the attribute and component records, and no orchestrate
        // call is made here, so the orchestrate source is left as it stands.
        coreService.deleteFolder(new ApplicationKey(applId));
        applicationAttributeRepository.deleteApplicationAttributes(applId, currentUserId);
        applicationComponentRepository.deleteComponentByApplId(applId, currentUserId);
        FolderEvent.notifyDelete(applicationDO);

    }

    /**
     * Deletes the application details from database for the provided application.
     * @param applicationKey application Object Id
     * @param projectDeleteContext whether the deletion happens as part of a project deletion
     */
    @ExcludeClassInterceptors
    public void prepareForDeleteApplication(ApplicationKey applicationKey, boolean projectDeleteContext) {
        // Excluded from the class interceptors, so no session or license interceptor runs and no
        // permission check is made here; callers deleting an application or project are expected
        // to have done that.
        String currentUserId = transactionService.getCurrentUserKey();
        try {
            // Folder data is read before the child records are removed, because the delete event
            // at the end needs it.
            FolderDO folderDO = folderHelper.getFolderData(folderHelper.getFolderLocal(applicationKey, false));
            applicationAttributeRepository.deleteApplicationAttributes(applicationKey.getGuid(), currentUserId);
            applicationComponentRepository.deleteComponentByApplId(applicationKey.getGuid(), currentUserId);
            // Every custom field of the application is deleted along with the folder layout keyed
            // by that field's guid; a null result from getAllFields skips the loop.
            FieldDO[] fieldList = fieldService.getAllFields(applicationKey, new UserSessionKey[0]);

            if (fieldList != null) {
                for (int i = 0; i < fieldList.length; i++) {
                    fieldService.deleteField(fieldList[i].getId(), new UserSessionKey[0]);
                    folderLayoutService
                    .deleteFolderLayout(fieldList[i].getId().getGuid(), new UserSessionKey[0]);
                }
            }
            // The flag is passed through so listeners can tell a single application delete from
            // one that is part of a whole-project delete.
            FolderEvent.notifyDelete(folderDO, projectDeleteContext);
        }
        catch (NoSuchObjectException e) {
            // A missing folder here becomes an unchecked SfSystemException, since the declared
            // signature throws nothing checked.
            throw new SfSystemException(e);
        }
    }

    /**
     * Deletes the application Status details from database for the provided project.
     * @param projectId project Object Id
     */
    @ExcludeClassInterceptors
    public void prepareForDeleteStatues(String projectId) {
        // Also runs without interceptors or permission checks; each status summary is turned back
        // into an entity by id, because the delete call takes an ApplicationStatus rather than the
        // summary DO. An empty list deletes nothing.
        List<SimpleApplStatusDO> applStatuses = applicationStatusRepository.findStatusesByProjectId(projectId);
        for (SimpleApplStatusDO statusDO : applStatuses) {
            applicationStatusRepository.deleteApplicationStatusById(applicationStatusRepository.findApplStatusById(
                    statusDO.getId()), transactionService.getCurrentUserKey());
        }

    }

    /**
     * Returns the application Attribute details.
     * @param applAttrId
     * @param userSessionKey
     * @return ApplicationAttribute
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws PermissionDeniedException PermissionDeniedException
     */
    public ApplicationAttribute getApplicationAttributeData(String applAttrId, UserSessionKey... userSessionKey)
            throws NoSuchObjectException, PermissionDeniedException {

        // A missing attribute is reported as NoSuchObjectException before the folder is looked up,
        // so an unknown id never reaches the permission check.
        ApplicationAttribute applAttr = applicationAttributeRepository.findApplAttributeById(applAttrId);
        if (applAttr == null) {
            throw new NoSuchObjectException("application attribute id: " + applAttrId);
        }
        // Permission is checked on the project that owns the attribute's application, not on any
        // project the caller names.
        Folder folder = getApplicationFolder(applAttr.getApplicationId());
        validateUserHasPermission(folder.getProject().getId(), ApplicationType.CATEGORY_VIEW.VIEW);
        return applAttr;
    }

    /**
     * Returns the application Component details.
     * @param applCompId
     * @param userSessionKey
     * @return ApplicationComponent
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws PermissionDeniedException PermissionDeniedException
     */
    public ApplicationComponent getApplicationComponentData(String applCompId, UserSessionKey... userSessionKey)
            throws NoSuchObjectException, PermissionDeniedException {

        // Same order as for attributes: missing component first, then VIEW on the owning project.
        ApplicationComponent applComp = applicationComponentRepository.findApplComponentById(applCompId);
        if (applComp == null) {
            logger.warn("Application component is not found - " + applCompId);
            throw new NoSuchObjectException("application Component id: " + applCompId);
        }
        // Resolves the application folder the same way getApplicationFolder does, through a folder
        // handle keyed by the component's application id.
        Folder folder = (Folder) coreService.getFolderHandle(new ApplicationKey(applComp.getApplicationId()));
        validateUserHasPermission(folder.getProject().getId(), ApplicationType.CATEGORY_VIEW.VIEW);
        return applComp;
    }

    /**
     * DeleteAttribute.
     * @param applAttrId application Attribute Object Id
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws InvalidApplicationException InvalidApplicationException
     * @throws PermissionDeniedException PermissionDeniedException
     */
    public void deleteApplicationAttribute(String applAttrId, UserSessionKey... userSessionKey)
            throws NoSuchObjectException, InvalidApplicationException, PermissionDeniedException {
        // getOriginalDetails chooses its branch by the "applAttr" id prefix, so an attribute id
        // loads the application DO with detached attributes as the old state.
        ApplicationDO originalDO = getOriginalDetails(applAttrId);
        ApplicationAttribute applAttr = getApplicationAttributeData(applAttrId);
        Folder folder = getApplicationFolder(applAttr.getApplicationId());
        validateUserHasPermission(folder.getProject().getId(), ApplicationType.CATEGORY_ADMIN.ADMIN);
        applicationValidator.validateProject(new ProjectKey(folder.getProject().getId()));
        applicationAttributeRepository.deleteApplicationAttributeById(
                applAttr, transactionService.getCurrentUserKey());

        // Compose the response and send.
        ApplicationDO applicationDO = getApplicationData(applAttr.getApplicationId());
        FolderEvent.notifyUpdate(originalDO, applicationDO);
    }

    /**
     * DeleteComponent.
     * @param applCompId application component Object Id
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws InvalidApplicationException InvalidApplicationException
     * @throws PermissionDeniedException PermissionDeniedException
     */
    public void deleteApplicationComponent(String applCompId, UserSessionKey... userSessionKey)
            throws NoSuchObjectException, InvalidApplicationException,
            PermissionDeniedException, OrchestrateException {
        ApplicationDO originalDO = getOriginalDetails(applCompId);
        ApplicationComponent applComponent = getApplicationComponentData(applCompId);
        // Check if the component is used in Package definitions
        Folder folder = getApplicationFolder(applComponent.getApplicationId());
        validateUserHasPermission(folder.getProject().getId(), ApplicationType.CATEGORY_ADMIN.ADMIN);
        applicationValidator.validateProject(new ProjectKey(folder.getProject().getId()));
        // Components referenced by a package cannot be deleted; the check comes after all
        // permission checks, so unauthorised callers get PermissionDeniedException instead of this
        // error.
        if (applicationComponentRepository.isApplComponentUsedForPackage(applCompId)) {
            logger.warn("Application component is used in packages - can't delete the component.");
            throw new InvalidApplicationException(
                    EnumEnvironmentErrorCodes.appCompErrCode1004.getErrorCode());
        }
        // Deletes the component only if it is not used anywhere else.
        applicationComponentRepository.deleteApplicationComponentById(
                applComponent, transactionService.getCurrentUserKey());

        // Compose the response and send.
        ApplicationDO applicationDO = getApplicationData(applComponent.getApplicationId());

        // Update the component in orchestrate
        updateOrchestrateAssociation(applComponent.getApplicationId(), folder.getProject().getId(), userSessionKey);
        // The new DO is built before orchestrate is updated; if the orchestrate update throws, the
        // component row is already deleted and no event is sent.
        FolderEvent.notifyUpdate(originalDO, applicationDO);
    }

    /**
     * Returns the all application details for the given project.
     * @param projectId
     * @param userSessionKey
     * @return List<ApplicationDO>
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws InvalidProjectException InvalidProjectException
     * @throws PermissionDeniedException PermissionDeniedException
     */
    public List<ApplicationDO> getAllApplicationDetailsForProject(String projectId, UserSessionKey... userSessionKey)
            throws NoSuchObjectException, InvalidProjectException, PermissionDeniedException {
        // Only VIEW is checked and no project validation runs, unlike listAllApplicationStatuses.
        validateUserHasPermission(projectId, ApplicationType.CATEGORY_VIEW.VIEW);
        // Each row is a pair: index 0 is the application's Folder and index 1 its Application row,
        // matching the casts below.
        List<Object[]> objectList = applicationRepository.getApplicationIdsforProject(projectId);
        List<ApplicationDO> listAppDO = new ArrayList<ApplicationDO>();
        // Attributes and components for the whole project are fetched once and matched in memory,
        // instead of querying per application: with 3 applications and 10 attributes that is one
        // query and 30 id comparisons instead of 3 queries.
        List<JPAApplicationAttribute> appAttrs =
                applicationAttributeRepository.getApplicationAttributes(projectId);
        List<JPAApplicationComponent> appComps =
                applicationComponentRepository.getApplicationComponents(projectId);
        objectList.forEach(o -> {
            Folder folder = (Folder) o[0];
            Application application = (Application) o[1];
            ApplicationDO applicationDO = new ApplicationDO();
            copyFolderData(application, applicationDO, folder);
            // Records are matched by the folder id because the folder and its Application row
            // share one id; an application with no records gets an empty list, not null.
            List<JPAApplicationAttribute> appAttribute =
                    appAttrs.stream().filter(attr -> attr.getApplicationId().equals(folder.getId())).collect(
                            Collectors.toList());
            applicationDO.setApplicationAttributes(appAttribute);
            List<JPAApplicationComponent> appComponent =
                    appComps.stream().filter(comp -> comp.getApplicationId().equals(folder.getId())).collect(
                            Collectors.toList());
            applicationDO.setApplicationComponents(appComponent);
            listAppDO.add(applicationDO);
        });
        return listAppDO;
    }

    /**
     * Creates a new Application Attribute.
     * @param name
     * @param value
     * @param applicationId
     * @param userSessionKey
     * @return ApplicationAttribute
     * @throws InvalidApplicationException InvalidApplicationException
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws PermissionDeniedException PermissionDeniedException
     */
    public ApplicationAttribute createApplicationAttribute(String name, String value, String applicationId,
            UserSessionKey... userSessionKey)
            throws InvalidApplicationException, NoSuchObjectException, PermissionDeniedException {
        ApplicationAttribute applAttr = null;
        try {
            // Given an application id, getOriginalDetails takes its "appl" branch and snapshots
            // both attributes and components; an id not starting with "appl", or one starting with
            // "applAttr" or "applComp", takes another branch or yields null.
            ApplicationDO originalDO = getOriginalDetails(applicationId);
            Folder folder = getApplicationFolder(applicationId);
            validateUserHasPermission(folder.getProject().getId(), ApplicationType.CATEGORY_ADMIN.ADMIN);
            applicationValidator.validateProject(new ProjectKey(folder.getProject().getId()));
            // Unlike the private overload used during create, this checks the name against the
            // attributes already stored for the application.
            applicationValidator.validateApplicationAttributeName(name, applicationId);
            applAttr = applicationAttributeRepository.create(name, value,
                    transactionService.getCurrentUserKey(), applicationId);

            ApplicationDO applicationDO = getApplicationData(applicationId);
            FolderEvent.notifyUpdate(originalDO, applicationDO);
            return applAttr;
        }
        catch (NoSuchObjectException e) {
            // Any NoSuchObjectException from the steps above, whether the folder, snapshot or
            // reread is missing, is reported as appErrCode1007, so callers never see
            // NoSuchObjectException from this method.
            logger.warn("Application not found.", e);
            throw new InvalidApplicationException(
                    EnumEnvironmentErrorCodes.appErrCode1007.getErrorCode());

        }
    }

    /**
     * Creates a new Application Component.
     * @param name
     * @param source
     * @param description
     * @param applicationId
     * @param userSessionKey
     * @return ApplicationComponent
     * @throws InvalidApplicationException InvalidApplicationException
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws PermissionDeniedException PermissionDeniedException
     * @throws OrchestrateException OrchestrateException
     */
    public ApplicationComponent createApplicationComponent(String name, String source, String description,
            String applicationId, UserSessionKey... userSessionKey) throws InvalidApplicationException,
            PermissionDeniedException, NoSuchObjectException, OrchestrateException {
        ApplicationComponent component = null;
        try {
            // Same sequence as creating an attribute, plus a package-type check and an orchestrate
            // refresh once the component is stored.
            ApplicationDO originalDO = getOriginalDetails(applicationId);
            Folder folder = getApplicationFolder(applicationId);
            validateUserHasPermission(folder.getProject().getId(), ApplicationType.CATEGORY_ADMIN.ADMIN);
            applicationValidator.validateProject(new ProjectKey(folder.getProject().getId()));
            applicationValidator.validateApplicationComponentName(name, applicationId);
            applicationValidator.validateApplicationPackageType(source);
            component = applicationComponentRepository.create(name, source, description,
                    transactionService.getCurrentUserKey(), applicationId);
            // Runs after the create so the new component is in the list sent to orchestrate; an
            // orchestrate failure surfaces as OrchestrateException, which the
            // NoSuchObjectException handler below does not catch.
            updateOrchestrateAssociation(applicationId, folder.getProject().getId(), userSessionKey);
            ApplicationDO applicationDO = getApplicationData(applicationId);
            FolderEvent.notifyUpdate(originalDO, applicationDO);
            return component;
        }
        catch (NoSuchObjectException e) {
            logger.warn("Applicatioj not found.", e);
            throw new InvalidApplicationException(
                    EnumEnvironmentErrorCodes.appErrCode1007.getErrorCode());

        }
    }

    // Sends the complete current component list rather than a single change, so orchestrate always
    // ends up matching the repository, whatever create, update or delete came before.
    private void updateOrchestrateAssociation(String applicationId, String projectId,
            UserSessionKey... userSessionKey) throws OrchestrateException {
        // Get Application from the database.
        Application application = applicationRepository.findApplicationById(applicationId);
        // Get components
        List<JPAApplicationComponent> components =
                applicationComponentRepository.findComponentsByApplId(applicationId);
        try {
            // The orchestrate source id saved on the Application row during create identifies
            // which source to update.
            orchestrateHelper.updatedApplicationSourceAssociation(projectId, application.getOrchSourceId(),
                    components, userSessionKey);
        }
        catch (Exception e) {
            // Every exception type from the helper, checked or not, is logged and wrapped in the
            // single OrchestrateException the callers declare.
            logger.error("Error updating source associations in orchestrate.", e);
            throw new OrchestrateException(e);
        }
    }

    // Fills a DO from a Folder and Application pair already in hand, avoiding the per-application
    // lookups that getApplicationData makes.
    private void copyFolderData(Application application, ApplicationDO applicationDO, Folder folder) {

        copyFolderData(applicationDO, folder);
        applicationDO.setFolderType(application.getFolderType());
        applicationDO.setFolderId(application.getFolderId());
        applicationDO.setStatus(application.getStatus());
        applicationDO.setIcon(application.getIcon());
        applicationDO.setSourceKey(application.getSourceKey());
        applicationDO.setOrchSourceId(application.getOrchSourceId());
        // The type from the registry lookup in the two-argument copy is overwritten with the
        // application type.
        applicationDO.setType(ApplicationType.getType());
    }

    /*
     * Get Original details for the given application data.
     */
    private ApplicationDO getOriginalDetails(String applAttrCompId) throws NoSuchObjectException,
            PermissionDeniedException {
        // Chooses by id prefix; "applAttr" and "applComp" are tested before the bare "appl", since
        // both also start with "appl". A null id, or one matching none of the prefixes, returns
        // null.
        ApplicationDO originalDO = null;
        if (applAttrCompId != null && applAttrCompId.startsWith("applAttr")) {
            // Each branch first loads the DO through getApplicationData and then replaces one or
            // both record lists with detached copies, so later changes to the stored records do
            // not show in this snapshot.
            ApplicationAttribute applAttributeOld = getApplicationAttributeData(applAttrCompId);
            originalDO = getApplicationData(applAttributeOld.getApplicationId());
            List<JPAApplicationAttribute> oldApplAttributes =
                    applicationAttributeRepository.findAttributesByApplIdDetached(applAttributeOld.getApplicationId());
            originalDO.setApplicationAttributes(oldApplAttributes);
        }
        else if (applAttrCompId != null && applAttrCompId.startsWith("applComp")) {
            ApplicationComponent applComponentOld = getApplicationComponentData(applAttrCompId);
            originalDO = getApplicationData(applComponentOld.getApplicationId());
            List<JPAApplicationComponent> oldApplComponents =
                    applicationComponentRepository.findComponentsByApplIdDetached(applComponentOld.getApplicationId());
            originalDO.setApplicationComponents(oldApplComponents);
        }
        else if (applAttrCompId != null && applAttrCompId.startsWith("appl")) {
            // An application id snapshots both lists, because creating an attribute or component
            // changes one of them and the event compares the whole DO.
            originalDO = getApplicationData(applAttrCompId);
            List<JPAApplicationComponent> oldApplComponents =
                    applicationComponentRepository.findComponentsByApplIdDetached(applAttrCompId);
            originalDO.setApplicationComponents(oldApplComponents);
            List<JPAApplicationAttribute> oldApplAttributes =
                    applicationAttributeRepository.findAttributesByApplIdDetached(applAttrCompId);
            originalDO.setApplicationAttributes(oldApplAttributes);
        }
        return originalDO;
    }

    // Used by every public operation except the two prepare methods: it resolves the project path
    // and asks the access control service about the given operation, with empty session key arrays
    // throughout.
    private void validateUserHasPermission(String projectId, Operation operation) throws PermissionDeniedException {
        try {
            ProjectPath projectPath = coreService.getProjectPath(
                    new ProjectKey(projectId), new UserSessionKey[0]);
            // A false answer throws PermissionDeniedException; a missing project does not throw
            // here, and the method returns normally.
            if (!accessControlService.hasGeneralPermission(projectPath, operation, new UserSessionKey[0])) {
                throw new PermissionDeniedException("Permission denied");
            }
        }
        catch (NoSuchObjectException e) {
          //Note: Ignoring exception. Project repository will throw NoSuchObjectException operation
        }

    }

    /**
     * Creates a new field.
     * @param applicationId
     * @param fieldName
     * @param fieldDisplay
     * @param displaySize
     * @param displayLines
     * @param isRequired
     * @param isDisabled
     * @param isHiddenOnCreate
     * @param fieldValues
     * @param helpText
     * @param pattern
     * @param sessionKey
     * @return FieldDO
     * @throws InvalidApplicationException InvalidApplicationException
     * @throws PermissionDeniedException PermissionDeniedException
     * @throws NoSuchObjectException NoSuchObjectException
     */

    public FieldDO addField(String applicationId, String fieldName, String fieldDisplay, int displaySize,
            int displayLines, boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate,
            FieldValueDO[] fieldValues, String helpText, String pattern, UserSessionKey... sessionKey)
            throws InvalidApplicationException, PermissionDeniedException, NoSuchObjectException {

        // The folder lookup fails with NoSuchObjectException for an unknown application before
        // permissions or field input are examined.
        Folder folder = getApplicationFolder(applicationId);
        validateUserHasPermission(folder.getProject().getId(), ApplicationType.CATEGORY_ADMIN.ADMIN);
        applicationValidator.validateProject(new ProjectKey(folder.getProject().getId()));
        FieldDO fieldDO = null;
        String memberName = null;
        // The display string is mapped to a FieldDisplayType; only TEXT, DATE and DROPDOWN are
        // handled, and any other value ends in SfSystemException.
        FieldDisplayType fieldDisplayType = FieldDisplayType.getFieldDisplayType(fieldDisplay);
        // The pattern is trimmed once here, and a null pattern stays null.
        String fieldPattern = pattern != null ? pattern.trim() : null;
        try {
            if ("TEXT".equals(fieldDisplayType.getValue())) {

                applicationValidator.validateAddFields(fieldName, fieldDisplayType.getValue(), displaySize,
                        displayLines, isRequired, isDisabled, fieldValues, fieldPattern);
                String defaultValue = null;
                // A required text field takes its default from the first entry in fieldValues, so
                // validateAddFields must already have accepted a non-empty array for required
                // fields.
                if (isRequired) {
                    FieldValueDO fieldValue = fieldValues[0];
                    defaultValue = fieldValue.getValue();
                }
                // A pattern is kept only on required text fields; for an optional field it is
                // dropped before the field is created.
                if (!isRequired) {
                    fieldPattern = null;
                }
                // Each display type asks the field service for the next free storage member with
                // its own prefix ("text", "d" or "fv"), passing 30 as given.
                memberName = fieldService.getNextAvailableMemberName(
                        new ApplicationKey(applicationId), "text",
                        30, new UserSessionKey[0]);
                fieldDO = fieldService.createTextField(new ApplicationKey(applicationId), fieldName,
                        memberName, displaySize, displayLines,
                        "String", isRequired, isDisabled, isHiddenOnCreate,
                        defaultValue, helpText, fieldPattern, new UserSessionKey[0]);
            }
            else if ("DATE".equals(fieldDisplayType.getValue())) {

                // Date fields go through only the common name and flag checks; size, lines, values
                // and pattern are ignored.
                applicationValidator.validateAddFieldsCommon(fieldName, isRequired, isDisabled);
                memberName = fieldService.getNextAvailableMemberName(
                        new ApplicationKey(applicationId), "d", 30, new UserSessionKey[0]);
                fieldDO = fieldService.createDateField(new ApplicationKey(applicationId), fieldName,
                        memberName, isRequired, isDisabled, isHiddenOnCreate, helpText, new UserSessionKey[0]);
            }
            else if ("DROPDOWN".equals(fieldDisplayType.getValue())) {

                // Dropdown values are checked below in this method, so no pattern is passed and
                // the validator sees only the common and size checks.
                applicationValidator.validateAddFields(fieldName, fieldDisplayType.getValue(), displaySize,
                        displayLines, isRequired, isDisabled, fieldValues, null);
                List<String> fieldValuesList = new ArrayList<String>();
                String defaultValue = null;
                // Default one is selected or not for required dropdown fields.
                int defaultValueCount = 0;
                // Each value must be non-blank and unique: the values "Low", "High", "Low" fail on
                // the third with appErrCode1018, and a blank value fails at once with
                // appErrCode1017.
                for (FieldValueDO fieldValue : fieldValues) {
                    String value = fieldValue.getValue();
                    if (StringUtil.isEmptyContents(value)) {
                        logger.warn("Application field values are empty for drop down field.");
                        throw new InvalidApplicationException(
                                EnumEnvironmentErrorCodes.appErrCode1017.getErrorCode());
                    }
                    if (fieldValuesList.contains(value)) {
                        logger.warn("Duplicate value found in application drop down field values - " + value);
                        throw new InvalidApplicationException(
                                EnumEnvironmentErrorCodes.appErrCode1018.getErrorCode());
                    }
                    // Defaults are counted only for required fields; for an optional dropdown any
                    // isDefault flags are ignored and defaultValue stays null.
                    if (isRequired && fieldValue.getIsDefault()) {
                        defaultValue = value;
                        defaultValueCount++;
                    }
                    fieldValuesList.add(value);
                }
                // For a required dropdown, no default at all gives appErrCode1019; this test runs
                // first, so zero defaults never reach the count test below.
                if (isRequired && defaultValue == null) {
                    logger.warn("No default value provided for a required application drop down field.");
                    throw new InvalidApplicationException(
                            EnumEnvironmentErrorCodes.appErrCode1019.getErrorCode());

                }
                // Two or more defaults give appErrCode1021; for defaults on "Low" and "High",
                // defaultValue holds "High", the last one seen, and the count is 2.
                if (isRequired && defaultValueCount != 1) {
                    logger.warn("More than one default value provided for application drop down field.");
                    throw new InvalidApplicationException(
                            EnumEnvironmentErrorCodes.appErrCode1021.getErrorCode());
                }

                memberName = fieldService.getNextAvailableMemberName(
                        new ApplicationKey(applicationId), "fv", 30, new UserSessionKey[0]);
                // The validated values go to the field service in their given order, with the
                // single default for required fields or null otherwise.
                fieldDO = fieldService.createDropdownField(new ApplicationKey(applicationId), fieldName,
                        memberName, "String", isRequired, isDisabled,
                        isHiddenOnCreate, fieldValuesList.toArray(new String[fieldValuesList.size()]),
                        defaultValue, helpText, new UserSessionKey[0]);

            }
            else {
                // An unsupported display type is an unchecked error instead of a validation code.
                logger.error("Display type not supported - " + fieldDisplay);
                throw new SfSystemException("Invalid display type.");
            }
        }

        catch (NoMoreFlexFieldsAvailableException e) {
            // Running out of storage members is unchecked; the other field-service failures below
            // are mapped to InvalidApplicationException error codes.
            logger.error("Unable to create field.", e);
            throw new SfSystemException(e);
        }
        catch (ObjectAlreadyExistsException e) {
            logger.error("Unable to create field.", e);
            // A name clash with an existing field becomes appErrCode1016.
            throw new InvalidApplicationException(
                    EnumEnvironmentErrorCodes.appErrCode1016.getErrorCode());
        }
        catch (DisabledAndRequiredException e) {
            logger.error("Unable to create field.", e);
            throw new InvalidApplicationException(
                    EnumEnvironmentErrorCodes.appErrCode1011.getErrorCode());
        }
        catch (HiddenAndRequiredException e) {
            logger.error("Unable to create field.", e);
            throw new InvalidApplicationException(
                    EnumEnvironmentErrorCodes.appErrCode1027.getErrorCode());
        }
        catch (FieldValueLengthException e) {
            logger.error("Unable to create field.", e);
            throw new InvalidApplicationException(
                    EnumEnvironmentErrorCodes.appErrCode1013.getErrorCode());
        }
        catch (FieldValueRequiredException e) {
            logger.error("Unable to create field.", e);
            throw new InvalidApplicationException(
                    EnumEnvironmentErrorCodes.appErrCode1014.getErrorCode());
        }
        catch (InvalidFieldPatternException e) {
            logger.error("Unable to create field.", e);
            throw new InvalidApplicationException(
                    EnumEnvironmentErrorCodes.appErrCode1022.getErrorCode());
        }
        catch (InvalidFieldValueException e) {
            logger.error("Unable to create field.", e);
            throw new InvalidApplicationException(
                    EnumEnvironmentErrorCodes.appErrCode1017.getErrorCode());
        }
        catch (InvalidDefaultFieldValueException e) {
            logger.error("Unable to create field.", e);
            throw new InvalidApplicationException(
                    EnumEnvironmentErrorCodes.appErrCode1018.getErrorCode());
        }
        catch (FieldValueAlreadyExistsException e) {
            logger.error("Unable to create field.", e);
            throw new InvalidApplicationException(
                    EnumEnvironmentErrorCodes.appErrCode1018.getErrorCode());
        }
        catch (CannotDisableFieldException e) {
            // CannotDisableFieldException becomes an SfSystemException with no cause attached; the
            // log line above keeps the original.
            logger.error("Unable to create field.", e);
            throw new SfSystemException();
        }
        return fieldDO;
    }

    /**
     * Deletes a field based on field Id passed.
     * @param fieldKey
     * @param sessionKey
     * @return void
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws PermissionDeniedException PermissionDeniedException
     */

    public void deleteField(FieldKey fieldKey, UserSessionKey... sessionKey) throws
            NoSuchObjectException, InvalidApplicationException, PermissionDeniedException {

        // A field marked deleted is treated as absent, so a second delete of the same key fails
        // with NoSuchObjectException.
        FieldDO fieldDO = fieldService.getFieldData(fieldKey, new UserSessionKey[0]);
        if (fieldDO.getDeleted()) {
            throw new NoSuchObjectException(" field id: " + fieldKey);
        }
        // The field's folder id is used as the application id, because application fields live on
        // the application's folder.
        Folder folder = getApplicationFolder(fieldDO.getFolderId().toString());
        validateUserHasPermission(folder.getProject().getId(), ApplicationType.CATEGORY_ADMIN.ADMIN);
        applicationValidator.validateProject(new ProjectKey(folder.getProject().getId()));
        // A field referenced by a package cannot be deleted; the check runs after the permission
        // checks.
        if (applPackageRepository.isFieldUsedForPackage((fieldKey).getGuid())) {
            logger.warn("Application field is used in packag - can't delete the field - " + fieldKey.getGuid());
            throw new InvalidApplicationException(
                    EnumEnvironmentErrorCodes.appErrCode1026.getErrorCode());
        }
        // Like prepareForDeleteApplication, the field's folder layout is deleted by the field guid
        // right after the field.
        fieldService.deleteField(fieldKey, new UserSessionKey[0]);
        folderLayoutService.deleteFolderLayout(fieldDO.getId().getGuid(), new UserSessionKey[0]);

    }

    /**
     * Returns a field based on field Id passed.
     * @param fieldKey
     * @param sessionKey
     * @return FieldDO
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws PermissionDeniedException PermissionDeniedException
     */
    public FieldDO getFieldData(FieldKey fieldKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException, PermissionDeniedException {
        // Deleted fields are reported as missing, so reads agree with deleteField.
        FieldDO fieldDO = fieldService.getFieldData(fieldKey, new UserSessionKey[0]);
        if (fieldDO.getDeleted()) {
            logger.warn("Field is not found - " + fieldKey.getGuid());
            throw new NoSuchObjectException(" field id: " + fieldKey.getGuid());
        }
        // VIEW on the application's project is enough to read a field.
        Folder folder = getApplicationFolder(fieldDO.getFolderId().toString());
        validateUserHasPermission(folder.getProject().getId(), ApplicationType.CATEGORY_VIEW.VIEW);
        return fieldDO;
    }

    /**
     * Updates the field properties. Note that display and field type cannot be updated.
     * @param fieldKey
     * @param fieldName
     * @param displaySize
     * @param displayLines
     * @param isRequired
     * @param isDisabled
     * @param fieldValues
     * @param helpText
     * @param pattern
     * @param sessionKey
     * @return void
     * @throws InvalidApplicationException InvalidApplicationException
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws PermissionDeniedException PermissionDeniedException
     * @throws VersionMismatchException VersionMismatchException
     */

    public void setField(
            FieldKey fieldKey, String fieldName, int displaySize, int displayLines,
            boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate,
            FieldValueDO[] fieldValues, String helpText, String pattern, UserSessionKey... sessionKey)
            throws InvalidApplicationException, NoSuchObjectException,
            PermissionDeniedException, VersionMismatchException {

        // The display type stored on the field picks the branch below, so an update cannot change
        // a field's display type.
        FieldDO fieldDO = fieldService.getFieldData(fieldKey, new UserSessionKey[0]);
        if (fieldDO.getDeleted()) {
            logger.warn("Field is not found - " + fieldKey.getGuid());
            throw new NoSuchObjectException(" field id: " + fieldKey);
        }

        // A field marked deleted has already failed above, before any permission check.
        Folder folder = getApplicationFolder(fieldDO.getFolderId().toString());
        validateUserHasPermission(folder.getProject().getId(), ApplicationType.CATEGORY_ADMIN.ADMIN);
        applicationValidator.validateProject(new ProjectKey(folder.getProject().getId()));
        if ("TEXT".equals(fieldDO.getFieldDisplayType().toString())) {
            // The trimmed pattern is used both for validation and for storage.
            pattern = pattern != null ? pattern.trim() : null;
            applicationValidator.validateAddFields(fieldName, fieldDO.getFieldDisplayType().toString(),
                    displaySize, displayLines,
                    isRequired, isDisabled, fieldValues, pattern);

            // The old name is passed so a field keeping its name is not reported as clashing with
            // itself.
            applicationValidator.validateFieldName(fieldName, fieldDO.getName(), folder);

            fieldDO.setName(fieldName);
            fieldDO.setDisplayLines(displayLines);
            fieldDO.setDisplaySize(displaySize);
            fieldDO.setIsRequired(isRequired);
            fieldDO.setIsDisabled(isDisabled);
            fieldDO.setIsHiddenOnCreate(isHiddenOnCreate);
            fieldDO.setHelpText(helpText);

            // As in addField, pattern and default text are kept only for required fields, and the
            // default comes from fieldValues[0]; an optional field has both cleared.
            fieldDO.setPattern(isRequired ? pattern : null);
            fieldDO.setDefaultTextValue(isRequired ? fieldValues[0].getValue() : null);

        }
        else if ("DATE".equals(fieldDO.getFieldDisplayType().toString())) {

            // Date fields get no size, lines, pattern or values; only name, flags and help text
            // change.
            applicationValidator.validateAddFieldsCommon(fieldName, isRequired, isDisabled);
            applicationValidator.validateFieldName(fieldName, fieldDO.getName(), folder);

            fieldDO.setName(fieldName);
            fieldDO.setIsRequired(isRequired);
            fieldDO.setIsDisabled(isDisabled);
            fieldDO.setIsHiddenOnCreate(isHiddenOnCreate);
            fieldDO.setHelpText(helpText);

        }
        else if ("DROPDOWN".equals(fieldDO.getFieldDisplayType().toString())) {
            // The dropdown branch sets the common properties first; a failed value check below
            // throws before setFieldData, so none of these changes are saved.
            applicationValidator.validateAddFields(fieldName, fieldDO.getFieldDisplayType().toString(),
                    displaySize, displayLines,
                    isRequired, isDisabled, fieldValues, null);

            applicationValidator.validateFieldName(fieldName, fieldDO.getName(), folder);

            fieldDO.setName(fieldName);
            fieldDO.setDisplayLines(displayLines);
            fieldDO.setDisplaySize(displaySize);
            fieldDO.setIsRequired(isRequired);
            fieldDO.setIsDisabled(isDisabled);
            fieldDO.setIsHiddenOnCreate(isHiddenOnCreate);
            fieldDO.setHelpText(helpText);

            // Validate for the fieldValues. One default value should be there if field is a required field.
            // Default one is selected or not for required dropdown fields.
            Set<String> originalFieldValueKeys = new HashSet<String>();
            // The stored value ids are collected so that incoming values carrying an id can be
            // matched against them.
            for (FieldValueDO originalValueDO : fieldDO.getFieldValues()) {
                originalFieldValueKeys.add(originalValueDO.getId().toString());
            }
            // Check if there are any new field values. If yes, then throw an validation exception.
            for (FieldValueDO updatedValueDO : fieldValues) {
                // Values without an id pass this check; a value whose id is not among the stored
                // ones gives appErrCode1020.
                if (updatedValueDO.getId() != null
                        && !originalFieldValueKeys.contains(updatedValueDO.getId().getGuid())) {
                    throw new InvalidApplicationException(
                            EnumEnvironmentErrorCodes.appErrCode1020.getErrorCode());
                }
            }
            // Same blank and duplicate rules as addField: blank gives appErrCode1017, a repeat
            // gives appErrCode1018.
            List<String> fieldValuesList = new ArrayList<String>();
            int defaultValueCount = 0;
            for (FieldValueDO fieldValue : fieldValues) {
                String value = fieldValue.getValue();
                if (StringUtil.isEmptyContents(value)) {
                    logger.warn("Empty field value.");
                    throw new InvalidApplicationException(
                            EnumEnvironmentErrorCodes.appErrCode1017.getErrorCode());
                }
                if (fieldValuesList.contains(value)) {
                    logger.warn("Duplicate field value for application drop down field - " + value);
                    throw new InvalidApplicationException(
                            EnumEnvironmentErrorCodes.appErrCode1018.getErrorCode());
                }
                if (isRequired && fieldValue.getIsDefault()) {
                    defaultValueCount++;
                }
                fieldValuesList.add(value);
            }

            // Unlike addField, no separate missing-default check exists here, so for a required
            // field both zero and two or more defaults give appErrCode1021.
            if (isRequired && defaultValueCount != 1) {
                logger.warn("More than one default value for the application drop down field.");
                throw new InvalidApplicationException(
                        EnumEnvironmentErrorCodes.appErrCode1021.getErrorCode());
            }
            // The caller's array replaces the field's values wholesale.
            fieldDO.setFieldValues(fieldValues);
        }
        else {
            logger.warn("Display type not supported - " + fieldDO.getFieldDisplayType().toString());
            throw new SfSystemException("Invalid Display type.");
        }

        try {
            // A single save commits all changes made to fieldDO above; its checked exceptions are
            // turned into codes below, while CannotDisableFieldException,
            // InvalidParentFieldException and InvalidFlagFieldHierarchyException are swallowed and
            // the method returns normally.
            fieldService.setFieldData(fieldDO, new UserSessionKey[0]);

        }
        catch (VersionMismatchException e) {
            // Rethrown as is, so a concurrent edit reaches the caller as VersionMismatchException
            // and not a generic field error.
            throw e;
        }
        catch (CannotDisableFieldException e) {
          //Note: Ignoring exception.
        }
        catch (FieldValueAlreadyExistsException e) {
            logger.error("Unable to update field.", e);
            throw new InvalidApplicationException(
                    EnumEnvironmentErrorCodes.appErrCode1018.getErrorCode());
        }
        catch (FieldValueRequiredException e) {
            logger.error("Unable to update field.", e);
            throw new InvalidApplicationException(
                    EnumEnvironmentErrorCodes.appErrCode1014.getErrorCode());
        }
        catch (InvalidFieldValueException e) {
            logger.error("Unable to update field.", e);
            throw new InvalidApplicationException(
                    EnumEnvironmentErrorCodes.appErrCode1017.getErrorCode());
        }
        catch (InvalidDefaultFieldValueException e) {
            logger.error("Unable to update field.", e);
            throw new InvalidApplicationException(
                    EnumEnvironmentErrorCodes.appErrCode1019.getErrorCode());
        }
        catch (DisabledAndRequiredException e) {
            logger.error("Unable to update field.", e);
            throw new InvalidApplicationException(
                    EnumEnvironmentErrorCodes.appErrCode1011.getErrorCode());
        }
        catch (FieldValueLengthException e) {
            logger.error("Unable to update field.", e);
            throw new InvalidApplicationException(
                    EnumEnvironmentErrorCodes.appErrCode1013.getErrorCode());
        }
        catch (FieldException e) {
            logger.error("Unable to update field.", e);
            throw new SfSystemException();
        }
        catch (InvalidFieldPatternException e) {
            logger.error("Unable to update field.", e);
            throw new InvalidApplicationException(
                    EnumEnvironmentErrorCodes.appErrCode1022.getErrorCode());
        }
        catch (InvalidParentFieldException e) {
          //Note: Ignoring exception.
        }
        catch (InvalidFlagFieldHierarchyException e) {
          //Note: Ignoring exception.
        }
        catch (HiddenAndRequiredException e) {
            logger.error("Unable to update field.", e);
            throw new InvalidApplicationException(
                    EnumEnvironmentErrorCodes.appErrCode1027.getErrorCode());
        }
    }

    /**
     * List all the fields for the application.
     * @param applicationId
     * @param userSessionKey
     * @return FieldDO[]
     * @throws PermissionDeniedException PermissionDeniedException
     * @throws NoSuchObjectException NoSuchObjectException
     */
    public FieldDO[] listAllFields(
            String applicationId, UserSessionKey... userSessionKey)
            throws PermissionDeniedException, NoSuchObjectException {
        // VIEW on the application's project is enough; unlike the other field calls, the caller's
        // session keys are passed on to the field service.
        FieldDO[] fields = null;
        Folder folder = getApplicationFolder(applicationId);
        validateUserHasPermission(folder.getProject().getId(), ApplicationType.CATEGORY_VIEW.VIEW);
        fields = fieldService.getAllFields(new ApplicationKey(applicationId), userSessionKey);
        return fields;

    }

    /**
     * Updates the application status for a project.
     * @param applStatusId
     * @param title
     * @param description
     * @param projectId
     * @param version
     * @param userSessionKey
     * @return void
     * @throws InvalidApplicationException InvalidApplicationException
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws VersionMismatchException VersionMismatchException
     * @throws PermissionDeniedException PermissionDeniedException
     */
    public void setApplicationStatusData(
            String applStatusId, String title, String description, String projectId, int version,
            UserSessionKey... userSessionKey) throws InvalidApplicationException,
            NoSuchObjectException, VersionMismatchException, PermissionDeniedException {
        // The status is fetched by id first; the permission check uses the project stored on the
        // status, while validateProject checks the projectId argument.
        ApplicationStatus applStatus = applicationStatusRepository.findApplStatusById(applStatusId);
        if (applStatus == null) {
            throw new NoSuchObjectException("application Status id: " + applStatusId);
        }
        applicationValidator.validateProject(new ProjectKey(projectId));
        validateUserHasPermission(applStatus.getProjectId(), ApplicationType.CATEGORY_ADMIN.ADMIN);
        // Optimistic version check, as for attributes and components.
        if (applStatus.getVersion() != version) {
            throw new VersionMismatchException(applStatusId);
        }
        // The title uniqueness check runs within the projectId argument and only when the title
        // changes, so re-saving the same title is allowed.
        if (!applStatus.getTitle().equals(title)) {
            applicationValidator.validateApplicationStatusTitle(title, projectId);
        }

        // Title, description and modifying user are written in one repository call after all
        // checks pass.
        applicationStatusRepository.setApplicationStatusData(
                applStatus, title, description, transactionService.getCurrentUserKey());
    }

    /**
     * Returns the application status details.
     * @param applStatusId
     * @param userSessionKey
     * @return SimpleApplStatusDO
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws PermissionDeniedException PermissionDeniedException
     */
    public SimpleApplStatusDO getApplicationStatusData(String applStatusId, UserSessionKey... userSessionKey)
            throws NoSuchObjectException, PermissionDeniedException {
        // Returns a summary DO instead of the entity, built by convertToSimpleApplStatusDO.
        ApplicationStatus applStatus = applicationStatusRepository.findApplStatusById(applStatusId);
        if (applStatus == null) {
            throw new NoSuchObjectException("application Status id: " + applStatusId);
        }
        validateUserHasPermission(applStatus.getProjectId(), ApplicationType.CATEGORY_VIEW.VIEW);
        return convertToSimpleApplStatusDO(applStatus);
    }

    /**
     * Deletes the application status.
     * @param applStatusId application statues Object Id
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws InvalidApplicationException InvalidApplicationException
     * @throws PermissionDeniedException PermissionDeniedException
     */
    public void deleteApplicationStatus(String applStatusId, UserSessionKey... userSessionKey)
            throws NoSuchObjectException, InvalidApplicationException,
            PermissionDeniedException {
        // Missing status first, then ADMIN on the status's own project, then the in-use check.
        ApplicationStatus applStatus = applicationStatusRepository.findApplStatusById(applStatusId);
        if (applStatus == null) {
            throw new NoSuchObjectException("application Status id: " + applStatusId);
        }
        validateUserHasPermission(applStatus.getProjectId(), ApplicationType.CATEGORY_ADMIN.ADMIN);
        // A status still used by any application cannot be deleted and gives appStatusErrCode1004.
        if (applicationRepository.isApplicationStatusUsed(applStatusId)) {
            throw new InvalidApplicationException(
                    EnumEnvironmentErrorCodes.appStatusErrCode1004.getErrorCode());
        }
        applicationStatusRepository.deleteApplicationStatusById(applStatus, transactionService.getCurrentUserKey());

    }

    /**
     * CreateApplication status for a project.
     * @param title
     * @param description
     * @param projectId
     * @param userSessionKey
     * @return SimpleApplStatusDO
     * @throws InvalidApplicationException InvalidApplicationException
     * @throws PermissionDeniedException PermissionDeniedException
     */
    public SimpleApplStatusDO createApplicationStatus(
            String title, String description, String projectId,
            UserSessionKey... userSessionKey) throws InvalidApplicationException, PermissionDeniedException {
        // The project is validated before the permission check, and the title must be unique in
        // the project before the status is stored.
        applicationValidator.validateProject(new ProjectKey(projectId));
        validateUserHasPermission(projectId, ApplicationType.CATEGORY_ADMIN.ADMIN);
        applicationValidator.validateApplicationStatusTitle(title, projectId);
        ApplicationStatus applStatus = applicationStatusRepository.create(
                title, description, transactionService.getCurrentUserKey(), projectId);
        return convertToSimpleApplStatusDO(applStatus);
    }

    /**
     * List all the application statuses for a project.
     * @param projectId
     * @param userSessionKey
     * @return List<SimpleApplStatusDO>
     * @throws PermissionDeniedException PermissionDeniedException
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws InvalidProjectException InvalidProjectException
     * @throws InvalidApplicationException InvalidApplicationException
     */
    public List<SimpleApplStatusDO> listAllApplicationStatuses(
            String projectId, UserSessionKey... userSessionKey) throws PermissionDeniedException,
            NoSuchObjectException, InvalidProjectException, InvalidApplicationException {
        List<SimpleApplStatusDO> applStatuses = null;
        // An invalid project fails before the permission check; the repository returns the summary
        // DOs directly.
        applicationValidator.validateProject(new ProjectKey(projectId));
        validateUserHasPermission(projectId, ApplicationType.CATEGORY_VIEW.VIEW);
        applStatuses = applicationStatusRepository.findStatusesByProjectId(projectId);
        return applStatuses;
    }

    /*
     * Method to convert ApplicationStatus object to SimpleApplStatusDO object.
     */
    private SimpleApplStatusDO convertToSimpleApplStatusDO(ApplicationStatus applStatus) {
        // Copies identity, text, version and audit fields; created-by and last-modified-by come
        // from the entity's user ids.
        SimpleApplStatusDO applStatusDO = new SimpleApplStatusDO();
        applStatusDO.setId(applStatus.getId());
        applStatusDO.setTitle(applStatus.getTitle());
        applStatusDO.setProjectId(applStatus.getProjectId());
        applStatusDO.setDescription(applStatus.getDescription());
        applStatusDO.setVersion(applStatus.getVersion());
        applStatusDO.setCreatedBy(applStatus.getCreatedById());
        applStatusDO.setLastModifiedBy(applStatus.getLastModifiedById());
        applStatusDO.setLastModifiedDate(applStatus.getDateLastModified());
        applStatusDO.setCreatedDate(applStatus.getDateCreated());
        return applStatusDO;
    }

    // Every application lookup by id goes through here: the folder key is the application id, so
    // folder and Application row are found with the same guid.
    private Folder getApplicationFolder(String applicationId) throws NoSuchObjectException {
        return (Folder) coreService.getFolderHandle(new ApplicationKey(applicationId));
    }
}
