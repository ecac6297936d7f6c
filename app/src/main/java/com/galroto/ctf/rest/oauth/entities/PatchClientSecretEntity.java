/*
 * Carries a new client secret from a request body and applies it to an OAuthClient. validate
 * rejects an empty secret with an InvalidInputException tied to the clientSecret field, and
 * updateChanges writes the secret only when StringUtil.isEmpty reports it non-empty.
 */
package com.galroto.ctf.rest.oauth.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.server.oauth.domain.OAuthClient;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Model for editing oauth client secret.
 *
 */
@ApiModel(
        value = "PatchClientSecret",
        description = "Model for editing oauth client secret")
@EntityVersion(1)
public class PatchClientSecretEntity {

    private final String clientSecret;
    
  

    public PatchClientSecretEntity(@JsonProperty("clientSecret") String clientSecret ){
        this.clientSecret              = clientSecret;
    }

    @JsonProperty("clientSecret")
    @ApiModelProperty
    public String getClientSecret() {
        return clientSecret;
    }


    public void validate() {
        if (StringUtil.isEmpty(clientSecret)) {
            throw new InvalidInputException("clientSecret", "ClientSecret cannot be empty");
        }
    }

    /**
     * Returns true whenever a non-empty secret is written, even if it equals the client's current
     * one, since no comparison is made. An empty secret leaves the client untouched and returns
     * false.
     */
    public boolean updateChanges(OAuthClient oAuthClient) {
        boolean updated = false;
        if (!StringUtil.isEmpty(getClientSecret())) {
            oAuthClient.setClientSecret(getClientSecret());
            updated = true;
        }
        return updated;
    }
}
