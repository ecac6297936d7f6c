package com.galroto.ctf.ejb.validator;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.inject.Inject;

/**
 * Base of the validators of the service beans: the checks of input that refers to a project.
 */
public abstract class AbstractValidator {

    @Inject
    protected CoreService coreService;

    /**
     * Checks that the id names an existing project.
     *
     * @param projectId the project id
     * @throws InvalidProjectException if the id is empty or no project has it
     */
    public void validateProjectId(String projectId) throws InvalidProjectException {
        if (StringUtil.isEmpty(projectId)) {
            throw new InvalidProjectException();
        }
        try {
            coreService.getProjectData(new ProjectKey(projectId), new UserSessionKey[0]);
        } catch (NoSuchObjectException e) {
            throw new InvalidProjectException();
        }
    }
}
