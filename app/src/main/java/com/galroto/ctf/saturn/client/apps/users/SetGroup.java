/*
 * Handles a request to edit a group's full name and description. execute first checks a general
 * edit permission at the root project path. Only if that passes does it load the stored group by
 * the input id and compare name and description. It then either reports no change, or copies the
 * input values and version onto the loaded group and saves it. Each listed service exception from
 * the load or save maps to one SetGroupResponseType value, and only a successful save also gets a
 * message id.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.NameAlreadyExistsException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.group.service.GroupService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.group.GroupDO;
import com.jalvinex.sf.server.services.group.InvalidGroupnameException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.GroupType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.apache.struts.action.ActionMessage;

/**
 * Does edit groups action.
 * 
 */
@Dependent
public class SetGroup implements Command<SimpleGroup, SetGroupResponse>
{
    @Inject
    private AccessControlService accessControlService;

    @Inject
    private GroupService groupService;

    public SetGroup()
    {
    }

    /**
     * Returns the class that execute expects for its input argument.
     */
    public Class<SimpleGroup> getInputClass()
    {
        return SimpleGroup.class;
    }

    public SetGroupResponse execute(final UserSessionKey sessionKey,
        final UserDO currentUserData, final SimpleGroup inputGroup,
        final Session session)
    {
        final SetGroupResponse response = new SetGroupResponse();

        // The permission check runs before any lookup, so a caller without it gets
        // PermissionDenied and the group is never read.
        if (!accessControlService.hasGeneralPermission(ProjectPath.ROOT_PROJECT_PATH,
                                                          GroupType.CATEGORY_EDIT.EDIT,
                                                          sessionKey))
        {
            response.setResponseType(SetGroupResponseType.PermissionDenied);
        }
        else
        {
            GroupDO group = null;
            try
            {
                // The group loaded here is the same object that is later modified and saved; an
                // unknown id surfaces as NoSuchObjectException and becomes GroupNotExists.
                group = groupService.getGroupData(new GroupKey(inputGroup.getId()), sessionKey);

                // Only name and description are compared, so when both match nothing is saved even
                // if the input carries a different version.
                if (groupWithoutModifications(inputGroup, group))
                {
                    response.setResponseType(SetGroupResponseType.GroupNotModified);
                }
                else
                {
                    group.setFullName(inputGroup.getFullName());
                    group.setDescription(inputGroup.getDescription());
                    // The save carries the input's version rather than the one just loaded; a
                    // VersionMismatchException from setGroupData becomes VersionMismatch below.
                    group.setVersion(inputGroup.getVersion());
                    groupService.setGroupData(group, sessionKey);

                    response.setResponseType(SetGroupResponseType.GroupSetOk);
                    // The success message is kept in the session and only its id goes in the
                    // response; every other path leaves the message id null.
                    response.setMessageId(
                        SessionMessages.storeSessionMessage(
                            session,
                            new ActionMessage("edit_group.message.success", group.getFullName())));
                }
            }
            catch (VersionMismatchException e)
            {
                response.setResponseType(SetGroupResponseType.VersionMismatch);
            }
            catch (InvalidGroupnameException e)
            {
                response.setResponseType(SetGroupResponseType.InvalidGroupName);
            }
            catch (NameAlreadyExistsException e)
            {
                response.setResponseType(SetGroupResponseType.NameAlreadyExists);
            }
            catch (RBACPermissionDeniedException e)
            {
                // A service-side RBAC denial maps to the same PermissionDenied type as a failed
                // up-front check.
                response.setResponseType(SetGroupResponseType.PermissionDenied);
            }
            catch (NoSuchObjectException e)
            {
                response.setResponseType(SetGroupResponseType.GroupNotExists);
            }
        }
        return response;
    }

    /**
     * True only when both fields are equal: for example, the same name with a new description
     * gives false, and the group is saved.
     */
    private boolean groupWithoutModifications(final SimpleGroup inputGroup, GroupDO group)
    {
        return group.getFullName().equals(inputGroup.getFullName()) &&
               group.getDescription().equals(inputGroup.getDescription());
    }
}
