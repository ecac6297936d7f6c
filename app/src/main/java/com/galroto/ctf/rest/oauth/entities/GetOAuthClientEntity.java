/*
 * Turns an OAuth client domain object into a read-only REST representation that Jackson serializes
 * with hypermedia links. The static factories copy the client's fields and convert its grant-type
 * and service sets into lists of their own entities at the requested version. They then attach the
 * links built by getOAuthClientLinks and pass the result through closeAsVersion, which accepts
 * only version 1. The two factories differ only in the secret: fromOAuthClientDomain leaves it
 * null, while fromOAuthClientDomainWithSecret stores the caller's value.
 */
package com.galroto.ctf.rest.oauth.entities;

import com.galroto.ctf.common.server.oauth.domain.OAuthClient;
import com.galroto.ctf.common.server.oauth.domain.OAuthGrantType;
import com.galroto.ctf.common.server.oauth.domain.OAuthService;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.oauth.controller.OAuthClientController;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Model for showing oauth client.
 *
 */
@ApiModel(
        value = "Get OAuth client",
        description = "Model for showing oauth client")
@JsonTypeName("client")
@EntityVersion(1)
public class GetOAuthClientEntity extends AbstractEntity {
    private final int id;
    private final String clientId;
    /**
     * Null unless the entity was built by fromOAuthClientDomainWithSecret or read from JSON that
     * carried it; closeAsVersion copies whatever value is present.
     */
    private final String clientSecret;
    private final String clientDescription;
    private final int tokenLifetime;
    private final int version;
    private final Date dateCreated;
    private final String createdBy;
    private final Date lastModifiedDate;
    private final String lastModifiedBy;
    
 
    private final List<GetGrantTypeEntity> grantTypes;
    private final List<GetOAuthServiceEntity> services;
	/**
	 * License names come from the caller, not from the OAuthClient, so both factories take them as
	 * a separate argument.
	 */
	private final List<String> licenseTypes;
	/**
	 * Held as one string exactly as the domain object returns it; nothing here splits it.
	 */
	private final String redirectUris;

    public GetOAuthClientEntity(@JsonProperty("id") int id,
                              @JsonProperty("clientId") String clientId,
                              @JsonProperty("clientSecret") String clientSecret,
                              @JsonProperty("clientDescription") String clientDescription,
                              @JsonProperty("tokenLifetime") int tokenLifetime,
                              @JsonProperty("version") int version,
                              @JsonProperty("dateCreated") Date dateCreated,
                              @JsonProperty("createdBy") String createdBy,
                              @JsonProperty("lastModifiedDate") Date lastModifiedDate,
                              @JsonProperty("lastModifiedBy") String lastModifiedBy,
                              @JsonProperty("grantTypes") List<GetGrantTypeEntity> grantTypes,
                              @JsonProperty("services") List<GetOAuthServiceEntity> services,
                              @JsonProperty("licenseTypes") List<String> licenseTypes,
                              @JsonProperty("redirectUris") String redirectUris,
                              @JsonProperty("_links") LinkMap links) {
        // The link map goes to AbstractEntity, and closeAsVersion later reuses it through the
        // inherited links field.
        super(links);
        this.id                  = id;
        this.clientId            = clientId;
        this.clientSecret        = clientSecret;
        this.clientDescription   = clientDescription;
        this.tokenLifetime       = tokenLifetime;
        this.version             = version;
        this.dateCreated         = dateCreated;
        this.createdBy           = createdBy;
        this.lastModifiedDate    = lastModifiedDate;
        this.lastModifiedBy      = lastModifiedBy;
        this.grantTypes          = grantTypes;
        this.services            = services;
        this.licenseTypes        = licenseTypes;
        this.redirectUris        = redirectUris;
    }

    @JsonProperty("id")
    @ApiModelProperty
    public int getId() {
        return id;
    }

    @JsonProperty("clientId")
    @ApiModelProperty
    public String getClientId() {
        return clientId;
    }
    
    @JsonProperty("clientSecret")
    public String getClientSecret() {
        return clientSecret;
    }

    @JsonProperty("clientDescription")
    @ApiModelProperty
    public String getClientDescription() {
        return clientDescription;
    }

    @JsonProperty("tokenLifetime")
    @ApiModelProperty
    public int getTokenLifetime() {
        return tokenLifetime;
    }

    @JsonProperty("version")
    @ApiModelProperty
    public int getVersion() {
        return version;
    }

    @JsonProperty("dateCreated")
    @ApiModelProperty
    public Date getDateCreated() {
        return dateCreated;
    }

    /**
     * The JSON name stays "createdBy" even though the getter says ById; the two lastModified
     * getters below are mapped the same way.
     */
    @JsonProperty("createdBy")
    @ApiModelProperty
    public String getCreatedById() {
        return createdBy;
    }

    @JsonProperty("lastModifiedDate")
    @ApiModelProperty
    public Date getDateLastModified() {
        return lastModifiedDate;
    }

    @JsonProperty("lastModifiedBy")
    @ApiModelProperty
    public String getLastModifiedById() {
        return lastModifiedBy;
    }

    @JsonProperty("grantTypes")
    @ApiModelProperty
    public List<GetGrantTypeEntity> getGrantTypes() {
        return grantTypes;
    }
    
    @JsonProperty("services")
    @ApiModelProperty
    public List<GetOAuthServiceEntity> getServices() {
        return services;
    }
    
    @JsonProperty("redirectUris")
    @ApiModelProperty
    public String getRedirectUris() {
        return redirectUris;
    }
    
    @JsonProperty("licenseTypes")
    @ApiModelProperty
    public List<String> getLicenseTypes() {
        return licenseTypes;
    }

    /**
     * For version 1 this returns a new entity with every field and the same links copied over. Any
     * other version throws IllegalArgumentException with no message, so asking for version 2 fails
     * instead of giving a different view.
     */
    public GetOAuthClientEntity closeAsVersion(int version) {
        if (version == 1) {
            return new GetOAuthClientEntity(getId(), getClientId(), getClientSecret(), getClientDescription() ,
            		getTokenLifetime(), getVersion(), getDateCreated(), getCreatedById(), 
            		getDateLastModified(), getLastModifiedById(), getGrantTypes(), getServices() , getLicenseTypes(), getRedirectUris(), links);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Builds the entity with a null secret and converts grant types and services at the same
     * version. The version is checked by closeAsVersion only at the end, after those nested
     * conversions have already run with it.
     */
    public static GetOAuthClientEntity fromOAuthClientDomain(OAuthClient oAuthClient, List<String> licenses, int version) {
        GetOAuthClientEntity getOAuthClientEntity = new GetOAuthClientEntity(oAuthClient.getSurrogateId(), oAuthClient.getClientId(),
        		null , oAuthClient.getClientDescription(), oAuthClient.getTokenLifetime(), oAuthClient.getVersion(),
                      oAuthClient.getDateCreated(), oAuthClient.getCreatedById(), oAuthClient.getDateLastModified(),
                      oAuthClient.getLastModifiedById(), getGrantTypeEntities( oAuthClient.getGrantTypes(), version), getOAuthServiceEntities(oAuthClient.getServices() , version),
                      licenses, oAuthClient.getRedirectUris(), getOAuthClientLinks(oAuthClient.getSurrogateId()));
        return getOAuthClientEntity.closeAsVersion(version);
    }

    /**
     * Same as fromOAuthClientDomain, except that the secret given by the caller is stored in the
     * entity.
     */
    public static GetOAuthClientEntity fromOAuthClientDomainWithSecret(OAuthClient oAuthClient, List<String> licenses, int version, String clientSecret) {
        GetOAuthClientEntity getOAuthClientEntity = new GetOAuthClientEntity(oAuthClient.getSurrogateId(), oAuthClient.getClientId(), clientSecret, oAuthClient.getClientDescription(), 
        		oAuthClient.getTokenLifetime(), oAuthClient.getVersion(), oAuthClient.getDateCreated(), oAuthClient.getCreatedById(), oAuthClient.getDateLastModified(),
        		oAuthClient.getLastModifiedById(), getGrantTypeEntities(oAuthClient.getGrantTypes(), version), getOAuthServiceEntities(oAuthClient.getServices(), version), 
        		licenses, oAuthClient.getRedirectUris(), getOAuthClientLinks(oAuthClient.getSurrogateId()));
        return getOAuthClientEntity.closeAsVersion(version);
    }
    
    /**
     * Converts each grant type in the set's iteration order; an empty set gives an empty list, and
     * a null set throws NullPointerException at the loop.
     */
    private static List<GetGrantTypeEntity> getGrantTypeEntities(Set<? extends OAuthGrantType> grantTypes, int version){
    	List<GetGrantTypeEntity> list = new ArrayList<GetGrantTypeEntity>();
    	for(OAuthGrantType oAuthGrantType : grantTypes) {
    		list.add(GetGrantTypeEntity.fromGrantTypeDomain(oAuthGrantType, version));
    	}
		return list;
    }
    
    /**
     * Same pattern as getGrantTypeEntities, but each service goes through
     * GetOAuthServiceEntity.fromOAuthServiceDomain, so every nested service carries its own links.
     */
    private static List<GetOAuthServiceEntity> getOAuthServiceEntities(Set<? extends OAuthService> services, int version){
    	List<GetOAuthServiceEntity> list = new ArrayList<GetOAuthServiceEntity>();
    	for(OAuthService oAuthService : services) {
    		list.add(GetOAuthServiceEntity.fromOAuthServiceDomain(oAuthService, version));
    	}
		return list;
    }

	/**
	 * The self link must be added first because the delete and update entries read its href. For
	 * id 7, the self href points at getOAuthClient with 7 as its argument. Delete and update reuse
	 * that href with DELETE and PATCH, and create points at the controller's base path with POST.
	 */
	public static LinkMap getOAuthClientLinks(int id) {
        LinkMap result = new LinkMap();
        result.addSelf(Link.toMethod(OAuthClientController.class, "getOAuthClient",
                new Object[]{id}));
        result.add("create", Link.to(OAuthClientController.class).getHref(), "POST");
        result.add("delete", result.getSelf().getHref(), "DELETE");
        result.add("update", result.getSelf().getHref(), "PATCH");

        return result;
    }
}
