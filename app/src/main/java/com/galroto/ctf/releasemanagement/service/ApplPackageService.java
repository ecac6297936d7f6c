package com.galroto.ctf.releasemanagement.service;

import com.galroto.ctf.common.exceptions.InvalidApplPackageException;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.application.domain.ApplPackageAttribute;
import com.galroto.ctf.common.server.application.domain.ApplPackageComponent;
import com.galroto.ctf.common.server.application.domain.SimpleApplPackageDO;
import com.jalvinex.sf.server.services.application.ApplPackageDO;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import java.util.Map;

/**
 * Local business interface of the ApplPackageServiceImpl session bean.
 */
public interface ApplPackageService {

    ApplPackageDO create(String projectId, String title, String applicationId, String environmentId,
            String releaseFolderId, String status, String description, Map<String, String> attributes,
            Map<String, String> components, UserSessionKey... userSessionKey) throws InvalidApplPackageException,
            PermissionDeniedException;

    List<SimpleApplPackageDO> getAllApplPackageDetailsForApplicationId(String applicationId,
            UserSessionKey... userSessionKey) throws InvalidApplPackageException, InvalidProjectException,
            PermissionDeniedException;

    ApplPackageDO getApplPackageData(String packageId, UserSessionKey... userSessionKey) throws NoSuchObjectException,
            PermissionDeniedException;

    void setApplPackageData(ApplPackageDO packageDO, UserSessionKey... userSessionKey) throws NoSuchObjectException,
            VersionMismatchException, InvalidApplPackageException, PermissionDeniedException;

    void setApplPackageLock(ApplPackageDO packageDO, UserSessionKey... userSessionKey) throws NoSuchObjectException,
            VersionMismatchException, InvalidApplPackageException, PermissionDeniedException;

    void setApplPackageAttributeData(String pkgAttrId, String attrTypeValue, int version,
            UserSessionKey... userSessionKey) throws InvalidApplPackageException, NoSuchObjectException,
            VersionMismatchException, PermissionDeniedException;

    void setApplPackageComponentData(String packageData, String pkgCompId, int version,
            UserSessionKey... userSessionKey) throws InvalidApplPackageException, NoSuchObjectException,
            VersionMismatchException, PermissionDeniedException;

    void deleteApplPackage(String pkgId, UserSessionKey... userSessionKey) throws NoSuchObjectException,
            InvalidApplPackageException, PermissionDeniedException;

    void prepareForDeleteApplPackage(ItemKey packageItem, boolean projectDeleteContext);

    /**
     * Get the application package attribute information corresponding to the
     * specified package attribute id.
     *
     * @param pkgAttrId package attribute id
     * @param userSessionKey user session key
     *
     * @return application package attribute which corresonds to the specified
     *         package attribute id.
     * @throws NoSuchObjectException thrown when the specified package
     *             attribute id does not exist
     * @throws PermissionDeniedException thrown when the user does not have
     *             permission to view the application package attribute
     *             information
     */
    ApplPackageAttribute getApplPackageAttributeData(String pkgAttrId, UserSessionKey... userSessionKey)
            throws NoSuchObjectException, PermissionDeniedException;

    /**
     * Get the application package component information corresponding to the
     * specified package component id.
     *
     * @param pkgCompId package component id
     * @param userSessionKey user session key
     *
     * @return application package component which corresponds to the specified
     *         package component id.
     * @throws NoSuchObjectException thrown when the specified package
     *             component id does not exist
     * @throws PermissionDeniedException thrown when the user does not have
     *             permission to view the application package component
     *             information
     */
    ApplPackageComponent getApplPackageComponentData(String pkgCompId, UserSessionKey... userSessionKey)
            throws NoSuchObjectException, PermissionDeniedException;

    void deleteApplPackageAttribute(String pkgAttrId, UserSessionKey... userSessionKey) throws NoSuchObjectException,
            InvalidApplPackageException, PermissionDeniedException;

    void deleteApplPackageComponent(String pkgCompId, UserSessionKey... userSessionKey) throws NoSuchObjectException,
            InvalidApplPackageException, PermissionDeniedException;

    ApplPackageAttribute createApplPackageAttribute(String attrTypeId, String attrTypeValue, String packageId,
            UserSessionKey... userSessionKey) throws InvalidApplPackageException, PermissionDeniedException;

    ApplPackageComponent createApplPackageComponent(String applCompId, String packageData, String packageId,
            UserSessionKey... userSessionKey) throws InvalidApplPackageException, PermissionDeniedException;

    void setPackageStatus(ApplPackageDO packageDO, UserSessionKey... userSessionKey) throws NoSuchObjectException,
            VersionMismatchException, InvalidApplPackageException, PermissionDeniedException;
}
