/*
 * Builds the JSON form of an SCM server for the REST API, either from a server list row or from an
 * external-system data object. Both factory methods construct an instance with null links and then
 * call closeAsVersion. That call copies every field into a new instance and asks
 * ScmServerController for links when none are present. Version 1 is the only accepted version; any
 * other value throws IllegalArgumentException. Jackson reads through the annotated constructor and
 * writes through the annotated getters, and it leaves out apiEndpoint and scmViewerUrl when they
 * are null.
 */
package com.galroto.ctf.rest.scm.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.scm.controller.ScmServerController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.scm.ScmExternalSystemRow;
import com.jalvinex.sf.server.types.NamedValues;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "SCMServer", description = "SCM server information")
@JsonTypeName("scm_server")
@EntityVersion(1)
public class GetScmServerEntity extends AbstractEntity {
  private final String id;
  private final String title;
  private final String description;
  private final String adapterName;
  private final String adapterCategory;

  private final boolean requiresApproval;

  private final String apiEndpoint;

  private final String scmViewerUrl;

  @JsonCreator
  public GetScmServerEntity(@JsonProperty("id") String id,
          @JsonProperty("title") String title,
          @JsonProperty("description") String description,
          @JsonProperty("adapterName") String adapterName,
          @JsonProperty("adapterCategory") String adapterCategory,
          @JsonProperty("requiresApproval") boolean requiresApproval,
          @JsonProperty("apiEndpoint") String apiEndpoint,
          @JsonProperty("scmViewerUrl") String scmViewerUrl,
          @JsonProperty("_links") LinkMap links) {
    super(links);
    this.id = id;
    this.title = title;
    this.description = description;
    this.adapterName = adapterName;
    this.adapterCategory = adapterCategory;
    this.requiresApproval = requiresApproval;
    this.apiEndpoint = apiEndpoint;
    this.scmViewerUrl = scmViewerUrl;
  }

  /**
   * Hidden from both JSON and Swagger so that the id is written once, under the "id" key produced
   * by getJsonSafeId.
   */
  @ApiModelProperty(hidden = true)
  @JsonIgnore
  public String getId() {
    return id;
  }

  @ApiModelProperty(value = "TeamForge id", name = "id", required = true)
  @JsonProperty("id")
  public String getJsonSafeId() {
    // A null id gives null instead of a NullPointerException from the toString call below.
    if (id == null) {
      return null;
    }
    return id.toString();
  }

  @ApiModelProperty(value = "Server title", required = true)
  @JsonProperty("title")
  public String getTitle() {
    return title;
  }

  @ApiModelProperty(value = "Server description", required = true)
  @JsonProperty("description")
  public String getDescription() {
    return description;
  }

  @ApiModelProperty(required = true)
  @JsonProperty("adapterName")
  public String getAdapterName() {
    return adapterName;
  }

  @ApiModelProperty(required = true)
  @JsonProperty("adapterCategory")
  public String getAdapterCategory() {
    return adapterCategory;
  }

  @ApiModelProperty(required = true)
  @JsonProperty("requiresApproval")
  public boolean getRequiresApproval() {
    return requiresApproval;
  }

  /**
   * With NON_NULL the key is dropped from the output when no endpoint was supplied to the factory.
   */
  @ApiModelProperty(required = false)
  @JsonProperty("apiEndpoint")
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
  public String getApiEndpoint() {
    return apiEndpoint;
  }

  /**
   * Only fromExternalSystemDo can set this; instances built from a list row never write the key.
   */
  @ApiModelProperty(required = false)
  @JsonProperty("scmViewerUrl")
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
  public String getScmViewerUrl() {
    return scmViewerUrl;
  }

  @Override
  public GetScmServerEntity closeAsVersion(int version) {

    if (version == 1) {
      // Rebuilds the entity field by field. Links already present and non-empty are kept; null or
      // empty links are replaced by ScmServerController.getScmServerLinks(id, version), so the
      // result always carries links from that source or the caller.
      return new GetScmServerEntity(getId(),
              getTitle(),
              getDescription(),
              getAdapterName(),
              getAdapterCategory(),
              getRequiresApproval(),
              getApiEndpoint(),
              getScmViewerUrl(),
              links != null && !links.isEmpty() ? links : ScmServerController.getScmServerLinks
                      (getId(), version));
    }

    // default, cannot interpret version
    throw new IllegalArgumentException();
  }

  /**
   * The row carries no adapter parameters in this path, so scmViewerUrl is fixed to null. The
   * endpoint is whatever the caller looked up, possibly null. row.getId() must be non-null because
   * its GUID is read directly.
   */
  public static GetScmServerEntity fromExternalSystemRow(ScmExternalSystemRow row,
          String apiEndpoint, int version) {
    GetScmServerEntity result = new GetScmServerEntity(row.getId().getGuid(),
            row.getTitle(),
            row.getDescription(),
            row.getAdapterName(),
            row.getAdapterCategory(),
            row.getRequiresApproval(),
            apiEndpoint,
            null,
            null);
    return result.closeAsVersion(version);
  }

  public static GetScmServerEntity fromExternalSystemDo(ExternalSystemDO systemDo,
          String apiEndpoint, int version) {

    NamedValues adapterParams = systemDo.getAdapterParams();
    // True only when the parameter map exists, has the key, and Boolean.valueOf accepts the value:
    // "true" or "TRUE" gives true, while "yes", an empty string or a missing key gives false.
    boolean requiresApproval = adapterParams != null
            && adapterParams.containsKey("RequireApproval")
            && Boolean.valueOf(adapterParams.get("RequireApproval"));

    // Stays null when the map is missing, the key is absent, or StringUtil.isEmpty reports the
    // value empty. An empty URL is therefore dropped from the JSON rather than written as "".
    String scmViewerUrl = adapterParams != null
            && adapterParams.containsKey("ScmViewerUrl")
            && !StringUtil.isEmpty((adapterParams.get("ScmViewerUrl"))) ?
            adapterParams.get("ScmViewerUrl") : null;

    // Links are passed as null so that closeAsVersion generates them for the requested version.
    GetScmServerEntity result = new GetScmServerEntity(systemDo.getId().getGuid(),
            systemDo.getTitle(),
            systemDo.getDescription(),
            systemDo.getAdapterName(),
            systemDo.getAdapterCategory(),
            requiresApproval,
            apiEndpoint,
            scmViewerUrl,
            null);
    return result.closeAsVersion(version);
  }
}
