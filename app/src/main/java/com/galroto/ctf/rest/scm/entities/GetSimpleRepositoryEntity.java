/*
 * Builds the basic JSON form of a repository. Fixed fields are set at construction, and
 * repositoryName is derived from the last element of repositoryDirectory. Five optional details
 * (checkout commands, monitoring flag, SCM server, used and unused replicas) are attached
 * afterwards through setters and left out of the JSON while null. fromRepositoryRow builds an
 * instance, using -1 for commitsThisWeek unless slow fields are requested, and then calls
 * closeAsVersion. That method rebuilds the entity with links from RepositoryController and copies
 * the attached details onto the new instance. Only version 1 is accepted.
 */
package com.galroto.ctf.rest.scm.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.scm.controller.RepositoryController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.jalvinex.sf.server.services.scm.RepositoryRow;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.File;
import java.util.Date;

@ApiModel(value = "SimpleRepository", description = "Basic repository information")
@JsonTypeName("simple_repository")
@EntityVersion(1)
public class GetSimpleRepositoryEntity extends AbstractEntity {

  /**
   * Seven of these values equal JSON property names written by this class. "all" and "systemTitle"
   * match no property here.
   */
  public static final String DETAIL_FIELD__ALL = "all";
  public static final String DETAIL_FIELD__CHECKOUT_COMMANDS = "checkoutCommands";
  public static final String DETAIL_FIELD__COMMITS_THIS_WEEK = "commitsThisWeek";
  public static final String DETAIL_FIELD__MONITORING = "monitoring";
  public static final String DETAIL_FIELD__SCM_SERVER = "scmServer";
  public static final String DETAIL_FIELD__SYSTEM_TITLE = "systemTitle";
  public static final String DETAIL_FIELD__UNUSED_REPLICAS = "unusedReplicas";
  public static final String DETAIL_FIELD__USED_REPLICAS = "usedReplicas";

  /**
   * The final fields are fixed by the constructor. repositoryName is the one value not taken
   * directly from an argument.
   */
  private final String id;
  private final String createdBy;
  private final Date createdDate;
  private final String lastModifiedBy;
  private final Date lastModifiedDate;
  private final String path;
  private final String title;
  private final String description;
  private final String projectId;
  private final String projectTitle;
  private final String repositoryDirectory;
  private final int commitsThisWeek;
  private final String repositoryName;

  /**
   * These are not final because they are set after construction. A null value means the detail was
   * not attached, and the NON_NULL getters then drop the key.
   */
  private GetCheckoutCommandsEntity checkoutCommands;
  private Boolean monitoring;
  private GetScmServerEntity scmServer;
  private GetRepositoryReplicasEntity usedReplicas;
  private GetRepositoryReplicasEntity unusedReplicas;

  /**
   * The Date arguments are stored as given, not copied. The static-analysis suppression covers
   * that.
   */
  @JsonCreator
  @SuppressFBWarnings("EI_EXPOSE_REP2")
  public GetSimpleRepositoryEntity(@JsonProperty("id") String id,
          @JsonProperty("createdBy") String createdBy,
          @JsonProperty("createdDate") Date createdDate,
          @JsonProperty("lastModifiedBy") String lastModifiedBy,
          @JsonProperty("lastModifiedDate") Date lastModifiedDate,
          @JsonProperty("path") String path,
          @JsonProperty("title") String title,
          @JsonProperty("description") String description,
          @JsonProperty("projectId") String projectId,
          @JsonProperty("projectTitle") String projectTitle,
          @JsonProperty("repositoryDirectory") String repositoryDirectory,
          @JsonProperty("commitsThisWeek") int commitsThisWeek,
          @JsonProperty("_links") LinkMap links) {
    super(links);
    this.id = id;
    this.createdBy = createdBy;
    this.createdDate = createdDate;
    this.lastModifiedBy = lastModifiedBy;
    this.lastModifiedDate = lastModifiedDate;
    this.path = path;
    this.title = title;
    this.description = description;
    this.projectId = projectId;
    this.projectTitle = projectTitle;
    this.repositoryDirectory = repositoryDirectory;
    this.commitsThisWeek = commitsThisWeek;
    // File.getName returns the last name element, so "/var/svn/myrepo" gives "myrepo". A trailing
    // separator is normalized away by File, so "/var/svn/myrepo/" also gives "myrepo". When
    // StringUtil.isEmpty reports the directory empty, the name stays null.
    String repoName = null;
    if (!StringUtil.isEmpty(this.repositoryDirectory)) {
      File file = new File(this.repositoryDirectory);
      repoName = file.getName();
    }
    repositoryName = repoName;

    // The constructor always starts with no details attached. closeAsVersion must re-apply them
    // after constructing, or they would be lost.
    this.checkoutCommands = null;
    this.monitoring = null;
    this.scmServer = null;
    this.usedReplicas = null;
    this.unusedReplicas = null;
  }

  @ApiModelProperty(hidden = true)
  @JsonIgnore
  public String getId() {
    return id;
  }

  /**
   * Returns the stored String id unchanged, or null when there is none.
   */
  @ApiModelProperty(value = "TeamForge id", name = "id", required = true)
  @JsonProperty("id")
  public String getJsonSafeId() {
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

  @ApiModelProperty(required = true)
  @JsonProperty("lastModifiedDate")
  @SuppressFBWarnings("EI_EXPOSE_REP")
  public Date getLastModifiedDate() {
    return lastModifiedDate;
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

  /**
   * Marked required for Swagger, yet the key is omitted from the output whenever the project title
   * is null.
   */
  @ApiModelProperty(required = true)
  @JsonProperty("projectTitle")
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
  public String getProjectTitle() {
    return projectTitle;
  }

  @ApiModelProperty(required = true)
  @JsonProperty("repositoryDirectory")
  public String getRepositoryDirectory() {
    return repositoryDirectory;
  }

  /**
   * Holds -1 when the entity was built without slow fields, so -1 means "not computed" rather than
   * zero commits.
   */
  @ApiModelProperty(required = true)
  @JsonProperty("commitsThisWeek")
  public int getCommitsThisWeek() {
    return commitsThisWeek;
  }

  /**
   * Not a constructor parameter, so an incoming value is never used. The value is always
   * recomputed from repositoryDirectory, which is why it is documented as read-only.
   */
  @ApiModelProperty(required = true, readOnly = true)
  @JsonProperty("repositoryName")
  public String getRepositoryName() {
    return repositoryName;
  }

  @ApiModelProperty(value = "Checkout commands", name = "checkoutCommands", required = false)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public GetCheckoutCommandsEntity getCheckoutCommands() {
    return checkoutCommands;
  }

  public void setCheckoutCommands(GetCheckoutCommandsEntity entity) {
    this.checkoutCommands = entity;
  }

  @ApiModelProperty(value = "Is current user monitoring this repository", name = "monitoring",
          required = false)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Boolean getMonitoring() {
    return monitoring;
  }

  public void setMonitoring(Boolean isMonitoring) {
    this.monitoring = isMonitoring;
  }

  @ApiModelProperty(value = "SCM Server info", name = "scmServer", required = false)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public GetScmServerEntity getScmServer() {
    return scmServer;
  }

  public void setScmServer(GetScmServerEntity scmServer) {
    this.scmServer = scmServer;
  }

  @ApiModelProperty(value = "List of replicas used by this repository", name = "usedReplicas",
          required = false)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public GetRepositoryReplicasEntity getUsedReplicas() {
    return usedReplicas;
  }

  public void setUsedReplicas(GetRepositoryReplicasEntity usedReplicas) {
    this.usedReplicas = usedReplicas;
  }

  @ApiModelProperty(value = "List of available replicas not used by this repository",
          name = "unusedReplicas", required = false)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public GetRepositoryReplicasEntity getUnusedReplicas() {
    return unusedReplicas;
  }

  public void setUnusedReplicas(GetRepositoryReplicasEntity unusedReplicas) {
    this.unusedReplicas = unusedReplicas;
  }

  @Override
  public GetSimpleRepositoryEntity closeAsVersion(int version) {

    if (version == 1) {
      // Passing the directory back through the constructor recomputes repositoryName, so the new
      // instance matches the old one. Non-empty links are kept, and null or empty links are
      // regenerated from RepositoryController for this repository id.
      GetSimpleRepositoryEntity result = new GetSimpleRepositoryEntity(
              getId(),
              getCreatedBy(),
              getCreatedDate(),
              getLastModifiedBy(),
              getLastModifiedDate(),
              getPath(),
              getTitle(),
              getDescription(),
              getProjectId(),
              getProjectTitle(),
              getRepositoryDirectory(),
              getCommitsThisWeek(),
              links != null && !links.isEmpty() ? links : RepositoryController.getRepositoryLinks
                      (getId(), version));

      // The same detail objects are attached to the new instance, not copies. Removing any of
      // these calls would drop that field from every closed entity, including those returned by
      // fromRepositoryRow.
      result.setCheckoutCommands(getCheckoutCommands());
      result.setMonitoring(getMonitoring());
      result.setScmServer(getScmServer());
      result.setUsedReplicas(getUsedReplicas());
      result.setUnusedReplicas(getUnusedReplicas());

      return result;
    }

    // default, cannot interpret version
    throw new IllegalArgumentException();
  }

  /**
   * Populates the entity from a given RepositoryRow. The commit count of this week is only
   * filled if includeSlowFields is true, otherwise it is -1.
   *
   * @param repoRow           the RMI repositoryRow
   * @param includeSlowFields whether to include commitsThisWeek
   * @param version           the version of resource
   * @return an entity ready
   */
  public static GetSimpleRepositoryEntity fromRepositoryRow(RepositoryRow repoRow,
          boolean includeSlowFields, int version) {

    // When slow fields are excluded, the row's commit count is never read, and -1 takes its place.
    int commitsThisWeek = includeSlowFields ? repoRow.getCommitsThisWeek() : -1;

    // getId, getPath and getProjectId on the row are dereferenced directly, so each must be
    // non-null. The row's repository path becomes repositoryDirectory, which drives
    // repositoryName. Null links let closeAsVersion generate them for the requested version.
    GetSimpleRepositoryEntity entity = new GetSimpleRepositoryEntity(
            repoRow.getId().getGuid(),
            repoRow.getCreatedByUsername(),
            repoRow.getDateCreated(),
            repoRow.getLastModifiedByUsername(),
            repoRow.getDateLastModified(),
            repoRow.getPath().getPathString(),
            repoRow.getTitle(),
            repoRow.getDescription(),
            repoRow.getProjectId().getGuid(),
            repoRow.getProjectTitle(),
            repoRow.getRepositoryPath(),
            commitsThisWeek,
            null);

    return entity.closeAsVersion(version);
  }
}
