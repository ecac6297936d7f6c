/*
 * Holds the title and optional description for creating a document folder, with validate checking
 * the title before it is used.
 */
package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(value = "PostDocumentFolder", description = "Model to create a document folder")
@EntityVersion (1)
public class PostDocumentFolderEntity extends Entity {

    private final String title;
    private final String description;

    public PostDocumentFolderEntity(@JsonProperty("title") String title, @JsonProperty("description") String description) {
        this.title = title;
        this.description = description;
    }

    // required=true only documents the rule in Swagger; validate is what enforces it.
    @ApiModelProperty(required = true)
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("description")
    @ApiModelProperty(required = false)
    public String getDescription() {
        return description;
    }

    // Unlike the patch form, the title check has no null guard, so whether a missing title fails
    // rests on StringUtil.isEmpty. A failing title goes into the list, and the names joined with
    // ", " become the ParameterException message, which here can only be "title".
    public void validate() {
        List<String> missingParamList = new ArrayList<>();
        if (StringUtil.isEmpty(getTitle())) {
            missingParamList.add("title");
        }
        if (!missingParamList.isEmpty()) {
            String[] paramArray = new String[missingParamList.size()];
            paramArray = missingParamList.toArray(paramArray);
            String message = String.join(", ", paramArray);
            throw new ParameterException(message);
        }
    }
}
