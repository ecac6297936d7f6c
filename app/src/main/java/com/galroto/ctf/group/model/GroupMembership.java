/*
 * Links one group id to one member user id in the groupmembership table. It extends CTFObject but
 * keeps only three id columns. Its two named queries find a membership by group and member, or all
 * memberships of one member.
 */
package com.galroto.ctf.group.model;

import com.galroto.ctf.common.CTFObject;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * The membership of a user in a group.
 */
@Entity
@Table(name = "groupmembership")
@NamedQueries({
        // Neither query filters on a deleted flag, since this table has none.
        @NamedQuery(name = "GroupMembership.findByGroupMember", query = "SELECT gm FROM GroupMembership gm WHERE gm.groupId = :groupId AND gm.memberId = :memberId"),
        @NamedQuery(name = "GroupMembership.findByMember", query = "SELECT gm FROM GroupMembership gm WHERE gm.memberId = :memberId") })
public class GroupMembership extends CTFObject implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is generated from groupmembership_key_seq when the row is first persisted, after the
    // prefix of getPrefix.
    @Id
    @NotNull
    @GenericGenerator(name = "GROUPMEMBERSHIP_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = @Parameter(name = "sequence", value = "groupmembership_key_seq"))
    @GeneratedValue(generator = "GROUPMEMBERSHIP_SEQ")
    @Column(name = "id")
    private String id;

    // A plain String id with no JPA relationship, so loading a membership loads no Group entity.
    @Column(name = "group_id")
    private String groupId;

    // The id of the member user.
    @Column(name = "member_id")
    private String memberId;

    @Override
    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    // getGroup and setGroup work on the group id string, not a Group object. getMember and
    // setMember likewise hold the member's id.
    public String getGroup() {
        return this.groupId;
    }

    public void setGroup(String groupId) {
        this.groupId = groupId;
    }

    public String getMember() {
        return this.memberId;
    }

    public void setMember(String memberId) {
        this.memberId = memberId;
    }

    // Version and audit values are not stored for this table. The setters discard their input, and
    // the getters always return 0, null or false.
    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public void setVersion(int version) {
    }

    @Override
    public void setDateLastModified(Date modified) {
    }

    @Override
    public void setLastModifiedBy(String userId) {
    }

    @Override
    public Date getDateCreated() {
        return null;
    }

    @Override
    public Date getDateLastModified() {
        return null;
    }

    @Override
    public String getCreatedBy() {
        return null;
    }

    @Override
    public String getLastModifiedBy() {
        return null;
    }

    @Override
    public boolean getDeleted() {
        return false;
    }

    @Override
    public void setDeleted(boolean isDeleted) {
    }

    public String getPrefix() {
        return "grpm";
    }
}
