/*
 * Looks up one group by its guid and copies its display fields into a SimpleGroup marked
 * user-created. If the guid belongs to the group named "All Users", it returns null instead. That
 * check runs first and fetches the named group itself, so every call makes two service lookups
 * when the requested group is read. A missing group or a service failure is swallowed and also
 * yields null.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.group.service.GroupService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.server.services.group.GroupDO;
import com.jalvinex.sf.server.services.group.InvalidGroupnameException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetGroup implements Command<String, SimpleGroup> {

    @Inject
    private GroupService groupService;

    @Override
    public Class<String> getInputClass() {
        return String.class;
    }

    @Override
    public SimpleGroup execute(UserSessionKey sessionKey, UserDO currentUserData, String input, Session session) {
        SimpleGroup simpleGroup = null;
        // Null is returned for the guid of the "All Users" group. If the service rejects that
        // group name, every input is treated as system-created and gets null.
        if(!isSystemCreatedGroup(sessionKey, input)) {
            try {
                GroupDO group = groupService.getGroupData(new GroupKey(input), sessionKey);
                // The SimpleGroup is created only after the lookup succeeds. A caught failure
                // therefore leaves the result null rather than half filled.
                simpleGroup = new SimpleGroup();
                simpleGroup.setId(group.getId().getGuid());
                simpleGroup.setFullName(group.getFullName());
                simpleGroup.setDescription(group.getDescription());
                simpleGroup.setVersion(group.getVersion());
                simpleGroup.setCreationType(GroupCreationType.UserCreated);
            }
            catch(NoSuchObjectException nsoex) {
            }
            catch(SfSystemException exception) {
            }
        }
        return simpleGroup;
    }

    /**
     * Returns false only when the named group is found and its guid differs from groupId. An
     * InvalidGroupnameException counts as true.
     */
    private boolean isSystemCreatedGroup(UserSessionKey sessionKey, String groupId) {
        try {
            GroupDO systemCreatedGroup = groupService.getGroupData("All Users", sessionKey);
            if(!systemCreatedGroup.getId().getGuid().equals(groupId))
                return false;
        } catch (InvalidGroupnameException e) {
            return true;
        }
        return true;
    }
}
