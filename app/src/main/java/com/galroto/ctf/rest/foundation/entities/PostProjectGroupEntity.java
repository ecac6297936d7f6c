/*
 * Holds the JSON body for creating a project group with a title and a description. validate
 * requires both to be non-empty. It reports all failing names at once in one ParameterException,
 * with title before description.
 */
package com.galroto.ctf.rest.foundation.entities;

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

@ApiModel(value = "PostProjectGroup", description = "Model to create a project group")
@EntityVersion(1)
public class PostProjectGroupEntity extends Entity {
    private final String title;
    private final String description;

    @JsonCreator
    public PostProjectGroupEntity(@JsonProperty("title")
                             String title,
                             @JsonProperty("description")
                                 String description) {
        this.title = title;
        this.description = description;
    }

    @ApiModelProperty(value = "Project group title", required = true)
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @ApiModelProperty(value = "Project group description", required = true)
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @Override
    public void validate() {
        List<String> missingParamList = new ArrayList<String>();
        // Both checks run before anything is thrown, so a body with neither field yields the
        // message "title, description" rather than failing at the first check.
        if (StringUtil.isEmpty(getTitle())) {
            missingParamList.add("title");
        }
        if (StringUtil.isEmpty(getDescription())) {
            missingParamList.add("description");
        }

        if (!missingParamList.isEmpty()) {
            // The list is turned into an array only so String.join can combine it. For example,
            // one entry gives just that name with no separator.
            String[] paramArray = new String[missingParamList.size()];
            paramArray = missingParamList.toArray(paramArray);
            String message = String.join(", ", paramArray);
            throw new ParameterException(message);
        }
    }
}
