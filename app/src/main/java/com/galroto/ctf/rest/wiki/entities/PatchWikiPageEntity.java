/*
 * Request body for patching a wiki page, carrying optional new text, a version comment and
 * descriptors of uploaded attachments. The controller calls validate first, then update to learn
 * whether the patch changes anything. Update only sets the comment on the page data, and the
 * controller stores the text and attachments itself.
 */
package com.galroto.ctf.rest.wiki.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(value = "PatchWikiPage",
        description = "Model to update a wiki page"
)
@EntityVersion(1)
public class PatchWikiPageEntity extends Entity {
    
    private final String text;
    private final String comment;
    private AttachmentFileEntity[] attachments;
    
    @JsonCreator
    public PatchWikiPageEntity(@JsonProperty("text") String text, 
            @JsonProperty("comment") String comment,
            @JsonProperty("attachments") AttachmentFileEntity[] attachments) {
        this.text = text;
        this.comment = comment;
        this.attachments = attachments;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("text")
    public String getText() {
        return text;
    }
    
    @ApiModelProperty(required = false)
    @JsonProperty("comment")
    public String getComment() {
        return comment;
    }
    
    @ApiModelProperty(value = "Attachment descriptors for the files uploaded via file storage API", required = false)
    @JsonProperty("attachments")
    public AttachmentFileEntity[] getAttachments() {
        return attachments;
    }
    
    /**
     * Gathers every problem before failing, so one ParameterException names them all, for example
     * "comment, attachmentFileId". An empty file id is reported once, however many attachments
     * lack one.
     */
    public void validate(boolean requireComment) {
        List<String> missingParamList = new ArrayList<>();
        if (requireComment && StringUtil.isEmpty(getComment())) {
            missingParamList.add("comment");
        }
        if (getAttachments() != null) {
            for (AttachmentFileEntity file : getAttachments()) {
                if (StringUtil.isEmpty(file.getFileId())) {
                    missingParamList.add("attachmentFileId");
                    break;
                }
            }
        }
        if (!missingParamList.isEmpty()) {
            String[] paramArray = new String[missingParamList.size()];
            paramArray = missingParamList.toArray(paramArray);
            String message = String.join(", ", paramArray);
            throw new ParameterException(message);
        }
    }
    
    /**
     * A patch counts as a change when it has text that differs from existingText or has at least
     * one attachment. Null text with no attachments, or identical text, returns false and leaves
     * wpDo untouched.
     */
    public boolean update(WikiPageDO wpDo, String existingText) {
        boolean updated = false;
        if ((getText() != null) && !(getText().equals(existingText))) {
            updated = true;
        }
        if ((getAttachments() != null) && (getAttachments().length > 0)) {
            updated = true;
        }
        if (updated) {
            wpDo.setVersionComment(getComment());
        }
        return updated;
    }
    

}
