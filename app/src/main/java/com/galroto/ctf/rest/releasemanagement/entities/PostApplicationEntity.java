/*
 * Carries the JSON body of a request that creates an application. It holds descriptive strings,
 * folder placement, a project id, an attribute map and a list of components. Jackson deserializes
 * the components straight into ApplicationComponentDO objects, so that type's own JSON mapping
 * decides how each entry is read. The constructor stores everything as given. validate requires
 * name, status, folderType and projectId and leaves every other property, iconFile included,
 * unchecked.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.common.server.application.domain.ApplicationComponentDO;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Map;

@ApiModel(description = "Model for creating application", value = "PostApplication")
@EntityVersion(1)
public class PostApplicationEntity extends Entity {

   private final String description;
   private final String name;
   private final String status;
   private final String iconFile;
   private final String folderType;
   private final String folderId;
   /**
    * A string-to-string map from the JSON body, null when absent, returned by getAttributes as the
    * same instance without copying.
    */
   private final Map<String, String> attributes;
   /**
    * Holds domain objects built directly by Jackson from the JSON array. It may be null, and
    * getComponents returns this same list, so changes through it affect later readers.
    */
   private final List<ApplicationComponentDO> components;
   private final String projectId;

   /**
    * Assigns every argument unchecked, so null values for required properties survive until
    * validate runs.
    */
   @JsonCreator
   public PostApplicationEntity(@JsonProperty("name") String name, @JsonProperty("description") String description, @JsonProperty("status") String status,
         @JsonProperty("iconFile") String iconFile, @JsonProperty("folderType") String folderType, @JsonProperty("folderId") String folderId,
         @JsonProperty("attributes") Map<String, String> attributes, @JsonProperty("components") List<ApplicationComponentDO> components,
         @JsonProperty("projectId") String projectId) {

      this.name = name;
      this.description = description;
      this.status = status;
      this.iconFile = iconFile;
      this.folderType = folderType;
      this.folderId = folderId;
      this.attributes = attributes;
      this.components = components;
      this.projectId = projectId;
   }

   /**
    * Tests name, status, folderType and projectId in that order and throws ParameterException
    * naming the first null one. For example, a body with only name and projectId set reports
    * status.
    */
   public void validate() {

      if (this.name == null)
         throw new ParameterException("name");

      if (this.status == null)
         throw new ParameterException("status");

      if (this.folderType == null)
         throw new ParameterException("folderType");

      if (this.projectId == null)
         throw new ParameterException("projectId");
   }

   @ApiModelProperty(dataType = "String",required = true, value = "Application Name")
   @JsonProperty("name")
   public String getName() {

      return name;
   }

   @ApiModelProperty(dataType = "String",required = false, value = "Application description")
   @JsonProperty("description")
   public String getDescription() {

      return description;
   }

   @ApiModelProperty(dataType = "String",required = true, value = "Application status")
   @JsonProperty("status")
   public String getStatus() {

      return status;
   }

   @ApiModelProperty(dataType = "String",required = true, value = "Icon file id")
   @JsonProperty("iconFile")
   public String getIconFile() {

      return iconFile;
   }

   @ApiModelProperty(dataType = "String",required = true, value = "Folder type")
   @JsonProperty("folderType")
   public String getFolderType() {

      return folderType;
   }

   @ApiModelProperty(dataType = "String",required = false, value = "folder id")
   @JsonProperty("folderId")
   public String getFolderId() {

      return folderId;
   }

   @ApiModelProperty(required = false, value = "Application attributes")
   @JsonProperty("attributes")
   public Map<String, String> getAttributes() {

      return attributes;
   }

   @ApiModelProperty(required = false, value = "Application Components")
   @JsonProperty("components")
   public List<ApplicationComponentDO> getComponents() {

      return components;
   }

   @ApiModelProperty(dataType = "String",required = true, value = "Project id")
   @JsonProperty("projectId")
   public String getProjectId() {

      return projectId;
   }
}
