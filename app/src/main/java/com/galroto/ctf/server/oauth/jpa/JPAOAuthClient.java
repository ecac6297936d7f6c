/*
 * Maps a row of the oauth_client table to an entity that implements OAuthClient. The mapping
 * annotations sit on the getters, so the provider uses property access and reads and writes every
 * persisted value through these getter/setter pairs. A client links to services and to grant types
 * through two join tables that this class owns, and both sets load eagerly with the client. The
 * named queries find a client by surrogate key or by client id, list all clients, or fetch only
 * the secret, while audit fields and a version column travel with each row.
 */
package com.galroto.ctf.server.oauth.jpa;

import com.galroto.ctf.common.server.oauth.domain.OAuthClient;
import com.galroto.ctf.common.server.oauth.domain.OAuthGrantType;
import com.galroto.ctf.common.server.oauth.domain.OAuthService;
import com.galroto.ctf.server.user.jpa.JPAObject;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Cacheable;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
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
 * Named query names share one namespace across the persistence unit. getClientSecret selects a
 * String rather than an entity, so it must be run as a String-typed query. findAllClients orders
 * by surrogate key so that repeated listings come back in the same order.
 */
@Entity
@Cacheable
@Table(name = "oauth_client")
@NamedQueries( { @NamedQuery(name = "findClientById", query = "SELECT o FROM JPAOAuthClient o WHERE o.surrogateId = :id"),
            @NamedQuery(name = "findClientByClientId", query = "SELECT o FROM JPAOAuthClient o WHERE o.clientId = :clientId"),
            @NamedQuery(name = "findAllClients", query = "SELECT o FROM JPAOAuthClient o ORDER BY o.surrogateId"),
            @NamedQuery(name = "getClientSecret", query = "SELECT o.clientSecret FROM JPAOAuthClient o WHERE o.clientId = :clientId")})
public class JPAOAuthClient extends JPAObject implements OAuthClient,
            Serializable {
    private static final long serialVersionUID = 7767640396827867259L;

    // Primary key value; a new instance holds 0 until the provider assigns a value from
    // oauth_client_key_seq on persist.
    private int surrogateId;

    private String clientId;

    private String clientDescription;
    
    private String clientSecret;

    private int tokenLifetime;
    
    // Optimistic-lock counter owned by the provider through the @Version on getVersion;
    // application code should leave it alone on managed instances.
    private int version;

    private Date dateCreated;

    private String createdById;

    private Date dateLastModified;

    private String lastModifiedById;

    private Set<JPAOAuthService> services;

    private Set<JPAOAuthGrantType> grantTypes;
    
    // Every redirect URI is held in one string column; this class does no splitting or checking of
    // its content.
    private String redirectUris;

    // allocationSize = 1 makes each insert take exactly one value from the sequence, with no block
    // of ids cached. The database sequence must also step by 1 to agree with this setting.
    @Column(name = "surrogate_id")
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "oauth_client_seq_gen")
    @SequenceGenerator(name = "oauth_client_seq_gen", sequenceName = "oauth_client_key_seq", allocationSize = 1)
    public int getSurrogateId() {
        return surrogateId;
    }

    public void setSurrogateId(int surrogateId) {
        this.surrogateId = surrogateId;
    }

    @Basic
    @Column(name = "client_id")
    public String getClientId() {
        return clientId;
    }

    public void setClientDescription(String clientDescription) {
    	this.clientDescription = clientDescription;
    }

    @Basic
    @Column(name = "client_desc")
    public String getClientDescription() {
    	return clientDescription;
    }

    public void setClientId(String clientid) {
        this.clientId = clientid;
    }

    @Basic
    @Column(name = "client_secret")
    public String getClientSecret() {
        return clientSecret;
    }
    
    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    @Basic
    @Column(name = "token_lifetime")
    public int getTokenLifetime() {
    	return tokenLifetime;
    }

    public void setTokenLifetime(int tokenLifetime) {
        this.tokenLifetime = tokenLifetime;
    }

    @Basic
    @Column(name = "redirect_uris")
    public String getRedirectUris() {
    	return redirectUris;
    }

    public void setRedirectUris(String redirectUris) {
    	this.redirectUris = redirectUris;
    }

    // The provider increments this on each update and checks the old value in the update's WHERE
    // clause, so an update against a stale value fails with an optimistic lock exception. Example:
    // two sessions both load version 3; the first commits and the row becomes 4; the second update
    // still expects 3 and fails.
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


    // Owning side of the client-service link. Because no referenced column is named, the client_id
    // column in oauth_client_service holds the client's primary key (surrogate_id), not the
    // clientId string. Only REFRESH cascades, so services added to this set must already be
    // persisted, and they are not persisted or removed along with the client.
    @JoinTable(name = "oauth_client_service", joinColumns = @JoinColumn(name = "client_id"),
              inverseJoinColumns = @JoinColumn(name = "service_id"))
    @ManyToMany(targetEntity = JPAOAuthService.class, cascade = CascadeType.REFRESH, fetch = FetchType.EAGER)
    public Set<JPAOAuthService> getServices() {
        return services;
    }

    // Accepts any OAuthService set to fit the interface, but the cast is unchecked, so every
    // element must be a JPAOAuthService. A different element type passes here and fails only when
    // an element is read as JPAOAuthService.
    public void setServices(Set<? extends OAuthService> services) {
        this.services = (Set<JPAOAuthService>)services;
    }


    // Same pattern as services, through oauth_client_grant. JPAOAuthGrantType maps the inverse
    // side with mappedBy, so only changes made to this set are written to the join table.
    @JoinTable(name = "oauth_client_grant", joinColumns = @JoinColumn(name = "client_id"),
              inverseJoinColumns = @JoinColumn(name = "grant_type_id"))
    @ManyToMany(targetEntity = JPAOAuthGrantType.class, cascade = CascadeType.REFRESH, fetch = FetchType.EAGER)
    public Set<JPAOAuthGrantType> getGrantTypes() {
        return grantTypes;
    }

    // Same element rule as setServices: every element must be a JPAOAuthGrantType.
    public void setGrantTypes(Set<? extends OAuthGrantType> grantTypes) {
        this.grantTypes = (Set<JPAOAuthGrantType>)grantTypes;
    }

    // @Transient keeps this out of the mapping. It renders the surrogate key as text: surrogateId
    // 42 gives "42", and a client that has not yet been persisted gives "0".
    @Override
    @Transient
    public String getJPAId() {
        return String.valueOf(surrogateId);
    }

}
