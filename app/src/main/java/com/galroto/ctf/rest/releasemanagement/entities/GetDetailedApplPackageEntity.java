/*
 * Carries one application package, with its attributes and components, between the domain layer
 * and JSON. Instances come either from Jackson through the annotated constructor or from a
 * SimpleApplPackageDO through the static factory. Every getter is bound to the same JSON key its
 * constructor parameter reads, so a package written out and read back keeps its values.
 * closeAsVersion gives a version 1 copy that shares its lists and link map with the original.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.common.server.application.domain.ApplPackageAttribute;
import com.galroto.ctf.common.server.application.domain.ApplPackageComponent;
import com.galroto.ctf.common.server.application.domain.SimpleApplPackageDO;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * Version 1 package view that embeds its attributes and components, written to JSON under the type
 * name package.
 */
@ApiModel(value = "GetDetailedApplPackage", description = "Detailed Package Model for an application")
@JsonTypeName("package")
@EntityVersion(1)
public class GetDetailedApplPackageEntity extends AbstractEntity {

    /**
     * Read from and written to JSON under the key id, not packageId.
     */
    private final String packageId;
    private final String packTitle;
    private final String packDescription;
    private final String applicationId;
    private final String applicationName;
    private final String environmentId;
    private final String releaseFolderId;
    private final String status;
    /**
     * The explicit isLocked key on both the parameter and the getter keeps this name in JSON.
     * Without it, Jackson would derive locked from the is-prefixed getter.
     */
    private final boolean isLocked;
    /**
     * This is the package's own version number, separate from the representation version passed to
     * closeAsVersion. A copy keeps this value unchanged.
     */
    private final int version;
    /**
     * Both lists are kept exactly as passed in, not copied, so later changes to the source list
     * show through this entity and its copies.
     */
    List<ApplPackageAttribute> attributes;
    /**
     * Like attributes, this field is neither final nor private, so classes in the same package can
     * swap the list after construction.
     */
    List<ApplPackageComponent> components;

    /**
     * JSON keys id, title and description map to packageId, packTitle and packDescription. The
     * getters use the same keys, so the entity reads back into the same fields.
     */
    @JsonCreator
    public GetDetailedApplPackageEntity(@JsonProperty("id") String packageId,
            @JsonProperty("title") String packTitle,
            @JsonProperty("description") String packDescription,
            @JsonProperty("applicationId") String applicationId,
            @JsonProperty("applicationName") String applicationName,
            @JsonProperty("environmentId") String environmentId,
            @JsonProperty("releaseFolderId") String releaseFolderId,
            @JsonProperty("status") String status,
            @JsonProperty("isLocked")       boolean isLocked,
            @JsonProperty("version") int version,
            @JsonProperty("attributes") List<ApplPackageAttribute> attributes,
            @JsonProperty("components") List<ApplPackageComponent> components,
            @JsonProperty("_links") LinkMap links
            ) {
        // The link map goes to AbstractEntity. closeAsVersion later passes the inherited links
        // value into its copy.
        super(links);
        this.packageId = packageId;
        this.packTitle = packTitle;
        this.packDescription = packDescription;
        this.applicationId = applicationId;
        this.applicationName = applicationName;
        this.environmentId = environmentId;
        this.releaseFolderId = releaseFolderId;
        this.status = status;
        // Both this and version are primitives. When JSON omits isLocked or version, Jackson's
        // default settings pass false or 0 rather than failing.
        this.isLocked = isLocked;
        this.version = version;
        this.attributes = attributes;
        this.components = components;
    }

    @ApiModelProperty(value = "Package ID", dataType = "String")
    @JsonProperty("id")
    public String getPackageId() {
        return this.packageId;
    }

    @ApiModelProperty(value = "Title", dataType = "String")
    @JsonProperty("title")
    public String getPackTitle() {
        return this.packTitle;
    }

    @ApiModelProperty(value = "Description", dataType = "String")
    @JsonProperty("description")
    public String getPackDescription() {
        return this.packDescription;
    }

    @ApiModelProperty(value = "Application ID", dataType = "String")
    @JsonProperty("applicationId")
    public String getApplicationId() {
        return this.applicationId;
    }

    @ApiModelProperty(value = "Application Name", dataType = "String")
    @JsonProperty("applicationName")
    public String getApplicationName() {
        return this.applicationName;
    }

    @ApiModelProperty(value = "Environment ID", dataType = "String")
    @JsonProperty("environmentId")
    public String getEnvironmentId() {
        return this.environmentId;
    }

    @ApiModelProperty(value = "Release Folder ID", dataType = "String")
    @JsonProperty("releaseFolderId")
    public String getReleaseFolderId() {
        return this.releaseFolderId;
    }

    @ApiModelProperty(value = "Status", dataType = "String")
    @JsonProperty("status")
    public String getStatus() {
        return this.status;
    }

    /**
     * Swagger documents the field as Boolean, but the value is a primitive and can never be null
     * in output.
     */
    @ApiModelProperty(value = "Is Locked", dataType = "Boolean")
    @JsonProperty("isLocked")
    public boolean isLocked() {
        return this.isLocked;
    }

    @ApiModelProperty("Attributes")
    @JsonProperty("attributes")
    public List<ApplPackageAttribute> getAttributes() {
        // Returns the stored list itself. Adding to or removing from it changes this entity and
        // every copy built from it.
        return this.attributes;
    }

    @ApiModelProperty("Components")
    @JsonProperty("components")
    public List<ApplPackageComponent> getComponents() {
        // Shares the same list as the entity and any copies, just as getAttributes does.
        return this.components;
    }

    @ApiModelProperty(value = "Version", dataType = "Integer")
    @JsonProperty("version")
    public int getVersion() {
        return this.version;
    }

    /**
     * Only representation version 1 is supported. The copy reuses the same attribute and component
     * lists and the same link map, so it is a shallow copy.
     */
    public GetDetailedApplPackageEntity closeAsVersion(int version) {
        switch (version) {
            case 1:
                // The copy is built through the getters rather than the fields, so any override of
                // a getter in a subclass affects what is copied. For example, closeAsVersion(1) on
                // a package whose version is 7 returns a copy whose version is still 7.
                return new GetDetailedApplPackageEntity(
                        getPackageId(),
                        getPackTitle(),
                        getPackDescription(),
                        getApplicationId(),
                        getApplicationName(),
                        getEnvironmentId(),
                        getReleaseFolderId(),
                        getStatus(),
                        isLocked(), 
                        getVersion(),
                        getAttributes(),
                        getComponents(),
                        links);
            // Any other representation version, such as 0 or 2, lands here.
            default:
                // Other versions fail with an IllegalArgumentException that carries no message.
                throw new IllegalArgumentException();
        }
    }

    /**
     * Field-for-field mapping from the domain object. The link map passed is null, so the entity
     * carries no self, delete or update links.
     */
    public static GetDetailedApplPackageEntity fromApplPackageDomain(SimpleApplPackageDO pkgDO) {
        // A null pkgDO fails with a NullPointerException at the first getter call. The lists from
        // the domain object are stored as they are, so the entity shares them with pkgDO.
        return new GetDetailedApplPackageEntity(
                pkgDO.getPackageId(), 
                pkgDO.getPackTitle(), 
                pkgDO.getPackDescription(), 
                pkgDO.getApplicationId(), 
                pkgDO.getApplicationName(),
                pkgDO.getEnvironmentId(),
                pkgDO.getReleaseFolderId(),
                pkgDO.getStatus(),
                pkgDO.isLocked(), 
                pkgDO.getVersion(),
                pkgDO.getAttributes(),
                pkgDO.getComponents(), null);
    }

}
