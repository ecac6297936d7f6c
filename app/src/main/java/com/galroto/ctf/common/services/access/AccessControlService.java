/*
 * Declares the access checks of the service layer: whether an Operation may be performed in a
 * project, which users hold a permission on an object, the site mode, the read/write status, and
 * licence checks. An Operation wraps an operation string such as "Tracker.Artifact.edit.edit" and
 * is built through Operation.fromSaturn.
 */
package com.galroto.ctf.common.services.access;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.SiteModeUnsetException;
import com.galroto.ctf.common.server.access.ReadWriteStatus;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.common.server.types.ProjectPath;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.services.access.rbac.Operation;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import java.util.Map;

/**
 * Business interface of the AccessControlServiceImpl bean.
 */
public interface AccessControlService {

    boolean hasGeneralPermission(ProjectPath project, Operation operation);

    /**
     * The Map is raw, so the compiler checks neither its key type nor its value type.
     */
    Map getUserLimit();

    boolean isUserInScmMode();

    String getSiteMode() throws SiteModeUnsetException;

    void setSiteMode(String siteMode);

    /**
     * The six boolean switches after the operation are positional, so callers must keep their
     * order; NoSuchObjectException is checked.
     */
    List<User> listUsersWithPermissionOnObject(String key, Operation operation, boolean includeMemberSuperusers,
            boolean includeAllSuperusers, boolean includeInheritedUsers, boolean includeAssignedGroupmembers,
            boolean includeAllGroupmembers, boolean includeDefaultUserClassMember) throws NoSuchObjectException;

    ReadWriteStatus getReadWriteStatus();

    boolean hasRequiredLicense(LicenseType licenseType);

    /**
     * The session key is a UserSessionKey varargs, so callers may leave it out.
     */
    Map<LicenseType, Boolean> getUserLicenseMap(UserSessionKey... sessionKey);
}
