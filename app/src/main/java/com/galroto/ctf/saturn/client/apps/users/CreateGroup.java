/*
 * Creates a group for the calling session and reports the outcome as a CreateGroupResponse.
 * execute first asks AccessControlService for the general group-create permission at the root
 * project path. Only if that passes does it call GroupService.createGroup, and on success it
 * stores a success message in the session and returns that message's id with the response type.
 * Each expected service exception maps to one response type, so these failures reach the caller as
 * a response value rather than as an exception.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.NameAlreadyExistsException;
import com.galroto.ctf.group.service.GroupService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.group.InvalidGroupnameException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.GroupType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.apache.struts.action.ActionMessage;

@Dependent
public class CreateGroup implements Command<CreateGroupRequest, CreateGroupResponse> {

    @Inject private AccessControlService accessControlService;
    @Inject private GroupService groupService;

    @Override
    public Class<CreateGroupRequest> getInputClass() {
        return CreateGroupRequest.class;
    }

    @Override
    public CreateGroupResponse execute(final UserSessionKey sessionKey, final UserDO currentUserData,
        final CreateGroupRequest input, final Session session) {

        final CreateGroupResponse createGroupResponse = new CreateGroupResponse();

        // Both this up-front check and the RBACPermissionDeniedException catch end in
        // PermissionDenied, so the caller cannot tell whether the denial came from here or from
        // the service.
        if (accessControlService.hasGeneralPermission(ProjectPath.ROOT_PROJECT_PATH,
            GroupType.CATEGORY_CREATE.CREATE, sessionKey)) {
            try {
                final String fullName = input.getFullName();
                groupService.createGroup(fullName, input.getDescription(), sessionKey);
                // The message key takes the group's full name as its argument. The message id is
                // set only on this success path, so it stays null for every failure type.
                createGroupResponse.setMessageId(SessionMessages
                    .storeSessionMessage(session, new ActionMessage("create_group.message.success",
                        fullName)));
                createGroupResponse.setResponseType(CreateGroupResponseType.GroupCreatedOk);
            } catch (final InvalidGroupnameException e) {
                // An invalid name maps to InvalidFullnameExist. FullnameAlreadyExist is kept for
                // the duplicate-name case below.
                createGroupResponse.setResponseType(CreateGroupResponseType.InvalidFullnameExist);
            } catch (final NameAlreadyExistsException e) {
                createGroupResponse.setResponseType(CreateGroupResponseType.FullnameAlreadyExist);
            } catch (final RBACPermissionDeniedException e) {
                createGroupResponse.setResponseType(CreateGroupResponseType.PermissionDenied);
            }
        } else {
            createGroupResponse.setResponseType(CreateGroupResponseType.PermissionDenied);
        }

        return createGroupResponse;
    }

}
