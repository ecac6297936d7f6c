/*
 * Maps a row of oidc_auth_code to an entity that implements OidcAuthCode, holding a code value
 * with its client id, the logged user, the request parameters as one string, and the creation
 * time. The mapping annotations sit on the getters, so the provider uses property access. The two
 * named queries find a code by surrogate key or by code value.
 */
package com.galroto.ctf.server.oauth.jpa;

import com.galroto.ctf.common.server.oauth.domain.OidcAuthCode;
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

/**
 * These query names carry no entity prefix, and named query names are shared across the
 * persistence unit, so no other entity may declare a findById or findByAuthCode query.
 */
@Entity
@Cacheable
@Table(name="oidc_auth_code")
@NamedQueries( 
    { @NamedQuery(name = "findById", query = "SELECT o FROM JPAOidcAuthCode o WHERE o.surrogateId = :id"),
      @NamedQuery(name = "findByAuthCode", query = "SELECT o FROM JPAOidcAuthCode o WHERE o.authCode = :authCode") })
public class JPAOidcAuthCode extends JPAObject implements OidcAuthCode, Serializable {
    private static final long serialVersionUID = 7767640396824867259L;
    
    private int surrogateId;
    
    private String clientId;
    
    private String authCode;
    
    private String loggedUser;
    
    // Stored with both date and time through TemporalType.TIMESTAMP. Nothing in this class fills
    // it in, so whoever creates the code must set it before persisting.
    private Date dateCreated;
    
    // Request parameters kept in one string column; this class neither encodes nor parses them.
    private String authParams;
      
    
    // allocationSize = 1 takes one value from oidc_auth_code_key_seq per insert. No @Version
    // property is declared, so the provider does not check concurrent updates to a code row for
    // conflicts.
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "oidc_auth_code_seq_gen")
    @SequenceGenerator(name = "oidc_auth_code_seq_gen",
                       sequenceName = "oidc_auth_code_key_seq",
                       allocationSize = 1)
    @Column(name = "surrogate_id")
    public int getSurrogateId() {
        return surrogateId;
    }
    
    public void setSurrogateId(final int surrogateId) {
        this.surrogateId = surrogateId;
    }
    
    @Basic
    @Column(name = "client_id")
    public String getClientId() {
        return clientId;
    }
    
    public void setClientId(final String clientId) {
        this.clientId = clientId;
    }
    
    @Basic
    @Column(name = "auth_code")
    public String getAuthCode() {
        return authCode;
    }
    
    public void setAuthCode(final String authCode) {
        this.authCode = authCode;
    }
    
    @Basic
    @Column(name = "logged_user")
    public String getLoggedUser() {
        return loggedUser;
    }
    
    public void setLoggedUser(final String loggedUser) {
        this.loggedUser = loggedUser;
    }
    
    @Basic
    @Column(name = "date_created")
    @Temporal(TemporalType.TIMESTAMP)
    public Date getDateCreated() {
        return dateCreated;
    }
    
    public void setDateCreated(final Date dateCreated) {
        this.dateCreated = dateCreated;
    }
    
    @Basic
    @Column(name = "auth_params")
    public String getAuthParams() {
        return authParams;
    }

    public void setAuthParams(final String authParams) {
        this.authParams = authParams;
    }    
    
    // Surrogate key rendered as text (15 gives "15"); @Transient keeps it out of the mapping.
    @Override
    @Transient
    public String getJPAId() {
        return String.valueOf(surrogateId);
    }
}
