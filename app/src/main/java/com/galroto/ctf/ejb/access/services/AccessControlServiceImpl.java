/*
 * Adapts CTF-side access control calls to the injected EJB AccessControlService. It supplies the
 * current session key from TransactionService on every call and falls back to the anonymous key
 * when none is set, so callers never pass credentials themselves. CTF ProjectPath and Operation
 * values are rebuilt into backend types from their string forms with fromMercury. Returned
 * UserLists are turned into User lists by UserDataConverterService. Several backend exceptions are
 * rethrown wrapped in the unchecked SfSystemException.
 */
package com.galroto.ctf.ejb.access.services;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.SiteModeUnsetException;
import com.galroto.ctf.common.server.access.ReadWriteStatus;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.common.server.types.ProjectPath;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.services.access.AccessControlService;
import com.galroto.ctf.common.services.access.rbac.Operation;
import com.galroto.ctf.ejb.TransactionService;
import com.galroto.ctf.ejb.UserDataConverterService;
import com.jalvinex.sf.common.InvalidSiteModeException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class AccessControlServiceImpl implements AccessControlService {

    @Inject
    private TransactionService transactionService;

    /**
     * Fully qualified because its simple name is the same as the interface this class implements.
     */
    @EJB
    private com.galroto.ctf.access.service.AccessControlService accessControlService;

    @Inject
    private UserDataConverterService conversionService;


    @Override
    public boolean hasGeneralPermission(ProjectPath project, Operation operation) {
        // A null project or operation throws NullPointerException here, because their string forms
        // are read before the backend call.
        return accessControlService.hasGeneralPermission(com.jalvinex.sf.server.types.ProjectPath.fromMercury(project.getProjectPathString()),
                com.jalvinex.sf.common.access.rbac.Operation.fromMercury(operation.getOperationString()),
                transactionService.getUserSessionKeyAnonymousIfNull());
    }

    @Override
    public Map getUserLimit() {
        // When no session key is set in the transaction, the limits returned are those of the
        // anonymous user.
        UserSessionKey userSessionKey = transactionService.getUserSessionKeyAnonymousIfNull();
        return accessControlService.getUserLimit(userSessionKey);
    }


    public boolean isUserInScmMode() {
        return accessControlService.isUserInScmMode(transactionService.getUserSessionKeyAnonymousIfNull());
    }

    public String getSiteMode() throws SiteModeUnsetException {
        // SiteModeUnsetException from the backend passes through unwrapped, as the signature
        // declares.
        return accessControlService.getSiteMode(transactionService.getUserSessionKeyAnonymousIfNull());
    }

    public void setSiteMode(String siteMode) {
        try {
            // Both the invalid-mode and the permission-denied failures become the same unchecked
            // SfSystemException, so callers can tell them apart only by its cause.
            accessControlService.setSiteMode(siteMode, transactionService.getUserSessionKeyAnonymousIfNull());
        } catch (InvalidSiteModeException e) {
            throw new SfSystemException(e);
        } catch (RBACPermissionDeniedException e) {
            throw new SfSystemException(e);
        }
    }


    public List<User> listUsersWithPermissionOnObject(String key,
                                                      Operation operation,
                                                      boolean includeMemberSuperusers,
                                                      boolean includeAllSuperusers,
                                                      boolean includeInheritedUsers,
                                                      boolean includeAssignedGroupmembers,
                                                      boolean includeAllGroupmembers,
                                                      boolean includeDefaultUserClassMember) throws NoSuchObjectException {
        try {
            // The six include flags are forwarded unchanged and in the same order. A null UserList
            // converts to a null result.
            UserList users = accessControlService.listUsersWithPermissionOnObject(key,
                    com.jalvinex.sf.common.access.rbac.Operation.fromMercury(operation.getOperationString()),
                    includeMemberSuperusers,
                    includeAllSuperusers,
                    includeInheritedUsers,
                    includeAssignedGroupmembers,
                    includeAllGroupmembers,
                    includeDefaultUserClassMember,
                    transactionService.getUserSessionKeyAnonymousIfNull());
            // Any exception from the lookup or the conversion is caught by the surrounding catch
            // and rethrown as SfSystemException.
            return conversionService.convertUserList(users);
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
    }

    @Override
    public ReadWriteStatus getReadWriteStatus() {
        try {
            // Any failure is wrapped in SfSystemException, so callers see no checked exception.
            return accessControlService.getReadWriteStatus(transactionService.getUserSessionKeyAnonymousIfNull());
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
    }


    public boolean hasRequiredLicense(LicenseType licenseType) {
        // The license check runs for the transaction's session key, or for the anonymous user when
        // none is set.
        return accessControlService.hasRequiredLicense(licenseType, transactionService.getUserSessionKeyAnonymousIfNull());
    }

    public Map<LicenseType, Boolean> getUserLicenseMap(UserSessionKey... sessionKey) {
        return accessControlService.getUserLicenseMap( transactionService.getUserSessionKeyAnonymousIfNull());
    }

}
