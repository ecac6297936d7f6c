/*
 * Maps a row of oauth_grant_type to an entity that implements OAuthGrantType, holding the grant
 * type string, a custom flag, audit fields and an optimistic-lock version, all accessed through
 * the annotated getters. Its clients set is the inverse of JPAOAuthClient.grantTypes and loads
 * lazily. The named queries find a grant type by surrogate key or by type string, or list them
 * all.
 */
package com.galroto.ctf.server.oauth.jpa;

import com.galroto.ctf.common.server.oauth.domain.OAuthClient;
import com.galroto.ctf.common.server.oauth.domain.OAuthGrantType;
import com.galroto.ctf.server.user.jpa.JPAObject;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.Version;

/**
 * findAllGrantTypes has no ORDER BY, so rows come back in whatever order the database returns. A
 * single-result run of findGrantTypeByType relies on grant_type values not repeating, and this
 * mapping declares no unique constraint for them.
 */
@Entity
@Cacheable
@Table(name = "oauth_grant_type")
@NamedQueries( { @NamedQuery(name = "findGrantTypeById", query = "SELECT o FROM JPAOAuthGrantType o WHERE o.surrogateId = :id"),
        @NamedQuery(name = "findGrantTypeByType", query = "SELECT o FROM JPAOAuthGrantType o WHERE o.grantType = :grantType"),
        @NamedQuery(name = "findAllGrantTypes", query = "SELECT o FROM JPAOAuthGrantType o")})
public class JPAOAuthGrantType extends JPAObject implements OAuthGrantType,
        Serializable {
    private static final long serialVersionUID = 7767640396827867259L;

    private int surrogateId;
    private String grantType;
    private boolean isCustom;
    private int version;
    private Date dateCreated;
    private String createdById;
    private Date dateLastModified;
    private String lastModifiedById;
    private Set<JPAOAuthClient> clients;

    // allocationSize = 1 means each insert takes exactly one value from oauth_grant_key_seq.
    @Column(name = "surrogate_id")
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "oauth_grant_seq_gen")
    @SequenceGenerator(name = "oauth_grant_seq_gen", sequenceName = "oauth_grant_key_seq", allocationSize = 1)
    public int getSurrogateId() {
        return surrogateId;
    }

    public void setSurrogateId(int surrogateId) {
        this.surrogateId = surrogateId;
    }

    @Basic
    @Column(name = "grant_type")
    public String getGrantType() {
        return grantType;
    }
    
    public void setGrantType(String grantType){
    	this.grantType = grantType;
    }

    // Under property access the getter name getIsCustom makes the JPA property name isCustom, and
    // that is the name queries and the metamodel must use.
    @Basic
    @Column(name = "is_custom")
    public boolean getIsCustom() {
        return isCustom;
    }
    
    public void setIsCustom(boolean custom) {
    	this.isCustom = custom;
    }

    // Provider-managed optimistic-lock counter, behaving the same way as the client's version
    // column.
    @Basic
    @Version
    @Column(name = "version")
    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Basic
    @Column(name = "date_created")
    @Temporal(TemporalType.TIMESTAMP)
    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Basic
    @Column(name = "created_by_id")
    public String getCreatedById() {
        return createdById;
    }

    public void setCreatedById(String createdById) {
        this.createdById = createdById;
    }

    @Basic
    @Column(name = "date_last_modified")
    @Temporal(TemporalType.TIMESTAMP)
    public Date getDateLastModified() {
        return dateLastModified;
    }

    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    @Basic
    @Column(name = "last_modified_by_id")
    public String getLastModifiedById() {
        return lastModifiedById;
    }

    public void setLastModifiedById(String lastModifiedById) {
        this.lastModifiedById = lastModifiedById;
    }

    // Inverse side: JPAOAuthClient.grantTypes owns the join table, so adding a client to this set
    // writes nothing; to link the two, add the grant type to the client's grantTypes. LAZY loading
    // means the set is fetched on first access, which must happen while the entity is still
    // managed.
    @ManyToMany(mappedBy = "grantTypes", targetEntity = JPAOAuthClient.class, fetch = FetchType.LAZY)
    public Set<JPAOAuthClient> getClients() {
        return clients;
    }

    // The cast is unchecked, so every element must be a JPAOAuthClient.
    public void setClients(Set<? extends OAuthClient> clients) {
        this.clients = (Set<JPAOAuthClient>)clients;
    }

    // Surrogate key as text (7 gives "7"); @Transient keeps it out of the mapping.
    @Override
    @Transient
    public String getJPAId() {
        return String.valueOf(surrogateId);
    }
}
