/*
 * Carries the JSON body of a request that creates a component under an application. It holds a
 * name, an optional source and description, and the owning application's id. Jackson fills it
 * through the constructor. The constructor's parameter order differs from the field order, but
 * binding is by property name. validate then demands name and applicationId before the getters are
 * used.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PostApplicationComponent", description = "Model for creating ApplicationComponent details")
@EntityVersion(1)
public class PostApplicationComponentEntity extends Entity {

   private final String source;
   private final String description;
   private final String name;
   private final String applicationId;

   /**
    * Stores all four values unchecked; null source or description is kept as null.
    */
   @JsonCreator
   public PostApplicationComponentEntity(@JsonProperty("name") String name, @JsonProperty("source") String source, @JsonProperty("description") String description,
         @JsonProperty("applicationId") String applicationId) {

      this.name = name;
      this.source = source;
      this.description = description;
      this.applicationId = applicationId;
   }

   /**
    * Checks name first and applicationId second, throwing ParameterException with the first
    * missing property. source and description are optional and never tested.
    */
   public void validate() {

      if (this.name == null)
         throw new ParameterException("name");

      if (this.applicationId == null)
         throw new ParameterException("applicationId");
   }

   @ApiModelProperty(value = "ApplicationComponent name", required = true)
   @JsonProperty("name")
   public String getName() {

      return name;
   }

   @ApiModelProperty(value = "ApplicationComponent source", required = false)
   @JsonProperty("source")
   public String getSource() {

      return source;
   }

   @ApiModelProperty(value = "ApplicationComponent description", required = false)
   @JsonProperty("description")
   public String getDescription() {

      return description;
   }

   @ApiModelProperty(value = "Application id in which to create applicationComponent", required = true)
   @JsonProperty("applicationId")
   public String getApplicationId() {

      return applicationId;
   }
}
