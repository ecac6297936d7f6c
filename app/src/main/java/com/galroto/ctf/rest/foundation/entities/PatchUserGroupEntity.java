/*
 * Represents the JSON body for updating a user group's full name and description. validate rejects
 * a fullname that is explicitly empty, while a null fullname passes and means "leave unchanged".
 * updateGroupDO then copies only the values that are supplied and differ from the group's current
 * ones, and reports whether anything changed.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.group.GroupDO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * POJO
 */
@ApiModel(value = "PatchUserGroup", description = "Model to update user group data")
@EntityVersion(1)
public class PatchUserGroupEntity extends Entity {
    private final String fullname;
    private final String description;

    /**
     * Constructor
     * @param fullname Name
     * @param description Description
     */
    @JsonCreator
    public PatchUserGroupEntity(@JsonProperty("fullname")
                                    String fullname,
                                @JsonProperty("description")
                                    String description) {
        this.fullname = fullname;
        this.description = description;
    }

    @ApiModelProperty(value = "Group's full name", required = false)
    @JsonProperty("fullname")
    public String getFullname() {
        return fullname;
    }

    @ApiModelProperty(value = "Group's description", required = false)
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @Override
    public void validate() {
        List<String> missingParamList = new ArrayList<String>();
        // Null is allowed, but an empty string is not. For example, {"fullname":""} throws a
        // ParameterException whose message is fullname.
        if ((getFullname() != null) && (getFullname().length() == 0)) {
            missingParamList.add("fullname");
        }
        // In this class the list holds at most one name, so the joined message is either empty or
        // exactly fullname.
        if (!missingParamList.isEmpty()) {
            String[] paramArray = new String[missingParamList.size()];
            paramArray = missingParamList.toArray(paramArray);
            String message = String.join(", ", paramArray);
            throw new ParameterException(message);
        }
    }

    /**
     * Updates the given do according to this entity/DTO
     * @param grpDo Group
     * @return true if modified
     */
    public boolean updateGroupDO(GroupDO grpDo) {
        boolean updated = false;
        String newFullname = this.getFullname();
        // An empty fullname is skipped here as well, so this method leaves the name alone even if
        // validate was not called first.
        if (!StringUtil.isEmpty(newFullname) && !newFullname.equals(grpDo.getFullName())) {
            grpDo.setFullName(newFullname);
            updated = true;
        }
        String newDescription = this.getDescription();
        // Description uses only a null check, so an empty string is a real value. For example, a
        // stored "Ops team" and a request with "" set the description to "" and return true.
        if (newDescription != null && !newDescription.equals(grpDo.getDescription())) {
            grpDo.setDescription(newDescription);
            updated = true;
        }
        // False when every supplied value already matched or nothing was supplied.
        return updated;
    }
}
