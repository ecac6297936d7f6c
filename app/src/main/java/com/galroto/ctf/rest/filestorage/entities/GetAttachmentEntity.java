/*
 * Holds the immutable, version 1 JSON form of one attachment record. Jackson builds it through the
 * annotated constructor and writes it through the annotated getters. fromAttachmentRow copies the
 * fields from an AttachmentData and passes null links. closeAsVersion then returns a copy that
 * keeps any non-empty links, or else gets a single download link. Only version 1 is accepted; any
 * other number raises IllegalArgumentException.
 */
package com.galroto.ctf.rest.filestorage.entities;

import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.galroto.ctf.rest.filestorage.controller.AttachmentFileController;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel(value = "Attachment", description = "Attachment data")
@JsonTypeName("attachment")
@EntityVersion(1)
public class GetAttachmentEntity extends AbstractEntity {

    /**
     * All fields are final and set only by the constructor, so a change of state is made by
     * building a new instance, as closeAsVersion does.
     */
    private final String id;
    private final String createdBy;
    private final String createdByFullName;
    private final Date createdDate;
    private final String transactionId;
    private final String storedFileId;
    private final String rawFileId;
    private final String fileName;
    private final String mimeType;
    private final long fileSize;

    /**
     * Jackson matches each constructor parameter to a JSON property of the same name, and the
     * _links map goes to the AbstractEntity superclass.
     */
    @JsonCreator
    public GetAttachmentEntity(@JsonProperty("id") String id,
                               @JsonProperty("createdBy") String createdBy,
                               @JsonProperty("createdByFullName") String createdByFullName,
                               @JsonProperty("createdDate") Date createdDate, 
                               @JsonProperty("transactionId") String transactionId, 
                               @JsonProperty("storedFileId") String storedFileId,
                               @JsonProperty("rawFileId") String rawFileId,
                               @JsonProperty("fileName") String fileName,
                               @JsonProperty("mimeType")  String mimeType, 
                               @JsonProperty("fileSize") long fileSize,
                               @JsonProperty("_links") LinkMap links) {

        super(links);
        this.id = id;
        this.createdBy = createdBy;
        this.createdByFullName = createdByFullName;
        this.createdDate = createdDate;
        this.transactionId = transactionId;
        this.storedFileId = storedFileId;
        this.rawFileId = rawFileId;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.fileSize = fileSize;
    }

    /**
     * Hidden from both JSON and the API model; the JSON id property is written by getJsonSafeId
     * instead.
     */
    @ApiModelProperty(hidden = true)
    @JsonIgnore
    public String getId() {
        return this.id;
    }

    @ApiModelProperty(value = "TeamForge id", name = "id", required = true)
    @JsonProperty("id")
    public String getJsonSafeId() {
        // A null id stays null in the output rather than becoming the text "null".
        if (id == null) {
            return null;
        }
        return id.toString();
    }

    @ApiModelProperty(required = true)
    @JsonProperty("createdBy")
    public String getCreatedBy() {
        return this.createdBy;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("createdByFullName")
    public String getCreatedByFullName() {
        return this.createdByFullName;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("createdDate")
    public Date getCreatedDate() {
        return this.createdDate;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("transactionId")
    public String getTransactionId() {
        return this.transactionId;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("storedFileId")
    public String getStoredFileId() {
        return this.storedFileId;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("rawFileId")
    public String getRawFileId() {
        return this.rawFileId;
    }

    @ApiModelProperty("File name")
    @JsonProperty("fileName")
    public String getFileName() {
        return this.fileName;
    }

    @ApiModelProperty("Mime type")
    @JsonProperty("mimeType")
    public String getMimeType() {
        return this.mimeType;
    }

    @ApiModelProperty("File size")
    @JsonProperty("fileSize")
    public long getFileSize() {
        return this.fileSize;
    }

    /**
     * Version 1 copies every field into a new entity. It keeps the current links only when they
     * are non-null and non-empty; otherwise it generates them from the id. Example:
     * fromAttachmentRow passes null links, so closeAsVersion(1) gives an entity whose only link is
     * download.
     */
    public GetAttachmentEntity closeAsVersion(int resourceVersion) {
        switch (resourceVersion) {
            case 1:
                return new GetAttachmentEntity(this.getId(), this.getCreatedBy(), this.getCreatedByFullName(),
                        this.getCreatedDate(), this.getTransactionId(), this.getStoredFileId(), this.getRawFileId(),
                        this.getFileName(), this.getMimeType(), this.getFileSize(),
                        links != null && !links.isEmpty() ? links : getLinks(this.getId(), resourceVersion));
            // Any version other than 1, including 0 or 2, is rejected.
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Returns a map with one download entry, an href to downloadAttachmentFile on
     * AttachmentFileController for this id, with method GET.
     */
    public static LinkMap getLinks(String attachmentId, int resourceVersion) {
        LinkMap result = new LinkMap();
        result.add("download", Link.toMethod(AttachmentFileController.class, "downloadAttachmentFile", attachmentId).getHref(), "GET");
        return result;
    }

    public static GetAttachmentEntity fromAttachmentRow(AttachmentData ar, int resourceVersion) {
        // Links start as null so that closeAsVersion below generates the download link from the
        // attachment id.
        GetAttachmentEntity result = new GetAttachmentEntity(
            ar.getAttachmentId() == null ? null : ar.getAttachmentId(),
            ar.getCreatedByUsername(),
            ar.getCreatedByFullname(),
            ar.getDateCreated(),
            ar.getTransactionId() == null ? null : ar.getTransactionId(),
            ar.getFileId() == null ? null : ar.getFileId(),
            ar.getRawFileId() == null ? null : ar.getRawFileId(),
            ar.getFileName(),
            ar.getMimeType(),
            ar.getFileSize(),
            null
        );
        // The version check happens here, so an unsupported resourceVersion makes this factory
        // throw rather than return an entity.
        return result.closeAsVersion(resourceVersion);
    }

}
