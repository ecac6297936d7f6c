/*
 * Maps one row of oauth_idp, an identity provider with a name and a federated-login switch,
 * through JPA property access on the getters. The surrogate key comes from a sequence and is not
 * turned into a separate string id; getJPAId returns it as text. The named queries find providers
 * by name, list all of them in key order, or list those with federated login switched on. There is
 * no deleted flag, so all rows count, and updates are checked against the version column.
 */
package com.galroto.ctf.server.oauth.jpa;

import com.galroto.ctf.common.server.oauth.domain.OAuthIDP;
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
 * Identity provider rows in oauth_idp, mapped through the getters as in JPAOAuthClient.
 */
@NamedQueries({
    // findIDPByName returns a list, since nothing here makes names unique. findAllIDP sorts by the
    // numeric key, so keys 10 and 9 come back as 9, 10. findEnabledIDP may return several rows, or
    // none, depending on how many flags are set.
    @NamedQuery(name = "findIDPByName",
            query = "SELECT o FROM JPAOAuthIDP o WHERE o.name = :name"),
    @NamedQuery(name = "findAllIDP",
            query = "SELECT o FROM JPAOAuthIDP o ORDER BY o.surrogateId"),
    @NamedQuery(name = "findEnabledIDP",
            query = "SELECT o FROM JPAOAuthIDP o WHERE o.useFederatedLogin = true")
})
@Entity
@Cacheable
@Table(name = "oauth_idp")
public class JPAOAuthIDP extends JPAObject implements OAuthIDP, Serializable {
    private static final long serialVersionUID = 1L;

    private int surrogateId;
    private String name;
    private boolean useFederatedLogin;
    private int version;
    private Date dateCreated;
    private String createdById;
    private Date dateLastModified;
    private String lastModifiedById;

    /*
     * (non-Javadoc)
     *
     * @see com.galroto.ctf.server.user.jpa.JPAObject#getJPAId()
     */
    @Transient
    @Override
    public String getJPAId() {
        // Marked transient, so no column backs it. A provider with key 12 gives "12", and an
        // entity not yet persisted gives "0".
        return String.valueOf(surrogateId);
    }

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "oauth_idp_seq_gen")
    @SequenceGenerator(name = "oauth_idp_seq_gen", sequenceName = "oauth_idp_key_seq", allocationSize = 1)
    @Column(name = "surrogate_id")
    public int getSurrogateId() {
        return surrogateId;
    }

    // Sets only the key; no string id is derived from it here.
    public void setSurrogateId(int surrogateId) {
        this.surrogateId = surrogateId;
    }

    @Basic
    @Column(name = "name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // At most one provider is expected to have federated login switched on; findEnabledIDP reads
    // it.
    @Basic
    @Column(name = "use_federated_login")
    public boolean getUseFederatedLogin() {
        return useFederatedLogin;
    }

    public void setUseFederatedLogin(boolean useFederatedLogin) {
        this.useFederatedLogin = useFederatedLogin;
    }

    // Optimistic lock counter, raised by the provider on each update; an update from a stale copy
    // is rejected.
    @Version
    @Column(name = "version")
    public int getVersion() {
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

    @Column(name = "created_by_id")
    public String getCreatedById() {
        return createdById;
    }

    public void setCreatedById(String createdById) {
        this.createdById = createdById;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_last_modified")
    public Date getDateLastModified() {
        return dateLastModified;
    }

    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    @Column(name = "last_modified_by_id")
    public String getLastModifiedById() {
        return lastModifiedById;
    }

    public void setLastModifiedById(String lastModifiedById) {
        this.lastModifiedById = lastModifiedById;
    }
}
