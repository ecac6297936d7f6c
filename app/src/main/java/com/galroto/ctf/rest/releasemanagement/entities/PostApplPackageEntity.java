/*
 * Carries the JSON body of a request that creates a package for an application. It holds
 * identifying ids, a title, a status, and two string-to-string maps of attributes and components.
 * Jackson constructs it and the fields are stored unchanged. validate then requires title, status,
 * applicationId and projectId. environmentId, releaseFolderId, description and both maps may be
 * null.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

@ApiModel(value = "PostApplPackage", description = "Model to create a package for an application")
@EntityVersion(1)
public class PostApplPackageEntity extends Entity {

   private final String title;
   private final String applicationId;
   private final String environmentId;
   private final String releaseFolderId;
   private final String description;
   private final String status;
   /**
    * Taken from a JSON object whose values are all strings, and null when the property is absent.
    * The map is stored and handed out by getAttributes without copying, so changes made through
    * the returned map are seen by every later caller.
    */
   private final Map<String, String> attributes;
   /**
    * Built and shared the same way as attributes: a string-to-string map, possibly null, returned
    * by getComponents as the very instance Jackson created.
    */
   private final Map<String, String> components;
   private final String projectId;

   /**
    * Assigns the fields in a different order from the parameters; each property is bound by its
    * JsonProperty name, so order in the JSON body does not matter.
    */
   @JsonCreator
   public PostApplPackageEntity(@JsonProperty("title")
   String title, @JsonProperty("applicationId")
   String applicationId, @JsonProperty("environmentId")
   String environmentId, @JsonProperty("releaseFolderId")
   String releaseFolderId, @JsonProperty("description")
   String description, @JsonProperty("status")
   String status, @JsonProperty("attributes")
   Map<String, String> attributes, @JsonProperty("components")
   Map<String, String> components, @JsonProperty("projectId")
   String projectId) {

      this.title = title;
      this.description = description;
      this.applicationId = applicationId;
      this.environmentId = environmentId;
      this.releaseFolderId = releaseFolderId;
      this.status = status;
      this.attributes = attributes;
      this.components = components;
      this.projectId = projectId;
   }

   /**
    * Checks title, status, applicationId and projectId in that order, throwing ParameterException
    * for the first null one. A body missing both title and projectId therefore reports only title.
    * Empty strings and empty maps pass.
    */
   public void validate() {
      if (this.title == null)
         throw new ParameterException("title");

      if (this.status == null)
         throw new ParameterException("status");

      if (this.applicationId == null)
         throw new ParameterException("applicationId");

      if (this.projectId == null)
         throw new ParameterException("projectId");
   }

   @ApiModelProperty(value = "Application Title", dataType = "String", required = true)
   @JsonProperty("title")
   public String getTitle() {

      return this.title;
   }

   @ApiModelProperty(value = "Application ID", dataType = "String", required = true)
   @JsonProperty("applicationId")
   public String getApplicationId() {

      return this.applicationId;
   }

   @ApiModelProperty(value = "Release Folder ID", dataType = "String", required = false)
   @JsonProperty("releaseFolderId")
   public String getReleaseFolderId() {

      return this.releaseFolderId;
   }

   @ApiModelProperty(value = "Environment ID", dataType = "String", required = false)
   @JsonProperty("environmentId")
   public String getEnvironmentId() {

      return this.environmentId;
   }

   @ApiModelProperty(value = "Description", dataType = "String", required = false)
   @JsonProperty("description")
   public String getDescription() {

      return this.description;
   }

   @ApiModelProperty(value = "Status", dataType = "String", required = true)
   @JsonProperty("status")
   public String getStatus() {

      return this.status;
   }

   @ApiModelProperty(value = "Attributes", required = false)
   @JsonProperty("attributes")
   public Map<String, String> getAttributes() {

      return this.attributes;
   }

   @ApiModelProperty(value = "Components", required = false)
   @JsonProperty("components")
   public Map<String, String> getComponents() {

      return this.components;
   }

   @ApiModelProperty(value = "Project ID", dataType = "String", required = true)
   @JsonProperty("projectId")
   public String getProjectId() {

      return this.projectId;
   }
}
