/*
 * Holds the JSON body of a document-creation request as an immutable value. Jackson fills every
 * field once through the annotated constructor, and each getter writes its field back under the
 * same property name. The constructor itself checks nothing, so a caller must run validate before
 * using the values; validate checks only the title and the file id and leaves every other field as
 * received.
 */
package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Request body for creating a document from a file uploaded to the file storage before.
 */
@ApiModel(value = "PostDocument", description = "Model to create a document")
@EntityVersion(1)
public class PostDocumentEntity extends Entity {

    /**
     * validate reports this as missing when StringUtil.isEmpty says it is empty, and any non-empty
     * text passes.
     */
    private final String title;
    private final String description;
    private final String versionComment;
    /**
     * Second required value: it points at the file already uploaded to the file storage, and
     * validate reports it the same way as title.
     */
    private final String fileId;
    private final String fileName;
    private final String mimeType;
    private final String status;
    /**
     * These three are primitives, so when a request leaves a flag out, Jackson passes false for
     * that creator argument.
     */
    private final boolean createLocked;
    private final boolean createDownloadRestricted;
    private final boolean allowForceUnlock;
    /**
     * The JSON key is "flexFields" with a capital F, unlike the field name, and the getter uses
     * that same key so reads and writes match. The array reference is stored as given.
     */
    private final FlexFieldEntity[] flexfields;
    private final String associationId;
    private final String associationDescription;
    /**
     * Because this is a Set, an id sent twice in the request is held only once.
     */
    private final Set<String> tagIds;

    /**
     * Jackson calls this with every property, and an absent object property arrives as null.
     * Nothing is checked here.
     */
    @JsonCreator
    public PostDocumentEntity(@JsonProperty("title") String title,
            @JsonProperty("description") String description,
            @JsonProperty("versionComment") String versionComment,
            @JsonProperty("fileId") String fileId,
            @JsonProperty("fileName") String fileName,
            @JsonProperty("mimeType") String mimeType,
            @JsonProperty("status") String status,
            @JsonProperty("createLocked") boolean createLocked,
            @JsonProperty("createDownloadRestricted") boolean createDownloadRestricted,
            @JsonProperty("allowForceUnlock") boolean allowForceUnlock,
            @JsonProperty("flexFields") FlexFieldEntity[] flexfields,
            @JsonProperty("associationId") String associationId,
            @JsonProperty("associationDescription") String associationDescription,
            @JsonProperty("tagIds") Set<String> tagIds) {
        this.title = title;
        this.description = description;
        this.versionComment = versionComment;
        this.fileId = fileId;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.status = status;
        this.createLocked = createLocked;
        this.createDownloadRestricted = createDownloadRestricted;
        this.allowForceUnlock = allowForceUnlock;
        this.flexfields = flexfields;
        this.associationId = associationId;
        this.associationDescription = associationDescription;
        this.tagIds = tagIds;
    }

    @ApiModelProperty(value = "Title", required = true)
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @ApiModelProperty("Description")
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @ApiModelProperty("Version comment")
    @JsonProperty("versionComment")
    public String getVersionComment() {
        return versionComment;
    }

    @ApiModelProperty(value = "Id of the uploaded file", required = true)
    @JsonProperty("fileId")
    public String getFileId() {
        return fileId;
    }

    @ApiModelProperty("File name")
    @JsonProperty("fileName")
    public String getFileName() {
        return fileName;
    }

    @ApiModelProperty("MIME type")
    @JsonProperty("mimeType")
    public String getMimeType() {
        return mimeType;
    }

    @ApiModelProperty("Document status")
    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    @ApiModelProperty("Create the document locked")
    @JsonProperty("createLocked")
    public boolean isCreateLocked() {
        return createLocked;
    }

    @ApiModelProperty("Create the document download restricted")
    @JsonProperty("createDownloadRestricted")
    public boolean isCreateDownloadRestricted() {
        return createDownloadRestricted;
    }

    @ApiModelProperty("Allow others to force the unlock")
    @JsonProperty("allowForceUnlock")
    public boolean isAllowForceUnlock() {
        return allowForceUnlock;
    }

    @ApiModelProperty("Flex field values")
    @JsonProperty("flexFields")
    public FlexFieldEntity[] getFlexfields() {
        return flexfields;
    }

    @ApiModelProperty("Id of an object to associate the document with")
    @JsonProperty("associationId")
    public String getAssociationId() {
        return associationId;
    }

    @ApiModelProperty("Description of the association")
    @JsonProperty("associationDescription")
    public String getAssociationDescription() {
        return associationDescription;
    }

    @ApiModelProperty("Tag ids")
    @JsonProperty("tagIds")
    public Set<String> getTagIds() {
        return tagIds;
    }

    /**
     * Title and fileId are required. A single ParameterException names every missing one,
     * comma-joined.
     */
    @Override
    public void validate() {
        // Names are added in check order, so when both values are empty the message reads "title,
        // fileId".
        List<String> missing = new ArrayList<String>();
        if (StringUtil.isEmpty(title)) {
            missing.add("title");
        }
        if (StringUtil.isEmpty(fileId)) {
            missing.add("fileId");
        }
        // The method throws only when at least one name was added. For example, title "Spec" with
        // an empty fileId gives the message "fileId".
        if (!missing.isEmpty()) {
            throw new ParameterException(String.join(", ", missing));
        }
    }
}
