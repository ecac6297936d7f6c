/*
 * Holds the request body for creating an OAuth service, made of a service id and an optional list
 * of claims. validate requires only a non-empty serviceId and reports a failure through
 * ParameterException naming that field. Claims are passed through unchecked and may be null, and
 * null fields are omitted when the entity is serialized.
 */
package com.galroto.ctf.rest.oauth.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "PostOAuthService", description = "Model to create a oauth service")
@EntityVersion(1)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PostOAuthServiceEntity extends Entity {


    private final String serviceId;

    private final List<String> claims;

    @JsonCreator
    public PostOAuthServiceEntity(
            @JsonProperty("serviceId") final String serviceId,
            @JsonProperty("claims") final List<String> claims) {
        this.serviceId = serviceId;
        this.claims = claims;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("serviceId")
    public String getServiceId() {
        return serviceId;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("claims")
    public List<String> getClaims() {
        return claims;
    }

    public void validate() {
        // An empty string is rejected along with null, but a string of only spaces passes.
        if (serviceId == null || serviceId.isEmpty()) {
            throw new ParameterException("serviceId");
        }
    }
}
