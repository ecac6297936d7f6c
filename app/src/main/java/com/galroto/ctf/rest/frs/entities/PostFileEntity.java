/*
 * Defines the request body for creating a release file, made up of a file name, a MIME type and a
 * file id, with a validate step that checks all three are present.
 */
package com.galroto.ctf.rest.frs.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PostFile", description = "Model to create a release file")
@EntityVersion(1)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PostFileEntity extends Entity {

    private final String fileName;

    private final String mimeType;

    private final String fileId;

    /**
     * Values are stored as given, and null or empty values are caught only when validate is
     * called.
     */
    public PostFileEntity(@JsonProperty("fileName") String fileName,
                             @JsonProperty("mimeType") String mimeType,
                             @JsonProperty("fileId") String fileId) {

        this.fileName = fileName;
        this.mimeType = mimeType;
        this.fileId = fileId;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("fileName")
    public String getFileName() {
        return fileName;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("mimeType")
    public String getMimeType() {
        return mimeType;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("fileId")
    public String getFileId() {
        return fileId;
    }

    /**
     * Checks the fields in order: fileName, then mimeType, then fileId. It throws on the first
     * null or empty one, naming only that field. So a request with every field empty reports just
     * "fileName", unlike the patch entities, which list all bad fields.
     */
    public void validate() {
        if(fileName == null || fileName.isEmpty()) {
            throw new ParameterException("fileName");
        }

        if(mimeType == null || mimeType.isEmpty()) {
            throw new ParameterException("mimeType");
        }

        if(fileId == null || fileId.isEmpty()) {
            throw new ParameterException("fileId");
        }
    }

}
