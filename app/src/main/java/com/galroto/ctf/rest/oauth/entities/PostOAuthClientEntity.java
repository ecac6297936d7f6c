/*
 * Holds the request body for creating an OAuth client, built by Jackson through the annotated
 * constructor. Null fields are left out when it is serialized. validate enforces the creation
 * rules: grant types and services must be present and non-empty, the description is capped at 255
 * characters and the token lifetime must be at least 1.
 */
package com.galroto.ctf.rest.oauth.entities;

import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Set;

/**
 * Representation for posting oAuthClients
 */
@ApiModel(value = "PostOAuthClient", description = "Model to create a oauth client")
@EntityVersion(1)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PostOAuthClientEntity extends Entity {

    private final String clientDescription;

    /**
     * Primitive int, so a request that omits tokenLifetime gets Jackson's default of 0, which
     * validate then rejects.
     */
    private final int tokenLifetime;

    /**
     * Lists rather than sets, so duplicate ids in the request are kept as sent.
     */
    private final List<Integer> grantTypes;

    private final List<Integer> services;

    private final Set<String> licenseTypes;

    private final String redirectUris;

    @JsonCreator
    public PostOAuthClientEntity(
            @JsonProperty("clientDescription") final String clientDescription,
            @JsonProperty("tokenLifetime") final int tokenLifetime,
            @JsonProperty("grantTypes") final List<Integer> grantTypes,
            @JsonProperty("services") final List<Integer> services,
            @JsonProperty("licenseTypes") final Set<String> licenseTypes,
            @JsonProperty("redirectUris") final String redirectUris) {

        this.clientDescription = clientDescription;
        this.tokenLifetime = tokenLifetime;
        this.grantTypes = grantTypes;
        this.services = services;
        this.licenseTypes = licenseTypes;
        this.redirectUris = redirectUris;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("clientDescription")
    public String getClientDescription() {
        return clientDescription;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("tokenLifetime")
    public int getTokenLifetime() {
        return tokenLifetime;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("grantTypes")
    public List<Integer> getGrantTypes() {
        return grantTypes;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("services")
    public List<Integer> getServices() {
        return services;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("licenseTypes")
    public Set<String> getLicenseTypes() { return licenseTypes; }

    @ApiModelProperty(required = false)
    @JsonProperty("redirectUris")
    public String getRedirectUris() {
        return redirectUris;
    }

    /**
     * Checks run in order and stop at the first failure, so only one invalid field is reported per
     * request. License types and redirect URIs are not checked here.
     */
    public void validate() {

        if (this.getClientDescription() != null && this.getClientDescription().length() > 255) {
            throw new InvalidInputException("clientDescription", "Cannot be more than 255 characters");
        }

        // A missing list and an empty list both fail with the same message.
        if (this.grantTypes == null || this.grantTypes.size() <= 0) {
            throw new InvalidInputException("grantTypes", "Cannot be empty");
        }

        if (this.services == null || this.services.size() <= 0) {
            throw new InvalidInputException("services", "Cannot be empty");
        }

        // Rejects 0 as well as negatives, which also catches an omitted lifetime.
        if (this.tokenLifetime < 1) {
            throw new InvalidInputException("tokenLifetime", "Cannot be negative or zero.");
        }
    }
}
