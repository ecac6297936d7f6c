/*
 * Holds a replica server's details as an immutable REST resource that Jackson reads and writes as
 * JSON of type "replica". fromReplicaServerDo copies a ReplicaServerDO into the entity with null
 * links and then calls closeAsVersion. closeAsVersion copies every value into a fresh entity and
 * attaches either the existing non-empty links or those built by ReplicaController.getReplicaLinks
 * from the id. The id is kept out of JSON by getId and published instead through getJsonSafeId as
 * "id". The manager's username is read under either spelling and written by its getter as
 * "managedByUserName". Every field is final and set once by the constructor, so each version step
 * yields a new object rather than changing this one.
 */
package com.galroto.ctf.rest.scm.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.scm.controller.ReplicaController;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.jalvinex.sf.server.services.scm.ReplicaServerDO;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * Replica server resource. Unknown JSON properties are ignored when reading, so extra fields from
 * newer payloads do not fail deserialization.
 */
@ApiModel(value = "ReplicaServer", description = "Replica Server resource")
@JsonTypeName("replica")
@JsonIgnoreProperties(ignoreUnknown = true)
@EntityVersion(1)
public class GetReplicaServerEntity extends AbstractEntity {

    /**
     * The id as a string (the GUID when built by fromReplicaServerDo). It is read through getId,
     * which is hidden from Swagger and JSON, and published through getJsonSafeId.
     */
    private final String id;
    private final String title;
    private final String description;
    private final String hostname;
    /**
     * A GUID string when built by fromReplicaServerDo, which calls getGuid on the record's master
     * system id.
     */
    private final String masterSystemId;
    private final String masterSystemTitle;
    private final String masterSystemAdapterName;
    /**
     * Filled from JSON under "managedByUsername" or the alias "managedByUserName". Its getter
     * writes it as "managedByUserName", so JSON this entity writes can be read back into this
     * field.
     */
    private final String managedByUsername;
    private final String managedByFullName;
    /**
     * The booleans and ints are primitives. If they are absent from JSON, Jackson by default reads
     * them as false and 0.
     */
    private final boolean approved;
    private final boolean pending;
    private final boolean ssl;
    private final String contextPath;
    private final String viewerPath;
    private final int consolePort;
    private final int port;
    private final int commandPollPeriod;
    private final int commandConcurrencyLong;
    private final int commandConcurrencyShort;
    /**
     * Holds the caller's Date instance. closeAsVersion passes the same instance on, so the source
     * entity and the versioned entity share one mutable Date.
     */
    private final Date lastContactDate;
    private final String health;
    /**
     * Comes from the caller of fromReplicaServerDo rather than from the server record. Its getter
     * leaves it out of JSON when it is null.
     */
    private final String apiEndpoint;

    /**
     * Jackson builds the entity through this constructor. The Date is stored as given and not
     * copied, hence the EI_EXPOSE_REP2 suppression.
     */
    @JsonCreator
    @SuppressFBWarnings(value = {"EI_EXPOSE_REP2"})
    public GetReplicaServerEntity(
            @JsonProperty("id") String id,
            @JsonProperty("title") String title,
            @JsonProperty("description") String description,
            @JsonProperty("hostname") String hostname,
            @JsonProperty("masterSystemId") String masterSystemId,
            @JsonProperty("masterSystemTitle") String masterSystemTitle,
            @JsonProperty("masterSystemAdapterName") String masterSystemAdapterName,
            @JsonProperty("managedByUsername") @JsonAlias("managedByUserName") String managedByUsername,
            @JsonProperty("managedByFullName") String managedByFullName,
            @JsonProperty("approved") boolean approved,
            @JsonProperty("pending") boolean pending,
            @JsonProperty("ssl") boolean ssl,
            @JsonProperty("contextPath") String contextPath,
            @JsonProperty("viewerPath") String viewerPath,
            @JsonProperty("consolePort") int consolePort,
            @JsonProperty("port") int port,
            @JsonProperty("commandPollPeriod") int commandPollPeriod,
            @JsonProperty("commandConcurrencyLong") int commandConcurrencyLong,
            @JsonProperty("commandConcurrencyShort") int commandConcurrencyShort,
            @JsonProperty("lastContactDate") Date lastContactDate,
            @JsonProperty("health") String health,
            @JsonProperty("apiEndpoint") String apiEndpoint,
            @JsonProperty("_links") LinkMap links) {
        // Links may be null here. closeAsVersion treats null or empty links as absent and
        // generates them.
        super(links);
        // Arguments are stored as given with no checks. Null strings, zero ports and a null Date
        // all pass through to the getters unchanged.
        this.id = id;
        this.title = title;
        this.description = description;
        this.hostname = hostname;
        this.masterSystemId = masterSystemId;
        this.masterSystemTitle = masterSystemTitle;
        this.masterSystemAdapterName = masterSystemAdapterName;
        // Full name is assigned before username, the reverse of the parameter order. Each value
        // still goes to its own field, so the order of these assignments has no effect.
        this.managedByFullName = managedByFullName;
        this.managedByUsername = managedByUsername;
        this.approved = approved;
        this.pending = pending;
        this.ssl = ssl;
        this.contextPath = contextPath;
        this.viewerPath = viewerPath;
        this.consolePort = consolePort;
        this.port = port;
        this.commandPollPeriod = commandPollPeriod;
        this.commandConcurrencyLong = commandConcurrencyLong;
        this.commandConcurrencyShort = commandConcurrencyShort;
        this.lastContactDate = lastContactDate;
        this.health = health;
        this.apiEndpoint = apiEndpoint;
    }

    /**
     * Hidden from Swagger and JSON so that the id appears only once in the output, as the "id"
     * written by getJsonSafeId.
     */
    @ApiModelProperty(hidden = true)
    @JsonIgnore
    public String getId() {
        // closeAsVersion reads the raw id here, both to copy it and to build the replica links.
        return id;
    }

    /**
     * The id is exposed as "id" through this getter, while getId stays hidden. A null id
     * serializes as null.
     */
    @ApiModelProperty(value = "TeamForge id", name = "id", required = true)
    @JsonProperty("id")
    public String getJsonSafeId() {
        // The null check makes a null id serialize as null instead of throwing
        // NullPointerException from toString.
        if (id == null) {
            return null;
        }
        // id is already a String, so toString returns the same value.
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
    @JsonProperty("hostname")
    public String getHostname() {
        return hostname;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("masterSystemId")
    public String getMasterSystemId() {
        return masterSystemId;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("masterSystemTitle")
    public String getMasterSystemTitle() {
        return masterSystemTitle;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("masterSystemAdapterName")
    public String getMasterSystemAdapterName() {
        return masterSystemAdapterName;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("managedByFullName")
    public String getManagedByFullName() {
        return managedByFullName;
    }

    /**
     * The getter name and the JSON name use a capital N, while the field and the constructor's
     * main property use a lower-case n. The constructor's alias accepts both spellings.
     */
    @ApiModelProperty(required = true)
    @JsonProperty("managedByUserName")
    public String getManagedByUserName() {
        return managedByUsername;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("approved")
    public boolean isApproved() {
        return approved;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("pending")
    public boolean isPending() {
        return pending;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("ssl")
    public boolean isSsl() {
        return ssl;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("contextPath")
    public String getContextPath() {
        return contextPath;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("viewerPath")
    public String getViewerPath() {
        return viewerPath;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("consolePort")
    public int getConsolePort() {
        return consolePort;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("port")
    public int getPort() {
        return port;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("commandPollPeriod")
    public int getCommandPollPeriod() {
        return commandPollPeriod;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("commandConcurrencyLong")
    public int getCommandConcurrencyLong() {
        return commandConcurrencyLong;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("commandConcurrencyShort")
    public int getCommandConcurrencyShort() {
        return commandConcurrencyShort;
    }

    /**
     * Returns the stored Date itself rather than a copy, hence the EI_EXPOSE_REP suppression. A
     * caller that changes it also changes this entity.
     */
    @ApiModelProperty(required = true)
    @JsonProperty("lastContactDate")
    @SuppressFBWarnings(value = "EI_EXPOSE_REP")
    public Date getLastContactDate() {
        return lastContactDate;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("health")
    public String getHealth() {
        return health;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("apiEndpoint")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public String getApiEndpoint() {
        return apiEndpoint;
    }

    /**
     * Only version 1 is supported; any other version throws IllegalArgumentException. All values
     * are copied into a new entity in constructor order, with username before full name. Existing
     * non-empty links are kept; otherwise the replica links are built from the id.
     */
    public GetReplicaServerEntity closeAsVersion(int version) {
        if (version == 1) {
            // Only the links can differ from this entity. A null or empty link map is replaced by
            // getReplicaLinks(getId(), version). Calling this again on the result keeps the links
            // built the first time, as long as they are non-empty.
            return new GetReplicaServerEntity(
                    getId(),
                    getTitle(),
                    getDescription(),
                    getHostname(),
                    getMasterSystemId(),
                    getMasterSystemTitle(),
                    getMasterSystemAdapterName(),
                    getManagedByUserName(),
                    getManagedByFullName(),
                    isApproved(),
                    isPending(),
                    isSsl(),
                    getContextPath(),
                    getViewerPath(),
                    getConsolePort(),
                    getPort(),
                    getCommandPollPeriod(),
                    getCommandConcurrencyLong(),
                    getCommandConcurrencyShort(),
                    getLastContactDate(),
                    getHealth(),
                    getApiEndpoint(),
                    links != null && !links.isEmpty() ? links :
                        ReplicaController.getReplicaLinks(getId(), version));
        } else {
            // Thrown with no message, so callers cannot tell from the exception which version was
            // requested.
            throw new IllegalArgumentException();
        }
    }

    /**
     * Converts a server record into a version-specific entity. The server id and master system id
     * must be non-null, because getGuid is called on both. apiEndpoint comes from the caller and
     * may be null, in which case it is omitted from JSON.
     */
    public static GetReplicaServerEntity fromReplicaServerDo(ReplicaServerDO serverDo, String apiEndpoint,
            int version) {
        // Each record value goes to the constructor argument in the same position. The record's
        // name becomes the title, getDateLastContact becomes lastContactDate, and the record's id
        // and master system id are reduced to their GUID strings.
        final GetReplicaServerEntity entity = new GetReplicaServerEntity(
                    serverDo.getId().getGuid(),
                    serverDo.getName(),
                    serverDo.getDescription(),
                    serverDo.getHostname(),
                    serverDo.getMasterSystemId().getGuid(),
                    serverDo.getMasterSystemTitle(),
                    serverDo.getMasterSystemAdapterName(),
                    serverDo.getManagedByUsername(),
                    serverDo.getManagedByFullName(),
                    serverDo.getApproved(),
                    serverDo.getPending(),
                    serverDo.getSsl(),
                    serverDo.getContextPath(),
                    serverDo.getViewerPath(),
                    serverDo.getConsolePort(),
                    serverDo.getPort(),
                    serverDo.getCommandPollPeriod(),
                    serverDo.getCommandConcurrencyLong(),
                    serverDo.getCommandConcurrencyShort(),
                    serverDo.getDateLastContact(),
                    serverDo.getHealth(),
                    apiEndpoint,
                    null);
                // Links start as null, so closeAsVersion fills them. An unsupported version throws
                // here.
                return entity.closeAsVersion(version);
    }
}
