/*
 * Declares the local interface for the environments and environment types of a project: create,
 * read, update, delete and list each kind. Each method ends with an optional UserSessionKey
 * varargs parameter, so callers may leave it out. The two set methods take a version number with
 * the new values and may throw VersionMismatchException. Environment is imported, but
 * EnvironmentType is written with its fully qualified name throughout.
 */
package com.galroto.ctf.releasemanagement.service;

import com.galroto.ctf.common.exceptions.InvalidEnvironmentException;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.application.domain.Environment;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Local business interface of the EnvironmentServiceImpl session bean.
 */
public interface EnvironmentService {

    /**
     * Takes typed ProjectKey and FolderKey values, while every other method here identifies
     * objects by plain String ids.
     */
    void initialize(ProjectKey projectKey, FolderKey rootFolderKey, UserSessionKey... sessionKey);

    /**
     * envrTypeId names an existing environment type, such as one made by createEnvironmentType,
     * and displayOrder is a plain int with no bounds shown here.
     */
    Environment createEnvironment(String projectId, String title, String description, int displayOrder,
            String envrTypeId, UserSessionKey... userSessionKey) throws InvalidEnvironmentException,
            PermissionDeniedException;

    com.galroto.ctf.common.server.application.domain.EnvironmentType createEnvironmentType(String projectId,
            String environmentTypeName, String environmentTypeClass, int displayOrder, String iconFileId,
            UserSessionKey... userSessionKey) throws InvalidEnvironmentException, PermissionDeniedException;

    /**
     * Throws NoSuchObjectException when no object matches envrId, and PermissionDeniedException
     * when access is refused.
     */
    Environment getEnvironment(String envrId, UserSessionKey... userSessionKey) throws NoSuchObjectException,
            PermissionDeniedException;

    com.galroto.ctf.common.server.application.domain.EnvironmentType getEnvironmentType(String envrTypeId,
            UserSessionKey... userSessionKey) throws NoSuchObjectException, PermissionDeniedException;

    /**
     * Can fail with InvalidEnvironmentException as well as NoSuchObjectException, so a known id
     * does not ensure the delete succeeds.
     */
    void deleteEnvironment(String envrId, UserSessionKey... userSessionKey) throws NoSuchObjectException,
            InvalidEnvironmentException, PermissionDeniedException;

    void deleteEnvironmentType(String envrTypeId, UserSessionKey... userSessionKey) throws NoSuchObjectException,
            InvalidEnvironmentException, PermissionDeniedException;

    /**
     * Takes projectId as well as envrId, and the version the change is based on, which is why
     * VersionMismatchException can be thrown.
     */
    void setEnvironmentData(String projectId, String envrId, String title, String description, int displayOrder,
            String envrTypeId, int version, UserSessionKey... userSessionKey) throws VersionMismatchException,
            NoSuchObjectException, InvalidEnvironmentException, PermissionDeniedException;

    void setEnvironmentTypeData(String projectId, String envrTypeId, String environmentTypeName,
            String environmentTypeClass, int displayOrder, String iconFileId, int version,
            UserSessionKey... userSessionKey) throws VersionMismatchException, NoSuchObjectException,
            InvalidEnvironmentException, PermissionDeniedException;

    /**
     * Returns an Iterable rather than a List, so callers should not assume a size or random
     * access; an unknown projectId gives InvalidProjectException.
     */
    Iterable<Environment> getAllEnvironments(String projectId, UserSessionKey... userSessionKey)
            throws InvalidProjectException, PermissionDeniedException;

    Iterable<com.galroto.ctf.common.server.application.domain.EnvironmentType> getAllEnvironmentTypes(String projectId,
            UserSessionKey... userSessionKey) throws InvalidProjectException, PermissionDeniedException;

    /**
     * Unlike its neighbours, it takes no session key and works from a projectId and the
     * projectDeleteContext flag rather than an environment id.
     */
    void prepareForDeleteEnvironment(boolean projectDeleteContext, String projectId)
            throws InvalidEnvironmentException, PermissionDeniedException;

    /**
     * Can throw both InvalidEnvironmentException and InvalidProjectException, so the lookup
     * involves the type and its project.
     */
    Iterable<Environment> getEnvironmentsForEnvironmentType(String envrTypeId, UserSessionKey... userSessionKey)
            throws InvalidEnvironmentException, InvalidProjectException, PermissionDeniedException;
}
