/*
 * Holds the request body for creating a wiki page. Jackson builds it through the annotated
 * constructor from the name, text, comment and attachments properties, and the getters expose the
 * same property names. The caller then runs validate, which gathers missing fields into one
 * ParameterException, but throws InvalidInputException at once for a badly formed name.
 */
package com.galroto.ctf.rest.wiki.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.common.wiki.WikiUtil;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * WikiPage model for POST
 */
@ApiModel(value = "PostWikiPage", description = "Model to create a wiki page")
@EntityVersion(1)
public class PostWikiPageEntity extends Entity {

    private final String name;
    private final String text;
    private final String comment;
    /**
     * Stays null when the request omits attachments, which validate allows.
     */
    private AttachmentFileEntity[] attachments;

    @JsonCreator
    public PostWikiPageEntity(@JsonProperty("name") String name,
            @JsonProperty("text") String text,
            @JsonProperty("comment") String comment,
            @JsonProperty("attachments") AttachmentFileEntity[] attachments) {
        this.name = name;
        this.text = text;
        this.comment = comment;
        this.attachments = attachments;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("name")
    public String getName() {
        return this.name;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("text")
    public String getText() {
        return this.text;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("comment")
    public String getComment() {
        return this.comment;
    }

    @ApiModelProperty(value = "Attachment descriptors for the files uploaded via file storage API", required = false)
    @JsonProperty("attachments")
    public AttachmentFileEntity[] getAttachments() {
        return this.attachments;
    }

    /**
     * The caller decides through requireComment whether the comment is mandatory; text is not
     * checked here.
     */
    public void validate(boolean requireComment) {
        List<String> missingParamList = new ArrayList<>();

        if (StringUtil.isEmpty(getName())) {
            missingParamList.add("name");
        } else {
            String nameToValidate = getName();
            String nameCleaned = WikiUtil.cleanLink(nameToValidate);
            // The name must already be in the form WikiUtil.cleanLink returns, so any change means
            // rejection rather than silent correction.
            if (!nameToValidate.equals(nameCleaned)) {
                throw new InvalidInputException("name", "Invalid wiki page name");
            }
        }

        if (requireComment && StringUtil.isEmpty(getComment())) {
            missingParamList.add("comment");
        }

        if (getAttachments() != null) {
            for (AttachmentFileEntity file : getAttachments()) {
                // The break keeps attachmentFileId in the list only once, however many attachments
                // lack an id.
                if (StringUtil.isEmpty(file.getFileId())) {
                    missingParamList.add("attachmentFileId");
                    break;
                }
            }
        }

        // Example: an empty name and a missing comment with requireComment true give the message
        // "name, comment".
        if (!missingParamList.isEmpty()) {
            String[] paramArray = new String[missingParamList.size()];
            paramArray = missingParamList.toArray(paramArray);
            String message = String.join(", ", paramArray);
            throw new ParameterException(message);
        }
    }
}
