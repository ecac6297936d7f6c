/*
 * Read-only JSON view of an OAuth grant type, serialized under the type name "grantType" at entity
 * version 1. A static factory copies the domain object's fields, builds a self link to
 * GrantTypeController.getGrantType, and then passes the result through closeAsVersion. That method
 * either returns a copy shaped for the requested API version or throws for any version it does not
 * know.
 */
package com.galroto.ctf.rest.oauth.entities;

import com.galroto.ctf.common.server.oauth.domain.OAuthGrantType;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.oauth.controller.GrantTypeController;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel(value = "Get Grant Type", description = "Model for showing grant type")
@JsonTypeName("grantType")
@EntityVersion(1)
public class GetGrantTypeEntity extends AbstractEntity {

    /**
     * The domain surrogate id, which also keys the self link.
     */
    private final int    id;
    private final String grantType;
    private final boolean isCustom;
    /**
     * The grant type's data version, kept apart from the API entity version handled by
     * closeAsVersion.
     */
    private final int    version;
    private final Date   dateCreated;
    private final String createdBy;
    private final Date lastModifiedDate;
    private final String lastModifiedBy;

    /**
     * The same constructor serves Jackson deserialization and the factory, which passes links
     * built by getGrantTypeLinks.
     */
    public GetGrantTypeEntity(@JsonProperty("id") int id,
            @JsonProperty("grantType") String grantType,
            @JsonProperty("isCustom") boolean isCustom,
            @JsonProperty("version") int version,
            @JsonProperty("dateCreated") Date dateCreated,
            @JsonProperty("createdBy") String createdBy,
            @JsonProperty("lastModifiedDate") Date lastModifiedDate,
            @JsonProperty("lastModifiedBy") String lastModifiedBy,
            @JsonProperty("_links") LinkMap links) {
        // The link map is handed to AbstractEntity, which exposes it as the links field that
        // closeAsVersion reuses.
        super(links);
        this.id = id;
        this.grantType = grantType;
        this.isCustom = isCustom;
        this.version = version;
        this.dateCreated = dateCreated;
        this.createdBy = createdBy;
        this.lastModifiedDate = lastModifiedDate;
        this.lastModifiedBy = lastModifiedBy;
    }

    @JsonProperty("id")
    @ApiModelProperty
    public int getId() {
        return id;
    }

    @JsonProperty("grantType")
    @ApiModelProperty
    public String getGrantType() {
        return grantType;
    }

    @JsonProperty("isCustom")
    @ApiModelProperty
    public boolean getIsCustom() {
        return isCustom;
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
     * Only API version 1 is handled, and it returns a field-for-field copy that shares the same
     * link map. Any other value, for example 2, leaves the switch and throws
     * IllegalArgumentException.
     */
    public GetGrantTypeEntity closeAsVersion(int version) {
        switch (version) {
            case 1: {
                return new GetGrantTypeEntity(getId(), getGrantType(), getIsCustom(), getVersion(), getDateCreated(),
                        getCreatedById(), getDateLastModified(), getLastModifiedById(), links);
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * An unsupported version makes the whole call throw, so a list built from many grant types
     * fails as a whole.
     */
    public static GetGrantTypeEntity fromGrantTypeDomain(OAuthGrantType oAuthGrantType, int version) {
        GetGrantTypeEntity getGrantTypeEntity = new GetGrantTypeEntity(oAuthGrantType.getSurrogateId(), oAuthGrantType.getGrantType(),
                oAuthGrantType.getIsCustom(), oAuthGrantType.getVersion(), oAuthGrantType.getDateCreated(),
                oAuthGrantType.getCreatedById(), oAuthGrantType.getDateLastModified(), oAuthGrantType.getLastModifiedById(),
                getGrantTypeLinks(oAuthGrantType.getSurrogateId()));
        // The entity is built first and then reshaped, so supporting a new API version only needs
        // a new case in closeAsVersion.
        return getGrantTypeEntity.closeAsVersion(version);
    }

    /**
     * Exactly one self link is added, pointing at GrantTypeController.getGrantType with the given
     * id.
     */
    public static LinkMap getGrantTypeLinks(int id) {
        LinkMap result = new LinkMap();
        result.addSelf(Link.toMethod(GrantTypeController.class, "getGrantType", id));
        return result;
    }
}
