package com.galroto.ctf.server.team.jpa;

import com.galroto.ctf.common.server.team.domain.TeamMembership;
import com.galroto.ctf.server.user.jpa.JPAObject;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.Version;

/**
 * JPA implementation of a Team Membership
 */
@Entity
@Cacheable
@Table(name = "team_membership")
@NamedQueries({
        // findTeamMembership returns every active membership of a user across all teams, so a
        // caller may get several rows. Here isDeleted is fixed to false, while
        // findActiveTeamMembers takes it as a parameter and findAllTeamMembers ignores it.
        @NamedQuery(name = "findTeamMembership", query = "SELECT o FROM JPATeamMembership o WHERE o.userSurrogateId = :userSurrogateId and o.isDeleted = false"),
        @NamedQuery(name = "findActiveTeamMembers", query = "SELECT o FROM JPATeamMembership o WHERE o.teamSurrogateId = :teamSurrogateId  and o.isDeleted = :isDeleted"),
        @NamedQuery(name = "findAllTeamMembers", query = "SELECT o FROM JPATeamMembership o WHERE o.teamSurrogateId = :teamSurrogateId"), })
public class JPATeamMembership extends JPAObject implements TeamMembership, Serializable {
    /**
     * Constructs a Team Membership object
     */
    public JPATeamMembership() {
        super();
    }

    /**
     * Set the Team Membership id
     *
     * @param pId
     *            the team membership id
     */
    public void setSurrogateId(final int pId) {
        this.mSurrogateId = pId;
    }

    /**
     * Get the Team Membership id
     *
     * @return the team membership id
     */
    @Column(name = "surrogate_id")
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "team_membership_key_seq")
    @SequenceGenerator(name = "team_membership_key_seq", sequenceName = "team_membership_key_seq", allocationSize = 77)
    public int getSurrogateId() {
        // The mapping annotations sit on the getters, so the provider reads and writes state
        // through these accessors rather than the fields. With allocationSize 77, each sequence
        // fetch reserves 77 ids, so the database sequence must step by the same amount.
        return this.mSurrogateId;
    }

    // This id is derived from mSurrogateId and is kept out of the mapping. For example, 42 gives
    // "42". Before an id is assigned the field is 0, so all unsaved memberships report "0" and
    // compare equal.
    @Transient
    @Override
    public String getJPAId() {
        return String.valueOf(mSurrogateId);
    }

    /**
     * Get the user surrogate_id
     *
     * @return the user surrogate id
     */
    @Column(name = "user_surrogate_id")
    @Basic
    public int getUserSurrogateId() {
        return this.mUserSurrogateId;
    }

    /**
     * Set the user surrogate_id
     *
     * @param pId
     *            the user surrogate id
     */
    public void setUserSurrogateId(final int pId) {
        this.mUserSurrogateId = pId;
    }

    /**
     * Get the version
     *
     * @return the version
     */
    @Column(name = "version")
    @Basic
    @Version
    public int getVersion() {
        // This is the optimistic-lock counter. The provider increments it on each update and fails
        // a flush whose version no longer matches the stored row.
        return this.mVersion;
    }

    /**
     * Set the version
     *
     * @param pVersion
     *            the version
     */
    public void setVersion(final int pVersion) {
        this.mVersion = pVersion;
    }

    /**
     * Get the date created
     *
     * @return date created
     */
    @Column(name = "date_created")
    @Basic
    @Temporal(TemporalType.TIMESTAMP)
    public Date getDateCreated() {
        return this.mDateCreated;
    }

    /**
     * Set the date created
     *
     * @param pDateCreated
     *            the date created
     */
    public void setDateCreated(final Date pDateCreated) {
        this.mDateCreated = pDateCreated;
    }

    /**
     * Return the surrogate id of the user who created the object
     *
     * @return the user's surrogate id who created the object
     */
    @Column(name = "created_by_surrogate_id")
    @Basic
    public int getCreatedBySurrogateId() {
        return this.mCreatedBySurrogateId;
    }

    /**
     * Set the user's surrogate id who created the object
     *
     * @param pCreatedBySurrogateId
     *            the user's surrogate id who created the object
     */
    public void setCreatedBySurrogateId(final int pCreatedBySurrogateId) {
        this.mCreatedBySurrogateId = pCreatedBySurrogateId;
    }

    /**
     * Get the date last modified
     *
     * @return the date last modified
     */
    @Column(name = "date_last_modified")
    @Basic
    @Temporal(TemporalType.TIMESTAMP)
    public Date getDateLastModified() {
        return this.mDateLastModified;
    }

    /**
     * Set the date last modified
     *
     * @param pDateLastModified
     *            the date last modified
     */
    public void setDateLastModified(final Date pDateLastModified) {
        this.mDateLastModified = pDateLastModified;
    }

    /**
     * Return the surrogate id of the user who last modified the object
     *
     * @return the user's surrogate id who last modified the object
     */
    @Column(name = "last_modified_by_surrogate_id")
    @Basic
    public int getLastModifiedBySurrogateId() {
        return this.mLastModifiedBySurrogateId;
    }

    /**
     * Set the user's surrogate id who last modified the object
     *
     * @param pLastModifiedBySurrogateId
     *            the user's surrogate id who last modified the object
     */
    public void setLastModifiedBySurrogateId(final int pLastModifiedBySurrogateId) {
        this.mLastModifiedBySurrogateId = pLastModifiedBySurrogateId;
    }

    /**
     * Return true if the object has been deleted, otherwise false
     *
     * @return true if the object has been deleted, otherwise false
     */
    @Column(name = "is_deleted")
    @Basic
    public boolean getIsDeleted() {
        // The getter name makes the persistent property "isDeleted", which the named queries and
        // JPATeamMembership_.isDeleted refer to. Renaming the getter breaks both. Deleted
        // memberships stay in the table with this flag set.
        return this.mDeleted;
    }

    /**
     * Set the object to deleted or not
     *
     * @param pIsDeleted
     *            set to true if the object is to be deleted otherwise set to false
     */
    public void setIsDeleted(final boolean pIsDeleted) {
        this.mDeleted = pIsDeleted;
    }

    // The property name teamSurrogateId is used by findActiveTeamMembers, findAllTeamMembers and
    // the static metamodel.
    @Column(name = "team_surrogate_id")
    @Basic
    public int getTeamSurrogateId() {
        return mTeamSurrogateId;
    }

    public void setTeamSurrogateId(int teamSurrogateId) {
        mTeamSurrogateId = teamSurrogateId;
    }

    @Override
    public String toString() {
        return "JPATeamMembership [mSurrogateId=" + mSurrogateId + ", mTeamSurrogateId=" + mTeamSurrogateId
                + ", mUserSurrogateId=" + mUserSurrogateId + ", mVersion=" + mVersion + ", mDateCreated=" + mDateCreated
                + ", mCreatedBySurrogateId=" + mCreatedBySurrogateId + ", mDateLastModified=" + mDateLastModified
                + ", mLastModifiedBySurrogateId=" + mLastModifiedBySurrogateId + ", mDeleted=" + mDeleted + "]";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Delegated so that it stays consistent with equals, since both are based on getJPAId.
        return super.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object pObj) {
        // The superclass also compares exact classes. This check only returns early for null and
        // unrelated types.
        if (!(pObj instanceof JPATeamMembership)) {
            return false;
        }
        return super.equals(pObj);
    }

    // Changing this value makes previously serialized instances fail to deserialize.
    private static final long serialVersionUID = -2272156407579119015L;

    private int mSurrogateId;
    private int mUserSurrogateId;
    private int mVersion;
    private Date mDateCreated;
    private int mCreatedBySurrogateId;
    private Date mDateLastModified;
    private int mLastModifiedBySurrogateId;
    private boolean mDeleted;
    private int mTeamSurrogateId;
}
