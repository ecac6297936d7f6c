/*
 * Persists the link between a transition and a role as two String ID columns. JPQL named queries
 * list links by transition or by role. The native query finds a transition from its field and its
 * from and to values, joins the role table to get each link's title, and returns
 * TransitionRoleData objects through the result-set mapping declared below.
 */
package com.galroto.ctf.field.model;

import com.galroto.ctf.dataobject.field.TransitionRoleData;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.SqlResultSetMappings;
import javax.persistence.Table;

/**
 * The association between a {@link Transition} and a role.
 */
@Entity
@Table(name = "transition_role")
@NamedQueries({
        // The native query's left join keeps a link even when its role row is missing, with a null
        // roleName. Rows come back ordered by role title ascending, and all three parameters,
        // fromValue, toValue and fieldId, must be bound.
        @NamedQuery(name = "TransitionRole.findByTransitionId", query = "SELECT v FROM TransitionRole v WHERE v.transition =  :transition"),
        @NamedQuery(name = "TransitionRole.findByRoleId", query = "SELECT v FROM TransitionRole v WHERE v.roleId = :roleId") })
@NamedNativeQueries(@NamedNativeQuery(name = "TransitionRole.findByTransitionFieldValue", query = "select         transitionRole.transition_id as transitionId,         transitionRole.role_id as roleId,         role.title as roleName  from   transition_role transitionRole             left join role role on             role.id = transitionRole.role_id,            transition transition where  transition.id = transitionRole.transition_id         AND transition.from_value_id = :fromValue        AND transition.to_value_id = :toValue        AND transition.field_id = :fieldId        order by role.title asc ",
        resultSetMapping = "TransitionRole.transitionRoleData"))
@SqlResultSetMappings({
        // The aliases transitionId, roleId and roleName produced by the native query must match
        // these names, and the values are handed to the TransitionRoleData constructor in this
        // order.
        @SqlResultSetMapping(name = "TransitionRole.transitionRoleData", classes = {
                @ConstructorResult(targetClass = TransitionRoleData.class, columns = {
                        @ColumnResult(name = "transitionId"),
                        @ColumnResult(name = "roleId"),
                        @ColumnResult(name = "roleName") }) }) })
public class TransitionRole implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The internal ID of this transition/role association. */
    @Id
    private String id;

    /** The role associated with the transition. */
    @Column(name = "role_id")
    private String roleId;

    /** The ID of the associated transition. */
    @Column(name = "transition_id")
    private String transition;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getTransition() {
        return transition;
    }

    public void setTransition(String transition) {
        this.transition = transition;
    }
}
