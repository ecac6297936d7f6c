/*
 * Carries one optional flag for switching an identity provider to or from federated login. A null
 * value is left for the caller to interpret, since no validation is done here.
 */
package com.galroto.ctf.rest.oauth.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PatchOAuthIDP", description = "Model to update the IDP details")
@EntityVersion(1)
public class PatchOAuthIDPEntity extends Entity {

    /**
     * Boxed Boolean, so a request that omits the field arrives as null instead of false.
     */
    private final Boolean useFederatedLogin;

    @JsonCreator
    public PatchOAuthIDPEntity(
            @JsonProperty("useFederatedLogin") final Boolean useFederatedLogin) {
        this.useFederatedLogin = useFederatedLogin;
    }

    @ApiModelProperty(value = "UseFederatedLogin")
    @JsonProperty(value = "useFederatedLogin")
    public Boolean getUseFederatedLogin() {
        return useFederatedLogin;
    }
}
