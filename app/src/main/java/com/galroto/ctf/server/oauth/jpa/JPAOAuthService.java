/*
 * Maps one row of oauth_service, a service with a string service id and a claims value, through
 * JPA property access on the getters. The surrogate key comes from a sequence, and getJPAId
 * returns it as text. The clients set lists the OAuth clients linked to the service, read from the
 * side of JPAOAuthClient. The named queries find a service by numeric key or by service id, or
 * list every service in key order, and updates are checked against the version column.
 */
package com.galroto.ctf.server.oauth.jpa;

import com.galroto.ctf.common.server.oauth.domain.OAuthClient;
import com.galroto.ctf.common.server.oauth.domain.OAuthService;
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
 * Service rows in oauth_service, mapped through the getters as in JPAOAuthClient.
 */
@Entity
@Cacheable
@Table(name = "oauth_service")
@NamedQueries( { @NamedQuery(name = "findServiceById", query = "SELECT o FROM JPAOAuthService o WHERE o.surrogateId = :id"),
        @NamedQuery(name = "findServiceByServiceId", query = "SELECT o FROM JPAOAuthService o WHERE o.serviceId = :serviceId"),
        @NamedQuery(name = "findAllServices", query = "SELECT o FROM JPAOAuthService o ORDER BY o.surrogateId")})
public class JPAOAuthService extends JPAObject implements OAuthService,
        Serializable {
    private static final long serialVersionUID = 1L;

    // Numeric primary key. findServiceById matches on it, while findServiceByServiceId matches the
    // separate string serviceId.
    private int surrogateId;
    private String serviceId;
    private String claims;
    private int version;
    private Date dateCreated;
    private String createdById;
    private Date dateLastModified;
    private String lastModifiedById;
    // Loaded lazily, so it is fetched on first access rather than with the service. Because this
    // is the inverse side, adding a client here alone changes nothing in the join table; only the
    // client's services set is written.
    private Set<JPAOAuthClient> clients;

    @Column(name = "surrogate_id")
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "oauth_service_seq_gen")
    @SequenceGenerator(name = "oauth_service_seq_gen", sequenceName = "oauth_service_key_seq", allocationSize = 1)
    public int getSurrogateId() {
        return surrogateId;
    }

    public void setSurrogateId(int surrogateId) {
        this.surrogateId = surrogateId;
    }

    @Basic
    @Column(name = "service_id")
    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    @Basic
    @Column(name = "claims")
    public String getClaims() {
        return claims;
    }

    public void setClaims(String claims) {
        this.claims = claims;
    }

    // Optimistic lock counter, raised by the provider on each update; an update from a stale copy
    // is rejected.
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

    // Inverse side of JPAOAuthClient.services, which owns the oauth_client_service join table.
    @ManyToMany(mappedBy = "services", targetEntity = JPAOAuthClient.class, fetch = FetchType.LAZY)
    public Set<JPAOAuthClient> getClients() {
        return clients;
    }

    // The parameter accepts any set of OAuthClient subtypes but is stored unchecked as
    // Set<JPAOAuthClient>. The elements must therefore be JPAOAuthClient instances, or reading one
    // later as that type throws ClassCastException.
    @SuppressWarnings("unchecked")
    public void setClients(Set<? extends OAuthClient> clients) {
        this.clients = (Set<JPAOAuthClient>) clients;
    }

    // Not persisted: the surrogate key as text.
    @Override
    @Transient
    public String getJPAId() {
        // Before the entity is persisted, the key is 0 and this returns "0".
        return String.valueOf(surrogateId);
    }
}
