package com.galroto.ctf.ejb;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.ejb.annotation.GenericValidator;
import com.galroto.ctf.ejb.validator.AbstractValidator;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.EnumSet;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Validator of the service beans: checks of the project, the login and the licence of the current
 * user. The service-specific validators extend it; injected with {@link GenericValidator} it
 * gives the shared checks alone.
 */
@Dependent
@GenericValidator
public class Validator extends AbstractValidator {

    @Inject
    protected AuthenticationService authenticationService;

    @Inject
    protected AccessControlService accessControlService;

    /**
     * Checks that the id names an existing project.
     *
     * @param projectId the project id
     * @throws InvalidProjectException if the id is empty or no project has it
     */
    public void validateProject(String projectId) throws InvalidProjectException {
        validateProjectId(projectId);
    }

    /**
     * Checks that a user other than the anonymous one is logged in.
     *
     * @throws PermissionDeniedException if no user is logged in
     */
    public void isLoggedIn() throws PermissionDeniedException {
        if (!authenticationService.isActiveSession() || !authenticationService.isLoggedIn()) {
            throw new PermissionDeniedException("User is not logged in");
        }
    }

    /**
     * Checks that the current user holds a licence for the tracker tools, ALM or TRACKERS.
     *
     * @throws SfSystemException if the user holds neither
     */
    public void verifyUserLicense() {
        if (!accessControlService.hasRequiredLicense(EnumSet.of(LicenseType.ALM, LicenseType.TRACKERS),
                new UserSessionKey[0])) {
            throw new SfSystemException("User does not have permission to perform this action");
        }
    }
}
