/*
 * Read-only JSON view of one identity-provider configuration entry, serialized under the type name
 * "config". It holds a key, a value and a displayOrder copied from a KeyValue domain object.
 */
package com.galroto.ctf.rest.oauth.entities;

import com.galroto.ctf.common.server.common.domain.KeyValue;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "Get Idp Config", description = "Model for showing the configuration for corresponding Idp")
@JsonTypeName("config")
@EntityVersion(1)
public class GetIdpConfigEntity extends AbstractEntity {

    private final String key;
    private final String value;
    private final int displayOrder;

    /**
     * No link map is passed to AbstractEntity, unlike other entities in this package, so these
     * entries carry no self link.
     */
    public GetIdpConfigEntity(@JsonProperty("key") String key,
            @JsonProperty("value") String value,
            @JsonProperty("displayOrder") int displayOrder) {
        this.key = key;
        this.value = value;
        this.displayOrder = displayOrder;
    }

    @JsonProperty("key")
    @ApiModelProperty
    public String getKey() {
        return key;
    }

    @JsonProperty("value")
    @ApiModelProperty
    public String getValue() {
        return value;
    }

    /**
     * Copies the key, value and display order as they are, with no defaults applied when a field
     * is null.
     */
    public static GetIdpConfigEntity fromOAuthConfigDomain(KeyValue config) {
        return new GetIdpConfigEntity(config.getConfigKey(), config.getConfigValue(),

                config.getDisplayOrder());
    }

    @JsonProperty("displayOrder")
    @ApiModelProperty
    public int getDisplayOrder() {
        return displayOrder;
    }
}
