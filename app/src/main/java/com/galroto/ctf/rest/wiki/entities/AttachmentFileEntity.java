/*
 * Immutable JSON descriptor for an attachment named in a request body. It points to a file already
 * uploaded to file storage by its temporary id, and gives the file name and MIME type to use.
 * Jackson builds it through the annotated constructor. The update handler passes these descriptors
 * on to resolve stored files, and PatchWikiPageEntity.validate rejects any whose fileId is empty.
 */
package com.galroto.ctf.rest.wiki.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "AttachmentFileEntity",
        description = "Model to describe an uploaded attachment file (for POST and PATCH)"
)
public class AttachmentFileEntity extends Entity {
    
    private final String fileId;
    private final String fileName;
    private final String mimeType;
    
    @JsonCreator
    public AttachmentFileEntity(@JsonProperty("fileId") String fileId, 
            @JsonProperty("fileName") String fileName, 
            @JsonProperty("mimeType") String mimeType) {
        this.fileId = fileId;
        this.fileName = fileName;
        this.mimeType = mimeType;
    }

    @ApiModelProperty(value = "Temporary file id obtained via uploading through file storage API", required = true)
    @JsonProperty("fileId")
    public String getFileId() {
        return fileId;
    }

    @ApiModelProperty(value = "File name", required = true)
    @JsonProperty("fileName")
    public String getFileName() {
        return fileName;
    }

    @ApiModelProperty(value = "Mime type", required = true)
    @JsonProperty("mimeType")
    public String getMimeType() {
        return mimeType;
    }

}
