/*
 * Provides create, read, update, delete and list operations for environments and environment types
 * that belong to a project, handing persistence to two repositories and field checks to
 * EnvironmentValidator. Writes follow a fixed order: check that the project exists and is
 * unlocked, require the ADMIN operation on the project path, validate the fields, read the current
 * user key, then write. Reads check the project through the validator and require VIEW.
 * Environment create, update and delete publish EnvironmentEvent notifications carrying an
 * EnvironmentDO from convertToDO, while environment type changes publish none.
 */
package com.galroto.ctf.releasemanagement.services;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.annotation.RequiredLicenseTypes;
import com.galroto.ctf.common.exceptions.EnumEnvironmentErrorCodes;
import com.galroto.ctf.common.exceptions.InvalidEnvironmentException;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.interceptor.LicenseInterceptor;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.common.server.application.domain.Environment;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.ejb.TransactionService;
import com.galroto.ctf.releasemanagement.domain.EnvironmentRepository;
import com.galroto.ctf.releasemanagement.domain.EnvironmentTypeRepository;
import com.galroto.ctf.releasemanagement.service.EnvironmentService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.application.EnvironmentDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.event.EnvironmentEvent;
import com.jalvinex.sf.server.types.EnvironmentKey;
import com.jalvinex.sf.server.types.EnvironmentType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.ExcludeClassInterceptors;
import javax.interceptor.Interceptors;

/**
 * Bean-managed concurrency means the container places no lock around calls to this singleton, so
 * calls run in parallel; the only fields are injected collaborators.
 */
@Profiled
@Singleton
@Local(EnvironmentService.class)
@Interceptors({ SessionInterceptor.class, LicenseInterceptor.class })
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@RequiredLicenseTypes(value = LicenseType.DEVOPS)
public class EnvironmentServiceImpl extends Service implements EnvironmentService {

    @Inject
    private TransactionService transactionService;

    @Inject
    private EnvironmentRepository environmentRepository;

    @Inject
    private EnvironmentTypeRepository envTypeRepository;

    @Inject
    private EnvironmentValidator envValidator;

    @Inject
    private CoreService coreService;

    @Inject
    private AccessControlService accessControlService;

    @Inject
    private Logger logger;

    public void initialize(ProjectKey projectKey, FolderKey rootFolderKey, UserSessionKey... sessionKey) {
        // Do nothing
    }

    // Every check runs before the repository write, so a failed check leaves nothing created.
    // Passing true to validateFields selects the environment error codes, and
    // validateEnvrTypeIdAndProjectId rejects a type id that belongs to another project.
    @Override
    public Environment createEnvironment(String projectId, String title, String description, int displayOrder,
                                         String envrTypeId, UserSessionKey... userSessionKey)
        throws InvalidEnvironmentException, PermissionDeniedException {
        validateProject(projectId);
        validateUserHasAdminOrViewPermission(projectId, EnvironmentType.CATEGORY_ADMIN.ADMIN);
        envValidator.validateFields(title, displayOrder, true);
        envValidator.validateEnvrTypeIdAndProjectId(envrTypeId, projectId);
        String currentUserId = transactionService.getCurrentUserKey();
        Environment env = environmentRepository.create(projectId, title, description, displayOrder, envrTypeId,
            currentUserId);
        // The event is built from the entity the repository returned, so it carries the stored
        // environment id.
        EnvironmentEvent.notifyCreate(convertToDO(env));
        return env;
    }

    // Creation is the only path that requires a non-empty icon file id. A name already used by a
    // type in the same project is logged and rejected with envTypeErrCode1006 instead of being
    // created, and no event is published for types.
    @Override
    public com.galroto.ctf.common.server.application.domain.EnvironmentType createEnvironmentType(String projectId,
                                                 String environmentTypeName,
                                                 String environmentTypeClass, int displayOrder, String iconFileId,
                                                 UserSessionKey... userSessionKey)
        throws InvalidEnvironmentException, PermissionDeniedException {
        validateProject(projectId);
        validateUserHasAdminOrViewPermission(projectId, EnvironmentType.CATEGORY_ADMIN.ADMIN);
        envValidator.validateFields(environmentTypeName, displayOrder, false);
        envValidator.validateIconFileId(iconFileId);
        envValidator.validateEnvrTypeClass(environmentTypeClass);
        String currentUserId = transactionService.getCurrentUserKey();
        if (!envTypeRepository.isEnvironmentTypeNameExits(environmentTypeName, projectId)) {
            return envTypeRepository.create(projectId, environmentTypeName, environmentTypeClass, displayOrder,
                iconFileId, currentUserId);
        }
        logger.warn("Environment type name already exists for the project.");
        throw new InvalidEnvironmentException(EnumEnvironmentErrorCodes.envTypeErrCode1006.getErrorCode());
    }

    // Three failures become exceptions here. An unknown id throws NoSuchObjectException. A project
    // the validator rejects is rethrown as NoSuchObjectException rather than
    // InvalidProjectException. A missing VIEW permission throws PermissionDeniedException. The
    // project check here uses envValidator.validateProject, not the private validateProject.
    @Override
    public Environment getEnvironment(String envrId, UserSessionKey... userSessionKey)
        throws NoSuchObjectException, PermissionDeniedException {
        Environment environment = environmentRepository.findEnvironmentById(envrId);
        if (environment == null) {
            logger.warn("Environment not found - " + envrId);
            throw new NoSuchObjectException("environment id : " + envrId);
        }
        try {
            envValidator.validateProject(environment.getProjectId());
        } catch (InvalidProjectException e) {
            logger.warn("Invalid project - " + environment.getProjectId());
            throw new NoSuchObjectException("project id: " + environment.getProjectId());
        }
        validateUserHasAdminOrViewPermission(environment.getProjectId(), EnvironmentType.CATEGORY_VIEW.VIEW);
        return environment;
    }

    // Mirrors getEnvironment for types: an unknown type id or a rejected project both surface as
    // NoSuchObjectException, and VIEW is required.
    @Override
    public com.galroto.ctf.common.server.application.domain.EnvironmentType getEnvironmentType(String envrTypeId,
                                                 UserSessionKey... userSessionKey)
        throws NoSuchObjectException, PermissionDeniedException {
        com.galroto.ctf.common.server.application.domain.EnvironmentType envrType =
            envTypeRepository.findEnvironmentTypeById(envrTypeId);
        if (envrType == null) {
            logger.warn("Environment type not found - " + envrTypeId);
            throw new NoSuchObjectException("environment type id : " + envrTypeId);
        }
        try {
            envValidator.validateProject(envrType.getProjectId());
        } catch (InvalidProjectException e) {
            logger.warn("Invalid project - " + envrType.getProjectId());
            throw new NoSuchObjectException("project id: " + envrType.getProjectId());
        }
        validateUserHasAdminOrViewPermission(envrType.getProjectId(), EnvironmentType.CATEGORY_VIEW.VIEW);
        return envrType;
    }

    // The environment is loaded through getEnvironment first, which needs VIEW and reports an
    // unknown id as NoSuchObjectException. Only then are the lock check and the ADMIN check
    // applied. The delete event is built from the entity loaded before the repository delete.
    @Override
    public void deleteEnvironment(String envrId, UserSessionKey... userSessionKey)
        throws NoSuchObjectException, InvalidEnvironmentException, PermissionDeniedException {
        String currentUserId = transactionService.getCurrentUserKey();
        // Called without session keys, so the varargs parameter is an empty array.
        Environment environment = getEnvironment(envrId);
        validateProject(environment.getProjectId());
        validateUserHasAdminOrViewPermission(environment.getProjectId(), EnvironmentType.CATEGORY_ADMIN.ADMIN);
        environmentRepository.deleteEnvironment(environment, currentUserId);
        EnvironmentEvent.notifyDelete(convertToDO(environment));
    }

    // Same guard order as deleteEnvironment. isEnvironmentTypeHasRelation then throws
    // envTypeErrCode1007 when the repository reports a relation, so a type still in use is refused
    // before any delete. No event is published.
    @Override
    public void deleteEnvironmentType(String envrTypeId, UserSessionKey... userSessionKey)
        throws NoSuchObjectException, InvalidEnvironmentException, PermissionDeniedException {
        String currentUserId = transactionService.getCurrentUserKey();
        com.galroto.ctf.common.server.application.domain.EnvironmentType envrType = getEnvironmentType(envrTypeId);
        validateProject(envrType.getProjectId());
        validateUserHasAdminOrViewPermission(envrType.getProjectId(), EnvironmentType.CATEGORY_ADMIN.ADMIN);
        envValidator.isEnvironmentTypeHasRelation(envrTypeId);
        envTypeRepository.deleteEnvironmentType(envrType, currentUserId);
    }

    // Works as an optimistic update. The caller passes the version it read, and if the stored
    // environment reports another version, nothing is written. For example, a caller holding
    // version 3 while the entity reports 4 gets VersionMismatchException.
    @Override
    public void setEnvironmentData(String projectId, String envrId, String title, String description, int displayOrder,
                                   String envrTypeId, int version, UserSessionKey... userSessionKey)
        throws VersionMismatchException, NoSuchObjectException, InvalidEnvironmentException, PermissionDeniedException {
        validateProject(projectId);
        validateUserHasAdminOrViewPermission(projectId, EnvironmentType.CATEGORY_ADMIN.ADMIN);
        envValidator.validateFields(title, displayOrder, true);
        envValidator.validateEnvrTypeIdAndProjectId(envrTypeId, projectId);
        String currentUserId = transactionService.getCurrentUserKey();
        // The detached copy is converted before setEnvironmentData runs, so originalDO keeps the
        // pre-change values for the update event.
        Environment detachedEnvironment = environmentRepository.findEnvironmentByIdDetached(envrId);
        EnvironmentDO originalDO = convertToDO(detachedEnvironment);
        final Environment currentEnvironment = getEnvironment(envrId);
        // The environment must belong to the projectId given. A mismatch is reported as not found,
        // so the ADMIN check made on projectId cannot be used to edit another project's
        // environment.
        if (!projectId.equals(currentEnvironment.getProjectId())) {
            logger.warn("Environment not found in project - " + envrId);
            throw new NoSuchObjectException("environment id : " + envrId);
        }
        if (currentEnvironment.getVersion() != version) {
            throw new VersionMismatchException(envrId);
        }
        environmentRepository.setEnvironmentData(currentEnvironment, title, description, displayOrder, envrTypeId,
            currentUserId);
        // Reloads the environment after the write so the second DO in the event reflects what was
        // stored.
        EnvironmentEvent.notifyUpdate(originalDO, convertToDO(getEnvironment(envrId)));
    }

    // Same guard order and version rule as setEnvironmentData. The name uniqueness check comes
    // only after the project match and version checks pass, and no event is published for types.
    @Override
    public void setEnvironmentTypeData(String projectId, String envrTypeId, String environmentTypeName,
                                       String environmentTypeClass, int displayOrder, String iconFileId, int version,
                                       UserSessionKey... userSessionKey)
        throws VersionMismatchException, NoSuchObjectException, InvalidEnvironmentException, PermissionDeniedException {
        validateProject(projectId);
        validateUserHasAdminOrViewPermission(projectId, EnvironmentType.CATEGORY_ADMIN.ADMIN);
        envValidator.validateFields(environmentTypeName, displayOrder, false);
        envValidator.validateEnvrTypeClass(environmentTypeClass);
        String currentUserId = transactionService.getCurrentUserKey();
        envTypeRepository.findEnvironmentTypeByIdDetached(envrTypeId);
        com.galroto.ctf.common.server.application.domain.EnvironmentType currentEnvrType =
            getEnvironmentType(envrTypeId);
        if (!projectId.equals(currentEnvrType.getProjectId())) {
            logger.warn("Environment type not found in project - " + envrTypeId);
            throw new NoSuchObjectException("environment type id : " + envrTypeId);
        }
        if (currentEnvrType.getVersion() != version) {
            throw new VersionMismatchException(envrTypeId);
        }
        // Keeping the type's current name passes, because a name match fails only when it belongs
        // to a different type id.
        envValidator.validateEnvrTypeName(envrTypeId, environmentTypeName, projectId);
        envTypeRepository.setEnvironmentTypeData(currentEnvrType, environmentTypeName, environmentTypeClass,
            displayOrder, iconFileId, currentUserId);
    }

    // Unlike the validator's project check, this one distinguishes the two failures: a missing
    // project gives envErrCode1004 and a locked project gives envErrCode1005, both as
    // InvalidEnvironmentException. The create, update and delete methods call it.
    private void validateProject(String projectId) throws InvalidEnvironmentException {
        ProjectDO projectDO = null;
        try {
            projectDO = coreService.getProjectData(new ProjectKey(projectId));
        } catch (NoSuchObjectException e) {
            logger.error("Project not found - " + projectId);
            throw new InvalidEnvironmentException(EnumEnvironmentErrorCodes.envErrCode1004.getErrorCode());
        }
        if (projectDO.getLocked()) {
            logger.error("Project locked - " + projectId);
            throw new InvalidEnvironmentException(EnumEnvironmentErrorCodes.envErrCode1005.getErrorCode());
        }
    }

    // Read-only: the validator's project check, then VIEW, then the repository's Iterable is
    // returned as is.
    @Override
    public Iterable<Environment> getAllEnvironments(String projectId, UserSessionKey... userSessionKey)
        throws InvalidProjectException, PermissionDeniedException {
        envValidator.validateProject(projectId);
        validateUserHasAdminOrViewPermission(projectId, EnvironmentType.CATEGORY_VIEW.VIEW);
        return environmentRepository.findEnvironmentsForProject(projectId);
    }

    @Override
    public Iterable<com.galroto.ctf.common.server.application.domain.EnvironmentType> getAllEnvironmentTypes(
        String projectId, UserSessionKey... userSessionKey)
        throws InvalidProjectException, PermissionDeniedException {
        envValidator.validateProject(projectId);
        validateUserHasAdminOrViewPermission(projectId, EnvironmentType.CATEGORY_VIEW.VIEW);
        return envTypeRepository.findEnvironmentTypesForProject(projectId);
    }

    // @ExcludeClassInterceptors removes the session and license interceptors for this method, and
    // it makes no permission or lock check. It does nothing unless projectDeleteContext is true.
    // In that case it deletes every environment of the project and then every environment type,
    // without calling isEnvironmentTypeHasRelation and without publishing events.
    @Override
    @ExcludeClassInterceptors
    public void prepareForDeleteEnvironment(boolean projectDeleteContext, String projectId) {
        String currentUserId = transactionService.getCurrentUserKey();
        if (projectDeleteContext) {
            Iterable<Environment> environments = environmentRepository.findEnvironmentsForProject(projectId);
            for (Environment environment : environments) {
                environmentRepository.deleteEnvironment(environment, currentUserId);
            }
            Iterable<com.galroto.ctf.common.server.application.domain.EnvironmentType> envrTypes =
                envTypeRepository.findEnvironmentTypesForProject(projectId);
            for (com.galroto.ctf.common.server.application.domain.EnvironmentType environmentType : envrTypes) {
                envTypeRepository.deleteEnvironmentType(environmentType, currentUserId);
            }
        }
    }

    // An unknown type id fails here with InvalidEnvironmentException from validateEnvrTypeId, not
    // with NoSuchObjectException as in getEnvironmentType. VIEW on the type's project is then
    // required.
    @Override
    public Iterable<Environment> getEnvironmentsForEnvironmentType(String envrTypeId, UserSessionKey... userSessionKey)
        throws InvalidEnvironmentException, InvalidProjectException, PermissionDeniedException {
        com.galroto.ctf.common.server.application.domain.EnvironmentType envrType =
            envValidator.validateEnvrTypeId(envrTypeId);
        envValidator.validateProject(envrType.getProjectId());
        validateUserHasAdminOrViewPermission(envrType.getProjectId(), EnvironmentType.CATEGORY_VIEW.VIEW);
        return environmentRepository.findEnvironmentsForEnvironmentType(envrTypeId);
    }

    // Checks exactly the operation passed in against the project path. A project whose path cannot
    // be found is logged and also reported as PermissionDeniedException, so callers cannot tell a
    // missing project from a refused permission.
    private void validateUserHasAdminOrViewPermission(String projectId, Operation operation)
        throws PermissionDeniedException {
        try {
            ProjectPath projectPath = coreService.getProjectPath(new ProjectKey(projectId));
            if (!accessControlService.hasGeneralPermission(projectPath, operation)) {
                throw new PermissionDeniedException("Permission denied");
            }
        } catch (NoSuchObjectException e) {
            logger.warn("Project path not found - " + projectId);
            throw new PermissionDeniedException("Permission denied");
        }
    }

    // Copies the title, description, display order, type id and project id. The environment id is
    // set twice, as a plain id and as an EnvironmentKey; the version is not copied.
    private EnvironmentDO convertToDO(Environment env) {
        EnvironmentDO envDO = new EnvironmentDO();
        envDO.setTitle(env.getTitle());
        envDO.setDescription(env.getDescription());
        envDO.setDisplayOrder(env.getDisplayOrder());
        envDO.setEnvironmentTypeId(env.getEnvrTypeId());
        envDO.setEnvironmentId(env.getEnvironmentId());
        envDO.setProjectId(env.getProjectId());
        envDO.setId(new EnvironmentKey(env.getEnvironmentId()));
        return envDO;
    }
}
