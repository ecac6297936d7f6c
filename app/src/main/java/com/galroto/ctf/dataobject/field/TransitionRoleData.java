package com.galroto.ctf.dataobject.field;

import java.io.Serializable;

/**
 * A role allowed to perform a workflow transition, as read by the transition role queries.
 */
public class TransitionRoleData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String transitionId;
    private String roleId;
    private String roleName;

    public TransitionRoleData(String transitionId, String roleId, String roleName) {
        this.transitionId = transitionId;
        this.roleId = roleId;
        this.roleName = roleName;
    }

    public String getTransitionId() {
        return transitionId;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }
}
