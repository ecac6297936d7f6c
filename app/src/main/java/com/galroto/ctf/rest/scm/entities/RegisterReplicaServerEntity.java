/*
 * Describes a replica server to register: its display data, the host and ports to reach it on,
 * whether TLS is used, and its context path. Jackson fills all fields through the annotated
 * constructor. validate requires only title, hostname and contextPath. The ports, ssl and
 * description are taken as sent or left at their defaults.
 */
package com.galroto.ctf.rest.scm.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "Replica", description = "Replica server information")
@EntityVersion(value = 1)
public class RegisterReplicaServerEntity extends Entity {

    private final String title;

    private final String description;

    private final String hostname;

    /**
     * This is a primitive int, so an omitted "consolePort" arrives as 0 rather than null. Nothing
     * here can tell "not sent" apart from an explicit 0.
     */
    private final int consolePort;

    /**
     * Like consolePort, this is 0 when absent, and no range check is made on it.
     */
    private final int port;

    /**
     * false when the request omits "ssl".
     */
    private final boolean ssl;

    /**
     * Required by validate, so even a root path must be sent as a non-empty string.
     */
    private final String contextPath;

    @JsonCreator
    public RegisterReplicaServerEntity(
            @JsonProperty("title") String title,
            @JsonProperty("description") String description,
            @JsonProperty("hostname") String hostname,
            @JsonProperty("consolePort") int consolePort,
            @JsonProperty("port") int port,
            @JsonProperty("ssl") boolean ssl,
            @JsonProperty("contextPath") String contextPath) {
        this.title = title;
        this.description = description;
        this.hostname = hostname;
        this.consolePort = consolePort;
        this.port = port;
        this.ssl = ssl;
        this.contextPath = contextPath;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("hostname")
    public String getHostname() {
        return hostname;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("consolePort")
    public int getConsolePort() {
        return consolePort;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("port")
    public int getPort() {
        return port;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("ssl")
    public boolean isSsl() {
        return ssl;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("contextPath")
    public String getContextPath() {
        return contextPath;
    }

    @Override
    public void validate() {
        // Checks run title first, then hostname, then contextPath. Each throws on null or "", so
        // only the first missing value is named.
        if (title == null || title.isEmpty()) {
            throw new ParameterException("title");
        }

        if (hostname == null || hostname.isEmpty()) {
            throw new ParameterException("hostname");
        }

        if (contextPath == null || contextPath.isEmpty()) {
            throw new ParameterException("contextPath");
        }
    }
}
