/*
 * Carries the JSON body of a request that creates an attribute on an application. It holds a name,
 * an optional value and the owning application's id. Jackson builds it through the constructor.
 * validate rejects it when name or applicationId is null.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Model for creating Applicationattribute", value = "PostApplicationAttribute")
@EntityVersion(1)
public class PostApplicationAttributeEntity extends Entity {

   private final String    name;
   private final String value;
   private final String    applicationId;

   /**
    * Keeps all three values as received; value may be null, and the other two are checked only in
    * validate.
    */
   @JsonCreator
   public PostApplicationAttributeEntity(@JsonProperty("name") String name, @JsonProperty("value") String value, @JsonProperty("applicationId") String applicationId) {

      this.name = name;
      this.value = value;
      this.applicationId = applicationId;
   }

   @ApiModelProperty(value = "ApplicationAttribute name", required = true)
   @JsonProperty("name")
   public String getName() {

      return name;
   }

   @ApiModelProperty("ApplicationAttribute value")
   @JsonProperty("value")
   public String getValue() {

      return value;
   }

   @ApiModelProperty(value = "Application id in which applicationAttribute will be created.", required = true)
   @JsonProperty("applicationId")
   public String getApplicationId() {

      return applicationId;
   }

   /**
    * Tests name before applicationId and throws ParameterException naming the first null one, so a
    * body missing both reports name. value is never checked.
    */
   public void validate() {

      if (this.name == null)
         throw new ParameterException("name");

      if (this.applicationId == null)
         throw new ParameterException("applicationId");
   }
}
