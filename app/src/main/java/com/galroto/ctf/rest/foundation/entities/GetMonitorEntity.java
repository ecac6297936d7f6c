/*
 * Represents one monitored object for JSON output: its key, title, type name, folder flag,
 * last-modified date, and the title and path of its project, plus inherited links. fromUserData
 * copies these values out of a MonitoringSubscriptionRow. It then passes the result through
 * closeAsVersion, which accepts only version 1 and returns a fresh copy.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.monitoring.MonitoringSubscriptionRow;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * Model to represent monitoring items.
 * The FindBugs exposure warnings for the last modified Date are suppressed.
 */
@ApiModel(value = "monitor", description = "Model to represent monitoring item")
@SuppressWarnings("PMD.AvoidDuplicateLiterals")
@EntityVersion(1)
public class GetMonitorEntity extends AbstractEntity {
    private final String objectKey;
    private final String objectTitle;
    private final String typeName;
    private final boolean isFolder;
    /**
     * Held by reference; the getter returns the same Date instance the constructor received.
     */
    private final Date lastModifiedDate;
    private final String projectTitle;
    private final String projectPath;

    @JsonCreator
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public GetMonitorEntity(@JsonProperty("objectKey") String objectKey,
                         @JsonProperty("objectTitle") String objectTitle,
                         @JsonProperty("typeName") String typeName,
                         @JsonProperty("isFolder") boolean isFolder,
                         @JsonProperty("lastModifiedDate") Date lastModifiedDate,
                         @JsonProperty("projectTitle") String projectTitle,
                         @JsonProperty("projectPath") String projectPath,
                         @JsonProperty("_links") LinkMap links) {
         // Links go to the parent class; rows built by fromUserData pass null here.
         super(links);
         this.objectKey = objectKey;
         this.objectTitle = objectTitle;
         this.typeName = typeName;
         this.isFolder = isFolder;
         this.lastModifiedDate = lastModifiedDate;
         this.projectTitle = projectTitle;
         this.projectPath = projectPath;
    }

    @ApiModelProperty("Object key")
    @JsonProperty("objectKey")
    public String getObjectKey() {
        return this.objectKey;
    }

    @ApiModelProperty("Object title")
    @JsonProperty("objectTitle")
    public String getObjectTitle() {
        return this.objectTitle;
    }

    @ApiModelProperty("Object typename")
    @JsonProperty("typeName")
    public String getTypeName() {
        return this.typeName;
    }

    /**
     * The explicit JsonProperty writes this as isFolder, rather than the name Jackson would
     * otherwise derive from a boolean getter called isFolder.
     */
    @ApiModelProperty("Is Folder")
    @JsonProperty("isFolder")
    public boolean isFolder() {
        return this.isFolder;
    }

    @ApiModelProperty("Last modified date")
    @JsonProperty("lastModifiedDate")
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public Date getLastModifiedDate() {
        return this.lastModifiedDate;
    }

    @ApiModelProperty("Project title")
    @JsonProperty("projectTitle")
    public String getProjectTitle() {
        return this.projectTitle;
    }

    @ApiModelProperty("Project path")
    @JsonProperty("projectPath")
    public String getProjectPath() {
        return this.projectPath;
    }

    /**
     * Produces the requested representation version by copying every field, links included, into a
     * new instance. Version 1 is the only one accepted. Any other number, including 0 or 2, throws
     * IllegalArgumentException with no message, and that exception propagates out of fromUserData
     * unchanged.
     */
    public GetMonitorEntity closeAsVersion(int version) {
        if (version == 1) {
            return new GetMonitorEntity(objectKey, objectTitle,
                    typeName, isFolder, lastModifiedDate,
                    projectTitle, projectPath, this.links);
        }

        throw new IllegalArgumentException();
    }

    /**
     * The object key is taken from the row key's getGuid() value rather than the key object
     * itself, and the project path comes from getProjectPathString().
     */
    public static GetMonitorEntity fromUserData(MonitoringSubscriptionRow monitoringRow, int version) {
        return new GetMonitorEntity(
                monitoringRow.getObjectKey().getGuid(),
                monitoringRow.getObjectTitle(),
                monitoringRow.getObjectTypeName(),
                monitoringRow.getObjectIsFolder(),
                monitoringRow.getLastModifiedDate(),
                monitoringRow.getProjectTitle(),
                monitoringRow.getProjectPathString(), null).closeAsVersion(version);
    }
}
