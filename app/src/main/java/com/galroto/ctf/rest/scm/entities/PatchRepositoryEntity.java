/*
 * Carries a partial update for an existing repository, read from JSON through the annotated
 * constructor. The caller calls validate first and then updateRepositoryDo to copy the values onto
 * a RepositoryDO. A null title or description leaves that field of the repository as it was. The
 * three flags and the parameter list are written on every call. A request that leaves them out
 * therefore resets them rather than keeping their old values.
 */
package com.galroto.ctf.rest.scm.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.scm.controller.ProjectRepositoryController;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryParamDO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "PatchRepository", description = "Model to update repository data")
@EntityVersion(value = 1)
public class PatchRepositoryEntity extends Entity {

    private final String title;

    private final String description;

    private final boolean idRequiredOnCommit;

    private final boolean searchEnabled;

    private final boolean hideMonitoringDetails;

    /**
     * Entries of the request's "parameters" array. This list is turned into RepositoryParamDO
     * values only when updateRepositoryDo runs.
     */
    private final List<RepositoryParamEntity> parameters;

    @JsonCreator
    public PatchRepositoryEntity(@JsonProperty("title") String title,
            @JsonProperty("description") String description,
            @JsonProperty("idRequiredOnCommit") boolean idRequiredOnCommit,
            @JsonProperty("searchEnabled") boolean searchEnabled,
            @JsonProperty("hideMonitoringDetails") boolean hideMonitoringDetails,
            @JsonProperty("parameters") List<RepositoryParamEntity> parameters) {
        this.title = title;
        this.description = description;
        this.idRequiredOnCommit = idRequiredOnCommit;
        this.searchEnabled = searchEnabled;
        this.hideMonitoringDetails = hideMonitoringDetails;
        this.parameters = parameters;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @ApiModelProperty(value = "Will be set to false if not provided.", required = false)
    @JsonProperty("idRequiredOnCommit")
    public boolean isIdRequiredOnCommit() {
        return idRequiredOnCommit;
    }

    @ApiModelProperty(value = "Will be set to false if not provided.", required = false)
    @JsonProperty("searchEnabled")
    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    @ApiModelProperty(value = "Will be set to false if not provided.", required = false)
    @JsonProperty("hideMonitoringDetails")
    public boolean isHideMonitoringDetails() {
        return hideMonitoringDetails;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("parameters")
    public List<RepositoryParamEntity> getParameters() {
        return parameters;
    }

    @Override
    public void validate() {
        // A null title means "leave the title unchanged" and passes this check. An explicit empty
        // string is rejected, because a repository cannot be renamed to nothing.
        if (title != null && title.isEmpty()) {
            throw new ParameterException("title");
        }
    }

    /**
     * Does not call validate itself, so callers must validate first if an empty title is to be
     * refused with a ParameterException.
     */
    public void updateRepositoryDo(RepositoryDO repo) {
        // The title is copied only when StringUtil.isEmpty reports it non-empty. An absent title
        // keeps the repository's current one.
        if (!StringUtil.isEmpty(title)) {
            repo.setTitle(title);
        }
        // This check is only for null, unlike the title check. An empty string is written through,
        // so sending "" clears the description, while omitting it keeps the old value.
        if (description != null) {
            repo.setDescription(description);
        }
        // The primitive flags have no "not sent" state and are always copied. For example, a PATCH
        // carrying only a title still sets all three flags to false on the repository.
        repo.setIdRequiredOnCommit(isIdRequiredOnCommit());
        repo.setHideMonitoringDetails(isHideMonitoringDetails());
        repo.setSearchEnabled(isSearchEnabled());
        // The repository's params are replaced on every call with whatever the controller's
        // conversion returns for this list, including when the request has no "parameters" entry.
        RepositoryParamDO[] paramArray =
                ProjectRepositoryController.toRepositoryParamDOArray(getParameters());

        repo.setParams(paramArray);
    }
}
