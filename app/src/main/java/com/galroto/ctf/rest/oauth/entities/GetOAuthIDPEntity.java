/*
 * Carries the details of one identity provider as an immutable, JSON-bound entity.
 * fromOAuthIDPDomain copies the domain fields and passes the result through closeAsVersion, which
 * accepts only version 1 and otherwise throws IllegalArgumentException. Unlike the client and
 * service entities, the factory builds no links and passes null to the base class. Jackson reads
 * the entity from JSON through the @JsonCreator constructor.
 */
package com.galroto.ctf.rest.oauth.entities;

import com.galroto.ctf.common.server.oauth.domain.OAuthIDP;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * Model to describe the IDP details.
 *
 */
@ApiModel(
        value = "GetOAuthIDP",
        description = "Model to describe the IDP details"
)
@EntityVersion(1)
public class GetOAuthIDPEntity extends AbstractEntity {
    private final int id;
    private final String name;
    /**
     * Copied as-is from the domain object's getUseFederatedLogin. Because it is a primitive, a
     * JSON document without it deserializes to false.
     */
    private final boolean useFederatedLogin;
    private final int version;
    /**
     * The JSON names here are createdDate and lastModifiedDate, while the domain getters are
     * getDateCreated and getDateLastModified; the factory maps one to the other.
     */
    private final Date createdDate;
    private final String createdBy;
    private final Date lastModifiedDate;
    private final String lastModifiedBy;

    /**
     * Jackson binds each parameter by name; when "_links" is absent, a null LinkMap is handed to
     * the base class.
     */
    @JsonCreator
    public GetOAuthIDPEntity(@JsonProperty("id") int id,
                             @JsonProperty("name") String name,
                             @JsonProperty("useFederatedLogin") boolean useFederatedLogin,
                             @JsonProperty("version") int version,
                             @JsonProperty("createdDate") Date createdDate,
                             @JsonProperty("createdBy") String createdBy,
                             @JsonProperty("lastModifiedDate") Date lastModifiedDate,
                             @JsonProperty("lastModifiedBy") String lastModifiedBy,
                             @JsonProperty("_links") LinkMap links) {
        super(links);
        this.id                = id;
        this.name              = name;
        this.useFederatedLogin = useFederatedLogin;
        this.version           = version;
        this.createdDate       = createdDate;
        this.createdBy         = createdBy;
        this.lastModifiedDate  = lastModifiedDate;
        this.lastModifiedBy    = lastModifiedBy;
    }

    @ApiModelProperty(value = "Id")
    @JsonProperty("id")
    public int getId() {
        return id;
    }

    @ApiModelProperty(value = "Name")
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @ApiModelProperty(value = "UseFederatedLogin")
    @JsonProperty("useFederatedLogin")
    public boolean getUseFederatedLogin() {
        return useFederatedLogin;
    }

    @JsonProperty("version")
    @ApiModelProperty(value = "version")
    public int getVersion() {
        return version;
    }

    @JsonProperty("createdDate")
    @ApiModelProperty(value = "createdDate")
    public Date getCreatedDate() {
        return createdDate;
    }

    @JsonProperty("createdBy")
    @ApiModelProperty(value = "createdBy")
    public String getCreatedBy() {
        return createdBy;
    }

    @JsonProperty("lastModifiedDate")
    @ApiModelProperty(value = "lastModifiedDate")
    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    @JsonProperty("lastModifiedBy")
    @ApiModelProperty(value = "lastModifiedBy")
    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    /**
     * For version 1 this copies all fields and the inherited links into a new entity; for any
     * other value it throws with no message.
     */
    public GetOAuthIDPEntity closeAsVersion(int version) {
        if (version == 1) {
            return new GetOAuthIDPEntity(getId(), getName(), getUseFederatedLogin(),
                        getVersion(), getCreatedDate(), getCreatedBy(),
                        getLastModifiedDate(), getLastModifiedBy(),
                        links);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Passes null for links, so no self link is attached here; the version is checked only after
     * the domain fields have been copied.
     */
    public static GetOAuthIDPEntity fromOAuthIDPDomain(OAuthIDP oAuthIDP, int version) {
        GetOAuthIDPEntity getOAuthIDPEntity = new GetOAuthIDPEntity(oAuthIDP.getSurrogateId(),
                oAuthIDP.getName(), oAuthIDP.getUseFederatedLogin(), oAuthIDP.getVersion(), oAuthIDP.getDateCreated(),
                oAuthIDP.getCreatedById(), oAuthIDP.getDateLastModified(), oAuthIDP.getLastModifiedById(), null);
        return getOAuthIDPEntity.closeAsVersion(version);
    }
}
