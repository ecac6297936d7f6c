/*
 * Wraps one application configuration value for the REST API together with its hypermedia links.
 * fromAppConfigurationDO reads the value from an AppConfigurationDO, builds a self link and a
 * PATCH update link with getLinks, and then passes the result through closeAsVersion, which
 * accepts only version 1.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.common.services.configuration.AppConfigurationDO;
import com.galroto.ctf.rest.foundation.controller.AppConfigurationController;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.swagger.annotations.ApiModel;

@ApiModel(value = "GetAppConfigValue", description = "App configuration value")
@EntityVersion(1)
@JsonSerialize
public class GetAppConfigValue extends AbstractEntity {

    private String value;

    @JsonCreator
    public GetAppConfigValue(@JsonProperty("value") String value, @JsonProperty("_links") LinkMap links) {
        super(links);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The self link points at AppConfigurationController's getApplicationValue mapping with the
     * configuration name as its argument; the Update link targets the controller itself and
     * carries PATCH as its method.
     */
    public static LinkMap getLinks(AppConfigurationDO appConfigurationDO) {
        return new LinkMap()
                .add("self", Link.toMethod(AppConfigurationController.class, "getApplicationValue",
                        appConfigurationDO.getName()).getHref())
                .add("Update", Link.to(AppConfigurationController.class).getHref(), "PATCH");
    }

    /**
     * Version 1 yields a fresh copy with the same value and links; any other number throws
     * IllegalArgumentException with no message.
     */
    public GetAppConfigValue closeAsVersion(int version) {
        if (version == 1) {
            return new GetAppConfigValue(this.getValue(), this.links);
        } else {
            throw new IllegalArgumentException();
        }
    }

    public static GetAppConfigValue fromAppConfigurationDO(AppConfigurationDO appConfigurationDO, int version) {
        return new GetAppConfigValue(appConfigurationDO.getValue(),
                getLinks(appConfigurationDO)).closeAsVersion(version);
    }
}
