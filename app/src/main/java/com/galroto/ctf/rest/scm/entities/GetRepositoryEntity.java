/*
 * Builds the read-only JSON view of a source-code repository. fromRepositoryDO copies a
 * RepositoryDO's fields, turns its parameter array into RepositoryParamEntity items and its
 * checkout specification into a GetCheckoutCommandsEntity, then passes the result to
 * closeAsVersion. closeAsVersion accepts only version 1 and rebuilds the entity, taking links from
 * RepositoryController when none were supplied. The same constructor also serves Jackson
 * deserialization, and on every path it derives repositoryName from the last element of
 * repositoryDirectory. The getters map the fields to JSON properties; id appears only through
 * getJsonSafeId, and searchEnabled and apiEndpoint are left out of the JSON when null.
 */
package com.galroto.ctf.rest.scm.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.scm.controller.RepositoryController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.jalvinex.sf.server.services.scm.CheckoutCommand;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryParamDO;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Repository entity.
 */
@ApiModel(value = "Repository", description = "Repository resource")
@JsonTypeName("repository")
@EntityVersion(1)
public class GetRepositoryEntity extends AbstractEntity {
    private final String id;
    private final String createdBy;
    private final Date createdDate;
    private final String lastModifiedBy;
    private final Date lastModifiedDate;
    private final int version;

    private final String path;
    private final String title;
    private final String description;
    private final String projectId;
    private final boolean idRequiredOnCommit;
    private final boolean isOnManagedScmServer;
    /**
     * Boxed so that null can mean the flag is withheld: fromRepositoryDO passes null when global
     * search is off, and the getter drops a null value from the JSON.
     */
    private final Boolean searchEnabled;
    private final String repositoryDirectory;
    private final String scmAdapterName;
    private final String scmViewerUrl;
    private final String systemId;
    private final String systemTitle;
    private final boolean hideMonitoringDetails;
    private final boolean canEditRepository;
    private final List<RepositoryParamEntity> parameters;
    /**
     * Read and written under the JSON name checkoutCommands, not commands.
     */
    private final GetCheckoutCommandsEntity commands;
    private final String apiEndpoint;
    /**
     * Has no constructor parameter; it is always computed from repositoryDirectory in the
     * constructor, so it is null whenever that directory is null or empty.
     */
    private final String repositoryName;

    /**
     * Used by Jackson, which maps each named JSON property to a parameter, and by fromRepositoryDO
     * and closeAsVersion. No argument is checked, so any non-primitive may be null. Lists and
     * dates are stored as the same objects the caller passed, not copies.
     */
    @JsonCreator
    @SuppressFBWarnings(value="EI_EXPOSE_REP2")
    public GetRepositoryEntity(@JsonProperty("id") String id,
                               @JsonProperty("createdBy") String createdBy,
                               @JsonProperty("createdDate") Date createdDate,
                               @JsonProperty("lastModifiedBy") String lastModifiedBy,
                               @JsonProperty("lastModifiedDate") Date lastModifiedDate,
                               @JsonProperty("version") int version,
                               @JsonProperty("path") String path,
                               @JsonProperty("title") String title,
                               @JsonProperty("description") String description,
                               @JsonProperty("projectId") String projectId,
                               @JsonProperty("idRequiredOnCommit") boolean idRequiredOnCommit,
                               @JsonProperty("isOnManagedScmServer") boolean isOnManagedScmServer,
                               @JsonProperty("searchEnabled") Boolean searchEnabled,
                               @JsonProperty("repositoryDirectory") String repositoryDirectory,
                               @JsonProperty("scmAdapterName") String scmAdapterName,
                               @JsonProperty("scmViewerUrl") String scmViewerUrl,
                               @JsonProperty("systemId") String systemId,
                               @JsonProperty("systemTitle") String systemTitle,
                               @JsonProperty("hideMonitoringDetails") boolean hideMonitoringDetails,
                               @JsonProperty("canEditRepository") boolean canEditRepository,
                               @JsonProperty("parameters") List<RepositoryParamEntity> parameters,
                               @JsonProperty("checkoutCommands") GetCheckoutCommandsEntity commands,
                               @JsonProperty("apiEndpoint") String apiEndpoint,
                               @JsonProperty("_links") LinkMap links) {
        super(links);
        this.id = id;
        this.createdBy = createdBy;
        this.createdDate = createdDate;
        this.lastModifiedBy = lastModifiedBy;
        this.lastModifiedDate = lastModifiedDate;
        this.version = version;
        this.path = path;
        this.title = title;
        this.description = description;
        this.projectId = projectId;
        this.idRequiredOnCommit = idRequiredOnCommit;
        this.isOnManagedScmServer = isOnManagedScmServer;
        this.searchEnabled = searchEnabled;
        this.repositoryDirectory = repositoryDirectory;
        this.scmAdapterName = scmAdapterName;
        this.scmViewerUrl = scmViewerUrl;
        this.systemId = systemId;
        this.systemTitle = systemTitle;
        this.hideMonitoringDetails = hideMonitoringDetails;
        this.canEditRepository = canEditRepository;
        this.parameters = parameters;
        this.commands = commands;
        this.apiEndpoint = apiEndpoint;
        // The repository name is the last element of the repository directory
        String repoName = null;
        // Example: a directory of /svnroot/myrepo gives File.getName() of myrepo, and
        // /svnroot/myrepo/ gives myrepo as well because File drops the trailing separator; an
        // empty or null directory skips this and leaves the name null.
        if (!StringUtil.isEmpty(this.repositoryDirectory)) {
            File f = new File(this.repositoryDirectory);
            repoName = f.getName();
        }
        this.repositoryName = repoName;
    }

    /**
     * Hidden from both the JSON and the API model; closeAsVersion reads it to copy the id and to
     * build default links, while the JSON id comes from getJsonSafeId.
     */
    @ApiModelProperty(hidden = true)
    @JsonIgnore
    public String getId() {
        return id;
    }

    @ApiModelProperty(value = "TeamForge id", name = "id", required = true)
    @JsonProperty("id")
    public String getJsonSafeId() {
        // Returns null for a null id instead of calling toString on it.
        if (id == null) {
            return null;
        }
        return id.toString();
    }

    @ApiModelProperty(required = true)
    @JsonProperty("createdBy")
    public String getCreatedBy() {
        return createdBy;
    }

    /**
     * Returns the same Date instance given to the constructor, so changes a caller makes to it
     * show up in this entity.
     */
    @ApiModelProperty(required = true)
    @JsonProperty("createdDate")
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public Date getCreatedDate() {
        return createdDate;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("lastModifiedBy")
    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    /**
     * Like getCreatedDate, hands out the stored Date instance itself.
     */
    @ApiModelProperty(required = true)
    @JsonProperty("lastModifiedDate")
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    @JsonProperty("version")
    public int getVersion() {
        return version;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("path")
    public String getPath() {
        return path;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("projectId")
    public String getProjectId() {
        return projectId;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("idRequiredOnCommit")
    public boolean isIdRequiredOnCommit() {
        return idRequiredOnCommit;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("isOnManagedScmServer")
    public boolean isOnManagedScmServer() {
        return isOnManagedScmServer;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("searchEnabled")
    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    public Boolean isSearchEnabled() {
        return searchEnabled;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("repositoryDirectory")
    public String getRepositoryDirectory() {
        return repositoryDirectory;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("scmAdapterName")
    public String getScmAdapterName() {
        return scmAdapterName;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("scmViewerUrl")
    public String getScmViewerUrl() {
        return scmViewerUrl;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("systemId")
    public String getSystemId() {
        return systemId;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("systemTitle")
    public String getSystemTitle() {
        return systemTitle;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("hideMonitoringDetails")
    public boolean isHideMonitoringDetails() {
        return hideMonitoringDetails;
    }

    @ApiModelProperty(value = "Whether the calling user can edit repository data or not.", required = true)
    @JsonProperty("canEditRepository")
    public boolean getCanEditRepository() {
        return canEditRepository;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("parameters")
    public List<RepositoryParamEntity> getParameters() {
        return parameters;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("checkoutCommands")
    public GetCheckoutCommandsEntity getCheckoutCommands() {
        return commands;
    }

    @ApiModelProperty(required = false, readOnly = true)
    @JsonProperty("apiEndpoint")
    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    public String getApiEndpoint() {
        return apiEndpoint;
    }

    @ApiModelProperty(required = true, readOnly = true)
    @JsonProperty("repositoryName")
    public String getRepositoryName() {
        return repositoryName;
    }

    /**
     * Accepts only version 1 and returns a new entity with the same field values; the repository
     * name is recomputed from the same directory, so it matches. The copy keeps this entity's
     * links when there is at least one; with null or empty links it takes the links
     * RepositoryController builds for this id and version.
     */
    public GetRepositoryEntity closeAsVersion(int version) {
        if (version == 1) {
            return new GetRepositoryEntity(getId(),
                                           getCreatedBy(),
                                           getCreatedDate(),
                                           getLastModifiedBy(),
                                           getLastModifiedDate(),
                                           getVersion(),
                                           getPath(),
                                           getTitle(),
                                           getDescription(),
                                           getProjectId(),
                                           isIdRequiredOnCommit(),
                                           isOnManagedScmServer(),
                                           isSearchEnabled(),
                                           getRepositoryDirectory(),
                                           getScmAdapterName(),
                                           getScmViewerUrl(),
                                           getSystemId(),
                                           getSystemTitle(),
                                           isHideMonitoringDetails(),
                                           getCanEditRepository(),
                                           getParameters(),
                                           getCheckoutCommands(),
                                           getApiEndpoint(),
                                           links != null && !links.isEmpty() ? links : RepositoryController
                                               .getRepositoryLinks(getId(), version));
        }
        // Reached for any version other than 1, with no message; fromRepositoryDO passes its
        // version straight through, so an unsupported version surfaces here.
        throw new IllegalArgumentException();
    }

    /**
     * Maps a RepositoryDO to this entity at the requested version. The DO's id, project id, system
     * id and path must be non-null because a method is called on each. canEdit, apiEndpoint and
     * links come from the caller rather than from the DO.
     */
    public static GetRepositoryEntity fromRepositoryDO(RepositoryDO repoDo,
                                                       CheckoutCommand.CheckoutCommandSpecification specification,
                                                       String apiEndpoint,
                                                       boolean canEdit,
                                                       boolean isGlobalSearchEnabled,
                                                       LinkMap links,
                                                       int version) {
        RepositoryParamDO[] paramDos = repoDo.getParams();
        List<RepositoryParamEntity> params = null;
        // A null parameter array leaves parameters null, while an empty array gives an empty list;
        // each element is converted in array order.
        if (paramDos != null) {
            params = new ArrayList<>();
            for (RepositoryParamDO paramDo : paramDos) {
                params.add(RepositoryParamEntity.fromRepositoryParamDO(paramDo));
            }
        }
        // searchEnabled is passed only when global search is on, else null. The checkout commands
        // are built from the repository guid with null as the second argument and the same
        // version. links may be null or empty here, since closeAsVersion fills them in.
        GetRepositoryEntity entity = new GetRepositoryEntity(repoDo.getId().getGuid(),
                                                             repoDo.getCreatedBy(),
                                                             repoDo.getCreatedDate(),
                                                             repoDo.getLastModifiedBy(),
                                                             repoDo.getLastModifiedDate(),
                                                             repoDo.getVersion(),
                                                             repoDo.getPath().getPathString(),
                                                             repoDo.getTitle(),
                                                             repoDo.getDescription(),
                                                             repoDo.getProjectId().getGuid(),
                                                             repoDo.getIdRequiredOnCommit(),
                                                             repoDo.getIsOnManagedScmServer(),
                                                             isGlobalSearchEnabled ? repoDo.getSearchEnabled() : null,
                                                             repoDo.getRepositoryPath(),
                                                             repoDo.getScmAdapterName(),
                                                             repoDo.getScmViewerUrl(),
                                                             repoDo.getSystemId().getGuid(),
                                                             repoDo.getSystemTitle(),
                                                             repoDo.getHideMonitoringDetails(),
                                                             canEdit,
                                                             params,
                                                             GetCheckoutCommandsEntity.fromCheckoutCommandSpecification(
                                                             repoDo.getId().getGuid(), null, specification, version),
                                                             apiEndpoint,
                                                             links);
        // Returns the versioned copy rather than entity itself, so a version other than 1 throws
        // IllegalArgumentException from this call.
        return entity.closeAsVersion(version);
    }
}
