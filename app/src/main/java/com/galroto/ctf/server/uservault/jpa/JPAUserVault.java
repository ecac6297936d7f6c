/*
 * Maps one row of user_vault, which pairs one user with one project and holds the vault content as
 * a single string. An instance made with the two-argument constructor has a user and a project,
 * but no key, id or value. The value has to be set separately. The generated key, stored through
 * setSurrogateId on persist, also derives the string id. findUserVault matches on the user entity
 * and the project id, and the version column guards concurrent updates.
 */
package com.galroto.ctf.server.uservault.jpa;

import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.server.uservault.domain.UserVault;
import com.galroto.ctf.server.user.jpa.JPAObject;
import com.galroto.ctf.server.user.jpa.JPAUser;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.Version;

/**
 * The vault of one user in one project, in user_vault.
 */
@NamedQueries({
    // The :user parameter takes a user entity, and JPQL compares it by the entity's key. If no row
    // matches the user and project pair, the result is empty.
    @NamedQuery(name = "findUserVault",
            query = "SELECT o FROM JPAUserVault o WHERE o.user = :user AND o.projectId = :projectId")
})
@Entity
@Cacheable
@Table(name = "user_vault")
public class JPAUserVault extends JPAObject implements UserVault, Serializable {
    private static final long serialVersionUID = 1L;

    private int surrogateId;
    private String id;
    private JPAUser user;
    private String projectId;
    private String value;
    private int version;
    private Date dateCreated;
    private Date dateLastModified;

    // JPA requires a no-argument constructor to instantiate the entity.
    public JPAUserVault() {
    }

    /**
     * A new vault of the user in the project.
     *
     * @param user the owner, a JPAUser
     * @param projectId the project
     */
    public JPAUserVault(User user, String projectId) {
        // The cast throws ClassCastException for any User that is not a JPAUser, because the
        // mapped association holds the entity type.
        this.user = (JPAUser) user;
        this.projectId = projectId;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.galroto.ctf.server.user.jpa.JPAObject#getJPAId()
     */
    @Transient
    @Override
    public String getJPAId() {
        // Gives the same decimal text as the other entities: "0" before a key exists, and "7" for
        // key 7.
        return String.valueOf(surrogateId);
    }

    // The surrogate key comes from user_vault_key_seq, one value per insert. The string id is
    // derived from it: 7 gives "userVault7".
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "user_vault_seq_gen")
    @SequenceGenerator(name = "user_vault_seq_gen", sequenceName = "user_vault_key_seq", allocationSize = 1)
    @Column(name = "surrogate_id")
    public int getSurrogateId() {
        return surrogateId;
    }

    public void setSurrogateId(int surrogateId) {
        // An id set before this call is overwritten by the derived one.
        this.surrogateId = surrogateId;
        // Also set the id
        setId("userVault" + surrogateId);
    }

    @Basic
    @Column(name = "id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    // Joins user_surrogate_id to the user's surrogate_id, so many vault rows can point at one
    // user.
    @ManyToOne
    @JoinColumn(name = "user_surrogate_id", referencedColumnName = "surrogate_id")
    public JPAUser getUser() {
        return user;
    }

    public void setUser(JPAUser user) {
        this.user = user;
    }

    @Basic
    @Column(name = "project_id")
    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    // The vault entries, kept as one JSON document.
    @Basic
    @Column(name = "value")
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Version
    @Column(name = "version")
    public int getVersion() {
        // The provider checks and raises this on each update, so an update made from a stale copy
        // fails and does not overwrite a newer vault value.
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_created")
    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_last_modified")
    public Date getDateLastModified() {
        return dateLastModified;
    }

    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }
}
