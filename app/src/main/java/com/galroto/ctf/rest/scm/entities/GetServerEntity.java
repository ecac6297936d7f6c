/*
 * Builds the JSON form of an integration server, including its adapter parameters and their
 * declared types as string-to-string maps. fromExternalSystemDo copies the data object's
 * NamedValues into insertion-ordered maps and takes the endpoint from
 * ScmController.getApiEndpoint. It then calls closeAsVersion, which rebuilds the instance and
 * fills missing links from ScmServerController. Only version 1 is accepted. The maps are held and
 * returned by reference, so a caller that changes a returned map changes this entity's output.
 */
package com.galroto.ctf.rest.scm.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.scm.controller.ScmController;
import com.galroto.ctf.rest.scm.controller.ScmServerController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.types.NamedValues;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

@ApiModel(value = "IntegrationServer", description = "Server information")
@JsonTypeName("server")
@EntityVersion(1)
public class GetServerEntity extends AbstractEntity {
  private final String id;
  private final String title;
  private final String description;
  private final String adapterName;
  private final String adapterCategory;
  private final Map<String, String> adapterParameters;
  private final Map<String, String> adapterParameterTypes;
  private final String apiEndpoint;

  @JsonCreator
  public GetServerEntity(@JsonProperty("id") String id,
          @JsonProperty("title") String title,
          @JsonProperty("description") String description,
          @JsonProperty("adapterName") String adapterName,
          @JsonProperty("adapterCategory") String adapterCategory,
          @JsonProperty("adapterParameters") Map<String, String> adapterParameters,
          @JsonProperty("adapterParameterTypes") Map<String, String> adapterParameterTypes,
          @JsonProperty("apiEndpoint") String apiEndpoint,
          @JsonProperty("_links") LinkMap links) {
    super(links);
    this.id = id;
    this.title = title;
    this.description = description;

    this.adapterName = adapterName;
    this.adapterCategory = adapterCategory;
    this.adapterParameters = adapterParameters;
    this.adapterParameterTypes = adapterParameterTypes;

    this.apiEndpoint = apiEndpoint;
  }

  @ApiModelProperty(hidden = true)
  @JsonIgnore
  public String getId() {
    return id;
  }

  /**
   * id is already a String, so this returns the same value, or null for a null id.
   */
  @ApiModelProperty(value = "TeamForge id", name = "id", required = true)
  @JsonProperty("id")
  public String getJsonSafeId() {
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

  /**
   * The dataType hint makes Swagger document the field as a string map instead of inspecting the
   * generic type.
   */
  @ApiModelProperty(required = true, dataType = "Map[String,String]")
  @JsonProperty("adapterParameters")
  public Map<String, String> getAdapterParameters() {
    return adapterParameters;
  }

  @ApiModelProperty(required = true, dataType = "Map[String,String]")
  @JsonProperty("adapterParameterTypes")
  public Map<String, String> getAdapterParameterTypes() {
    return adapterParameterTypes;
  }

  @ApiModelProperty(required = false)
  @JsonProperty("apiEndpoint")
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
  public String getApiEndpoint() {
    return apiEndpoint;
  }

  @Override
  public GetServerEntity closeAsVersion(int version) {

    if (version == 1) {
      // Both maps are passed on as the same objects, not copies. Non-empty links survive, and null
      // or empty links are regenerated from ScmServerController for this server id.
      return new GetServerEntity(
              getId(),
              getTitle(),
              getDescription(),
              getAdapterName(),
              getAdapterCategory(),
              getAdapterParameters(),
              getAdapterParameterTypes(),
              getApiEndpoint(),
              links != null && !links.isEmpty() ? links : ScmServerController.getScmServerLinks
                      (getId(), version));
    }

    // default, cannot interpret version
    throw new IllegalArgumentException();
  }

  /**
   * getAdapterParams and getAdapterParamTypes must both be non-null, because getStringMap calls
   * entrySet on its argument without a null check.
   */
  public static GetServerEntity fromExternalSystemDo(ExternalSystemDO serverDo, int version) {

    GetServerEntity result = new GetServerEntity(
            serverDo.getId().getGuid(),
            serverDo.getTitle(),
            serverDo.getDescription(),
            serverDo.getAdapterName(),
            serverDo.getAdapterCategory(),
            getStringMap(serverDo.getAdapterParams()),
            getStringMap(serverDo.getAdapterParamTypes()),
            ScmController.getApiEndpoint(serverDo),
            null);

    return result.closeAsVersion(version);
  }

  /**
   * The entries are read as raw Map.Entry, so every key and value must be a String or the cast
   * throws ClassCastException. Collectors.toMap inserts through Map.merge, which throws
   * NullPointerException on a null value. The merge function keeps the later value, and
   * LinkedHashMap keeps the order the entries were iterated in; for example, entries a=1 then b=2
   * serialize in that order.
   */
  @SuppressWarnings("unchecked")
  private static Map<String, String> getStringMap(NamedValues namedValues) {
    return (Map<String, String>) namedValues.entrySet()
                    .stream()
                    .collect(Collectors.toMap(k -> (String) ((Map.Entry) k).getKey(),
                            v -> (String) ((Map.Entry) v).getValue(),
                            (value1, value2) -> value2,
                            LinkedHashMap::new));
  }
}
