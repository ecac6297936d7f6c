/*
 * Holds the title and description a client sends to change a document folder. validate rejects a
 * title that is present but empty, and update copies only supplied, changed values onto a
 * DocumentFolderDO and reports whether anything changed.
 */
package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.docman.DocumentFolderDO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(value = "PatchDocumentFolder", description = "Model to update a document folder")
@EntityVersion (1)
public class PatchDocumentFolderEntity extends Entity {
    private final String title;
    private final String description;

    public PatchDocumentFolderEntity(@JsonProperty("title") String title,
                                     @JsonProperty("description") String description) {
        this.title = title;
        this.description = description;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("description")
    @ApiModelProperty(required = false)
    public String getDescription() {
        return description;
    }

    // A null title passes because the title is then not being patched; a non-null title that
    // StringUtil.isEmpty reports as empty adds "title", and the joined names become the
    // ParameterException message.
    public void validate() {
        List<String> missingParamList = new ArrayList<>();
        if (getTitle() != null && StringUtil.isEmpty(getTitle())) {
            missingParamList.add("title");
        }
        if (!missingParamList.isEmpty()) {
            String[] paramArray = new String[missingParamList.size()];
            paramArray = missingParamList.toArray(paramArray);
            String message = String.join(", ", paramArray);
            throw new ParameterException(message);
        }
    }

    public boolean update(DocumentFolderDO folderDO) {
        boolean result = false;
        // An empty title is skipped here as well, so calling update without validate still leaves
        // the folder title untouched in that case.
        if (!StringUtil.isEmpty(getTitle()) && !getTitle().equals(folderDO.getTitle())) {
            folderDO.setTitle(getTitle());
            result = true;
        }
        // Description only has to be non-null, so an empty string can clear it; e.g. an unchanged
        // title with description "x" against "y" sets only the description and returns true.
        if (getDescription() != null && !getDescription().equals(folderDO.getDescription())) {
            folderDO.setDescription(getDescription());
            result = true;
        }
        return result;
    }
}
