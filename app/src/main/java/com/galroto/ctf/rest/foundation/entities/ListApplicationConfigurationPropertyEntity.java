/*
 * Carries an application name and its configuration property list to the client, with a self link
 * back to the endpoint that lists that application's configurations. Jackson can also rebuild it
 * from JSON through the annotated constructor, while fromApplicationName is the server-side
 * factory that computes the links.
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

import io.swagger.annotations.ApiModel;

import java.util.List;

/**
 * Entity for sending list of all app configuration property to client.
 */
@ApiModel(value = "ConfigurationProperty", description = "Model to get configuration property of application")
@EntityVersion(1)
public class ListApplicationConfigurationPropertyEntity extends AbstractEntity {
    private final String mApplication;
    /**
     * Not final, unlike mApplication, but only the constructor assigns it here; the list reference
     * is stored as given, so null stays null.
     */
    private List<AppConfigurationDO> mAppConfig;

    /**
     * Jackson reads the keys "application", "appConfig" and "_links" when creating this entity.
     * Renaming these strings changes the accepted input.
     */
    @JsonCreator
    public ListApplicationConfigurationPropertyEntity(@JsonProperty("application") String mApplication,
            @JsonProperty("appConfig") List<AppConfigurationDO> appConfigurationList, @JsonProperty("_links") LinkMap links) {
        super(links);
        this.mApplication = mApplication;
        this.mAppConfig = appConfigurationList;
    }

    public String getApplication() {
        return mApplication;
    }

    public List<AppConfigurationDO> getAppConfig() {
        return mAppConfig;
    }

    public static ListApplicationConfigurationPropertyEntity fromApplicationName(String mApplication,
            List<AppConfigurationDO> appConfigurationList) {
        // Unlike the Jackson path, which takes links from the input, this factory builds them from
        // the application name.
        return new ListApplicationConfigurationPropertyEntity(mApplication, appConfigurationList, getLinks(mApplication));
    }

    public static LinkMap getLinks(String application) {
        // The self link targets AppConfigurationController.getAppConfigurations with the
        // application as its argument.
        LinkMap result = new LinkMap();
        result.addSelf(Link.toMethod(AppConfigurationController.class, "getAppConfigurations", application));
        return result;
    }
}
