/*
 * Describes a partial update of an OAuth client, where any field left null in the request keeps
 * its current value. validate checks only the fields that were sent and rejects empty sets,
 * over-long descriptions, non-positive lifetimes and unknown license names. hasUpdateChanges
 * compares the request with the stored client and returns whether anything differs. It writes
 * description, redirect URIs and token lifetime straight onto the client. It reports service,
 * grant type and license changes only through its result, this entity's setters and the caller's
 * updatedLicenses list.
 */
package com.galroto.ctf.rest.oauth.entities;

import com.galroto.ctf.common.server.oauth.domain.OAuthClient;
import com.galroto.ctf.common.server.oauth.domain.OAuthGrantType;
import com.galroto.ctf.common.server.oauth.domain.OAuthService;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.common.util.LicenseType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Representation for editing oAuthClients
 */
@ApiModel(value = "PatchOauthClient", description = "Model for editing oauth client")
@EntityVersion(1)
public class PatchOAuthClientEntity {

    private final String clientDescription;

    private final Integer tokenLifetime;

    /**
     * Not final because hasUpdateChanges replaces a null value with the client's current grant
     * type ids; services does the same.
     */
    private Set<Integer> grantTypes;

    private Set<Integer> services;

    private Set<String> licenseTypes;

    private final String redirectUris;

    public PatchOAuthClientEntity(
            @JsonProperty("clientDescription") final String clientDescription,
            @JsonProperty("tokenLifetime") final Integer tokenLifetime,
            @JsonProperty("grantTypes") final Set<Integer> grantTypes,
            @JsonProperty("services") final Set<Integer> services,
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

    @JsonProperty("redirectUris")
    @ApiModelProperty
    public String getRedirectUris() {
        return redirectUris;
    }

    @JsonProperty("tokenLifetime")
    @ApiModelProperty
    public Integer getTokenLifetime() {
        return tokenLifetime;
    }

    @JsonProperty("grantTypes")
    @ApiModelProperty
    public Set<Integer> getGrantTypes() {
        return grantTypes;
    }

    @JsonProperty("services")
    @ApiModelProperty
    public Set<Integer> getServices() {
        return services;
    }

    public void setGrantTypes(Set<Integer> grantTypes) {
        this.grantTypes = grantTypes;
    }

    public void setServices(Set<Integer> services) {
        this.services = services;
    }

    @JsonProperty("licenseTypes")
    @ApiModelProperty
    public Set<String> getLicenseTypes() {
        return licenseTypes;
    }

    /**
     * A null field means "not sent" and is skipped, but a sent empty set is rejected, so a patch
     * cannot clear all grant types or services.
     */
    public void validate() {

        if (this.getClientDescription() != null && this.getClientDescription().length() > 255) {
            throw new InvalidInputException("clientDescription", "Cannot be more than 255 characters");
        }

        if (this.getGrantTypes() != null && this.getGrantTypes().size() == 0) {
            throw new InvalidInputException("grantTypes", "GrantTyes cannot be empty");
        }

        if (this.getServices() != null && this.getServices().size() == 0) {
            throw new InvalidInputException("services", "Services cannot be empty");
        }

        if (this.getTokenLifetime() != null && this.getTokenLifetime() <= 0) {
            throw new InvalidInputException("tokenLifetime", "Please enter a valid tokenLifetime should be positive");
        }

        // LicenseType.getInstance signals an unknown name with IllegalArgumentException, which is
        // turned into an input error naming the first bad license.
        if (this.getLicenseTypes() != null) {
            for (String license : this.getLicenseTypes()) {
                try {
                    LicenseType.getInstance(license);
                } catch (IllegalArgumentException e) {
                    throw new InvalidInputException("licenseTypes", "Invalid licenseType: "+ license);
                }
            }
        }
    }

    /**
     * grantTypes and services are the ids the request may use, oldLicenses are the client's
     * current licenses, and updatedLicenses is an output list this method appends to. The scalar
     * fields are set on the client before ids are checked, so a later invalid-id exception leaves
     * the client already changed.
     */
    public boolean hasUpdateChanges(final OAuthClient oAuthClient, Set<Integer> grantTypes, Set<Integer> services, List<String> oldLicenses, List<String> updatedLicenses) {
        boolean result = false;

        Set<Integer> oldGrantTypes = new HashSet<>();

        Set<Integer> oldServices = new HashSet<>();

        if (this.getClientDescription() != null && !this.getClientDescription().equals(oAuthClient.getClientDescription())) {
            oAuthClient.setClientDescription(this.getClientDescription());
            result = true;
        }

        if (this.getRedirectUris() != null && !this.getRedirectUris().equals(oAuthClient.getRedirectUris())) {
            oAuthClient.setRedirectUris(this.getRedirectUris());
            result = true;
        }

        // A null lifetime is skipped here and validate has already rejected values of zero or
        // less.
        if (this.getTokenLifetime() != null && this.getTokenLifetime() != oAuthClient.getTokenLifetime()) {
            oAuthClient.setTokenLifetime(this.getTokenLifetime());
            result = true;
        }

        // The current services are reduced to their surrogate ids so they can be compared with the
        // integer ids in the request.
        for (OAuthService oauthService : oAuthClient.getServices()) {
            oldServices.add(oauthService.getSurrogateId());
        }

        if (this.getServices() != null) {

            // A size difference alone marks a change, which covers a requested set that is a
            // strict subset of the current one.
            if (oldServices.size() != this.getServices().size()) {
                result = true;
            }

            // Each requested id must be allowed and is a change if it is new: with current {1,2},
            // request {2,3} and allowed {1,2,3}, sizes match but 3 is new, so the result is true;
            // a request of {2,5} throws on 5.
            for (Integer service : this.getServices()) {
                if (services.contains(service)) {
                    if (!oldServices.contains(service)) {
                        result = true;
                    }
                } else {
                    throw new InvalidInputException("services", "Invalid service Id : " + service);
                }
            }
        } else {
            // Filling in the current ids lets callers read getServices after this call whether or
            // not services were sent.
            setServices(oldServices);
        }

        for (OAuthGrantType oauthGrantType : oAuthClient.getGrantTypes()) {
            oldGrantTypes.add(oauthGrantType.getSurrogateId());
        }

        if (this.getGrantTypes() != null) {
            if (oldGrantTypes.size() != this.getGrantTypes().size()) {
                result = true;
            }

            for (Integer grantType : this.getGrantTypes()) {
                if (grantTypes.contains(grantType)) {
                    if (!oldGrantTypes.contains(grantType)) {
                        result = true;
                    }
                } else {
                    throw new InvalidInputException("grantTypes", "Invalid grant type Id : " + grantType);
                }
            }
        } else {
            setGrantTypes(oldGrantTypes);
        }

        // Check for changes to licenses.
        if (this.getLicenseTypes() != null){
            boolean hasLicenseChanges = false;
            // For example, current [A,B] and request {A,B,C} differ in size, so this is a change
            // without comparing names.
            if (oldLicenses.size() != this.getLicenseTypes().size()) {
                hasLicenseChanges = true;
                result = true;
            } else {
                // With equal sizes, counting requested names missing from the old list finds a
                // change: current [A,B] against {A,C} counts 1, while {B,A} counts 0.
                int count = (int) this.getLicenseTypes().parallelStream().filter(s -> !oldLicenses.contains(s)).count();
                if (count > 0) {
                    hasLicenseChanges = true;
                    result = true;
                }
            }
            // Requested licenses are appended only when a change was found, so a request equal to
            // the current licenses leaves updatedLicenses untouched.
            if (hasLicenseChanges) {
                this.getLicenseTypes().forEach(updatedLicenses::add);
            }
        } else {
            // When no licenses were sent, the current ones are carried over so the caller's list
            // still holds the full set.
            oldLicenses.forEach(updatedLicenses::add);
        }
        return result;
    }
}
