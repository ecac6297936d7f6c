/*
 * Represents one OAuth service as an immutable, JSON-bound entity with hypermedia links.
 * fromOAuthServiceDomain copies the service's fields, builds links from its surrogate id with
 * getOAuthServiceLinks, and returns the copy made by closeAsVersion, which accepts only version 1.
 * The client entity and the services collection both call fromOAuthServiceDomain, so each service
 * they hold carries its own self, create, delete and update links.
 */
package com.galroto.ctf.rest.oauth.entities;

import com.galroto.ctf.common.server.oauth.domain.OAuthService;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.oauth.controller.OAuthServiceController;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * Model for showing oauth service.
 *
 */
@ApiModel(
        value = "Get OAuth Service",
        description = "Model for showing oauth service")
@JsonTypeName("service")
@EntityVersion(1)
public class GetOAuthServiceEntity extends AbstractEntity {
    private final int id;
    private final String serviceId;
    /**
     * Claims are kept as one string exactly as the domain object returns them; nothing here parses
     * them.
     */
    private final String claims;
    private final int version;
    private final Date dateCreated;
    private final String createdBy;
    private final Date lastModifiedDate;
    private final String lastModifiedBy;
    
 
    public GetOAuthServiceEntity(@JsonProperty("id") int id,
                              @JsonProperty("serviceId") String serviceId,
                              @JsonProperty("claims") String claims,
                              @JsonProperty("version") int version,
                              @JsonProperty("dateCreated") Date dateCreated,
                              @JsonProperty("createdBy") String createdBy,
                              @JsonProperty("lastModifiedDate") Date lastModifiedDate,
                              @JsonProperty("lastModifiedBy") String lastModifiedBy,
                              @JsonProperty("_links") LinkMap links) {
        super(links);
        this.id                  = id;
        this.serviceId           = serviceId;
        this.claims              = claims;
        this.version             = version;
        this.dateCreated         = dateCreated;
        this.createdBy           = createdBy;
        this.lastModifiedDate    = lastModifiedDate;
        this.lastModifiedBy      = lastModifiedBy;
    }

    @JsonProperty("id")
    @ApiModelProperty
    public int getId() {
        return id;
    }

    @JsonProperty("serviceId")
    @ApiModelProperty
    public String getServiceId() {
        return serviceId;
    }

    @JsonProperty("claims")
    @ApiModelProperty
    public String getClaims() {
        return claims;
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
     * Serialized as "createdBy", and below as "lastModifiedDate" and "lastModifiedBy", even though
     * the getter names differ.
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
    
    /**
     * For version 1 this builds a new entity with the same fields and inherited links; every other
     * version throws IllegalArgumentException without a message.
     */
    public GetOAuthServiceEntity closeAsVersion(int version) {
        if (version == 1) {
            return new GetOAuthServiceEntity(getId(), getServiceId(), getClaims() ,
            		getVersion(), getDateCreated(), getCreatedById(), 
            		getDateLastModified(), getLastModifiedById(), links);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * The same surrogate id feeds both the id field and the link path, so a service with id 4
     * links to getOAuthService with argument 4.
     */
    public static GetOAuthServiceEntity fromOAuthServiceDomain(OAuthService oAuthService, int version) {
        GetOAuthServiceEntity getOAuthServiceEntity = new GetOAuthServiceEntity(oAuthService.getSurrogateId(), oAuthService.getServiceId(),
        		oAuthService.getClaims() , oAuthService.getVersion(),
        		oAuthService.getDateCreated(), oAuthService.getCreatedById(), oAuthService.getDateLastModified(),
        		oAuthService.getLastModifiedById(), getOAuthServiceLinks(oAuthService.getSurrogateId()));
        return getOAuthServiceEntity.closeAsVersion(version);
    }

	/**
	 * The self link must be added before the others, since delete and update reuse its href with
	 * DELETE and PATCH; create points at the controller's base path with POST.
	 */
	public static LinkMap getOAuthServiceLinks(int id) {
        LinkMap result = new LinkMap();
        result.addSelf(Link.toMethod(OAuthServiceController.class, "getOAuthService",
                new Object[]{id}));
        result.add("create", Link.to(OAuthServiceController.class).getHref(), "POST");
        result.add("delete", result.getSelf().getHref(), "DELETE");
        result.add("update", result.getSelf().getHref(), "PATCH");

        return result;
    }
}
