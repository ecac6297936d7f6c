/*
 * Turns role-related events into refreshes of SCM repository access. Each notification without an
 * old event is ignored; otherwise the code opens a system-user transaction, branches on the old
 * event's category, and either asks the SCM service to recompute access per repository operation
 * or hands it the whole event. The private helper decides which of the three repository operations
 * (edit, access, view) to refresh for a project. The transaction context is always cleared in a
 * finally block, even when the SCM service throws.
 */
package com.jalvinex.sf.server.apps.scm;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.RoleEvent;
import com.jalvinex.sf.server.services.event.RoleGroupEvent;
import com.jalvinex.sf.server.services.event.RoleMembershipEvent;
import com.jalvinex.sf.server.services.event.RoleOperationEvent;
import com.jalvinex.sf.server.services.event.RoleUserClassMembershipEvent;
import com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.scm.ScmLimitationException;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RepositoryType;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.SfKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Map;

public class RoleRelatedChangeListener
        implements AsynchronousEvent2Listener {
    public void notifyAsynchronousEvent(SfKey id, final Event2 event) {
        Event oldEvent = event.getOldEvent();
        // Events carrying no old event are dropped before any transaction is created, so nothing
        // needs clearing in that case.
        if (oldEvent != null) {

            // Opened before the try so that the finally block clears exactly the context created
            // here.
            TransactionUtil.createSystemUserTransaction();
            try {
                ScmService scmService = ServiceUtil.getScmService();
                if (oldEvent.getEventCategory().equals("RoleEvent")) {
                    RoleEvent roleEvent = (RoleEvent) oldEvent;
                    RoleDO updateRole = (RoleDO) roleEvent.getUpdateDO();
                    RoleDO originalRole = (RoleDO) roleEvent.getOriginalDO();
                    boolean isRoleDeleted = oldEvent.getEventOperation().equals("delete");
                    // A status change or a delete refreshes access for the role's project. Both
                    // the project and the role id come from the updated object, even on delete.
                    if (!updateRole.getStatus().equals(originalRole.getStatus()) || isRoleDeleted) {
                        ProjectPath projectPath = updateRole.getCreatedInProject();
                        String roleId = updateRole.getId().getGuid();
                        handleProjectRoleUpdateOperations(roleId, projectPath, isRoleDeleted);
                    }
                    // A delete can run both this call and the per-operation refresh above. Events
                    // whose operation is neither "delete" nor "update" only get the status-based
                    // refresh.
                    if (isRoleDeleted || oldEvent.getEventOperation().equals("update")) {
                        // deleted or updated roles are passed on to the SCM service as a whole
                        scmService.handleRoleRelatedEvent(roleEvent);
                    }
                } else if (oldEvent.getEventCategory().equals("RoleMembership")) {
                    ProjectPath projectPath = ((RoleMembershipEvent) oldEvent).getRoleProject();
                    // A membership in a role of the root project counts as site-wide and is handed
                    // over whole. Any other project gets only the refresh for the operations that
                    // role holds.
                    if (ProjectPath.ROOT_PROJECT_PATH.equals(projectPath)) {
                        RoleMembershipEvent roleMembershipEvent = (RoleMembershipEvent) oldEvent;
                        scmService.handleSiteWideRoleMembershipEvent(roleMembershipEvent);
                    } else {
                        String roleId = ((RoleMembershipEvent) oldEvent).getRoleId();
                        handleProjectRoleUpdateOperations(roleId, projectPath, false);
                    }
                } else if (oldEvent.getEventCategory().equals("RoleOperation")) {
                    final RoleOperationEvent opEvent = (RoleOperationEvent) oldEvent;
                    Operation operation = opEvent.getOperation();
                    // Only the three repository operations are recomputed per project or
                    // repository. Any other operation change is handed to the SCM service as a
                    // plain role event.
                    if (operation.equals(RepositoryType.CATEGORY_VIEW.VIEW) ||
                            operation.equals(RepositoryType.CATEGORY_EDIT.EDIT) ||
                            operation.equals(RepositoryType.CATEGORY_USE.ACCESS)) {
                        // A wildcard grant refreshes every repository in the project. Otherwise
                        // the resource value names the single repository to refresh.
                        if (affectAllRepos(opEvent)) {
                            scmService.handleProjectRoleUpdate(opEvent.getRoleProject(),
                                    operation);
                        } else {
                            scmService.handleProjectRoleUpdateOnSingleRepo(
                                    opEvent.getRoleProject(),
                                    opEvent.getResourceValue(), operation);
                        }
                    } else {
                        scmService.handleRoleRelatedEvent(opEvent);
                    }
                } else if (oldEvent.getEventCategory().
                        equals("RoleUserClassMembership")) {
                    ProjectPath projectPath = ((RoleUserClassMembershipEvent) oldEvent).getRoleProject();
                    String roleId = ((RoleUserClassMembershipEvent) oldEvent).
                            getRoleId();
                    handleProjectRoleUpdateOperations(roleId, projectPath, false);
                } else if (oldEvent instanceof RoleGroupEvent) {
                    scmService.handleRoleRelatedEvent(oldEvent);
                }

            } catch (ScmLimitationException sle) {
                // Wraps the checked SCM limitation failure in an unchecked system exception.
                throw new SfSystemException(sle);
            } finally {
                TransactionUtil.clearTransactionContext();
            }
        }
    }

    /**
     * True only when both the resource name and the resource value are exactly "*". For example,
     * name "*" with any other value selects the single-repository path.
     */
    private boolean affectAllRepos(RoleOperationEvent opEvent) {
        return "*".equals(opEvent
                .getResourceName())
                && "*".equals(opEvent
                .getResourceValue());
    }

    /**
     * Refreshes a project's repository access for each of the three repository operations that
     * apply to the role.
     */
    private void handleProjectRoleUpdateOperations(String roleId,
            ProjectPath projectPath, boolean isDelete)
            throws ScmLimitationException {
        RBACService rbacService = ServiceUtil.getRBACService();
        ScmService scmService = ServiceUtil.getScmService();
        // A deleted role's operations are not looked up; all three operations are refreshed
        // unconditionally.
        if (isDelete) {
            scmService.handleProjectRoleUpdate(projectPath, RepositoryType.CATEGORY_EDIT.EDIT);
            scmService.handleProjectRoleUpdate(projectPath, RepositoryType.CATEGORY_USE.ACCESS);
            scmService.handleProjectRoleUpdate(projectPath, RepositoryType.CATEGORY_VIEW.VIEW);
        } else {
            // A non-null map entry for an operation key means the role holds that operation.
            // Operations absent from the map are skipped.
            Map operationsMap =
                    rbacService.listOperations(new RoleKey(roleId), true);
            if (operationsMap.get(RepositoryType.CATEGORY_EDIT.EDIT) != null) {
                scmService.handleProjectRoleUpdate(projectPath, RepositoryType.CATEGORY_EDIT.EDIT);
            }
            if (operationsMap.get(RepositoryType.CATEGORY_USE.ACCESS) != null) {
                scmService.handleProjectRoleUpdate(projectPath, RepositoryType.CATEGORY_USE.ACCESS);
            }
            if (operationsMap.get(RepositoryType.CATEGORY_VIEW.VIEW) != null) {
                scmService.handleProjectRoleUpdate(projectPath, RepositoryType.CATEGORY_VIEW.VIEW);
            }
        }
    }
}
