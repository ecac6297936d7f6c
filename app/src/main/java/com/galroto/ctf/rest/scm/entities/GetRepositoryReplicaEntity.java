/*
 * Builds the JSON view of one repository replica server. fromRepositoryReplicaServerRow copies a
 * RepositoryReplicaServerRow's fields, using the row's name as the title and turning a null
 * initialized flag into false. It passes null links and calls closeAsVersion, which accepts only
 * version 1 and supplies links from ReplicaController when none are present. The constructor is
 * also the Jackson creator. The getters expose the fields under their JSON names, with id shown
 * only through getJsonSafeId and apiEndpoint omitted when null.
 */
package com.galroto.ctf.rest.scm.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.scm.controller.ReplicaController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.jalvinex.sf.server.services.scm.RepositoryReplicaServerRow;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Repository Replica Entity.
 */
@ApiModel(value = "RepositoryReplica", description = "Repository replica information")
@JsonTypeName("repository_replica")
@EntityVersion(1)
public class GetRepositoryReplicaEntity extends AbstractEntity {
    private final String id;
    private final String title;
    private final String description;
    private final String adapterName;
    private final String contextPath;
    private final boolean initialized;
    private final String health;
    private final String hostname;
    private final String managedByUsername;
    private final String managedByFullName;
    private final int port;
    private final boolean ssl;
    private final String status;
    private final String apiEndpoint;

    /**
     * managedByUsername comes before managedByFullName in the parameter list; both are Strings, so
     * swapping the arguments at a call site still compiles but stores each value in the other
     * field.
     */
    @JsonCreator
    public GetRepositoryReplicaEntity(@JsonProperty("id") String id,
                                      @JsonProperty("title") String title,
                                      @JsonProperty("description") String description,
                                      @JsonProperty("adapterName") String adapterName,
                                      @JsonProperty("contextPath") String contextPath,
                                      @JsonProperty("initialized") boolean initialized,
                                      @JsonProperty("health") String health,
                                      @JsonProperty("hostname") String hostname,
                                      @JsonProperty("managedByUsername") String managedByUsername,
                                      @JsonProperty("managedByFullName") String managedByFullName,
                                      @JsonProperty("port") int port,
                                      @JsonProperty("ssl") boolean ssl,
                                      @JsonProperty("status") String status,
                                      @JsonProperty("apiEndpoint") String apiEndpoint,
                                      @JsonProperty("_links") LinkMap links) {
        super(links);
        this.id = id;
        this.title = title;
        this.description = description;
        this.adapterName = adapterName;
        this.contextPath = contextPath;
        this.initialized = initialized;
        this.health = health;
        this.hostname = hostname;
        this.managedByFullName = managedByFullName;
        this.managedByUsername = managedByUsername;
        this.port = port;
        this.ssl = ssl;
        this.status = status;
        this.apiEndpoint = apiEndpoint;
    }

    /**
     * Hidden from the JSON and API model; closeAsVersion reads it to copy the id and to ask
     * ReplicaController for default links.
     */
    @ApiModelProperty(hidden = true)
    @JsonIgnore
    public String getId() {
        return id;
    }

    @ApiModelProperty(value = "TeamForge id", name = "id", required = true)
    @JsonProperty("id")
    public String getJsonSafeId() {
        // Returns null for a null id instead of calling toString on it.
        if (id == null) {
            return null;
        }
        return id.toString();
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
    @JsonProperty("adapterName")
    public String getAdapterName() {
        return adapterName;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("contextPath")
    public String getContextPath() {
        return contextPath;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("initialized")
    public boolean isInitialized() {
        return initialized;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("health")
    public String getHealth() {
        return health;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("hostname")
    public String getHostname() {
        return hostname;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("managedByFullName")
    public String getManagedByFullName() {
        return managedByFullName;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("managedByUsername")
    public String getManagedByUsername() {
        return managedByUsername;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("port")
    public int getPort() {
        return port;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("ssl")
    public boolean isSsl() {
        return ssl;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    /**
     * Omitted from the JSON when null; fromRepositoryReplicaServerList in the collection class
     * passes null, so replicas built there never carry this property.
     */
    @ApiModelProperty(required = false)
    @JsonProperty("apiEndpoint")
    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    public String getApiEndpoint() {
        return apiEndpoint;
    }

    /**
     * Accepts only version 1 and returns a new entity with the same field values. The copy keeps
     * this entity's links when there is at least one, and otherwise takes the links
     * ReplicaController builds for this id and version.
     */
    public GetRepositoryReplicaEntity closeAsVersion(int version) {
        if (version == 1) {
            return new GetRepositoryReplicaEntity(getId(),
                                                  getTitle(),
                                                  getDescription(),
                                                  getAdapterName(),
                                                  getContextPath(),
                                                  isInitialized(),
                                                  getHealth(),
                                                  getHostname(),
                                                  getManagedByUsername(),
                                                  getManagedByFullName(),
                                                  getPort(),
                                                  isSsl(),
                                                  getStatus(),
                                                  getApiEndpoint(),
                                                  links != null && !links.isEmpty() ? links
                                                                             : ReplicaController.getReplicaLinks(getId(),
                                                                                                                 version));
        }
        // Any version other than 1 ends here with an IllegalArgumentException that has no message.
        throw new IllegalArgumentException();
    }

    /**
     * The row's id must be non-null because getGuid is called on it; apiEndpoint comes from the
     * caller, not from the row.
     */
    public static GetRepositoryReplicaEntity fromRepositoryReplicaServerRow(RepositoryReplicaServerRow row,
                                                                            String apiEndpoint,
                                                                            int version) {
        // Read as a Boolean so that a null flag can be turned into false below instead of failing
        // on unboxing into the primitive parameter.
        Boolean initialized = row.getInitialized();
        // links are passed as null, so closeAsVersion always fills them with ReplicaController's
        // links for this id and version.
        GetRepositoryReplicaEntity entity = new GetRepositoryReplicaEntity(row.getId().getGuid(),
                                                                           row.getName(),
                                                                           row.getDescription(),
                                                                           row.getAdapterName(),
                                                                           row.getContextPath(),
                                                                           initialized == null ? false : initialized,
                                                                           row.getHealth(),
                                                                           row.getHostname(),
                                                                           row.getManagedByUsername(),
                                                                           row.getManagedByFullName(),
                                                                           row.getPort(),
                                                                           row.getSsl(),
                                                                           row.getStatus(),
                                                                           apiEndpoint,
                                                                           null);
        // Returns the versioned copy, so a version other than 1 throws IllegalArgumentException
        // from here.
        return entity.closeAsVersion(version);
    }
}
