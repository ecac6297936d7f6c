/*
 * Carries the JSON body of a request that creates a component for a package. It links an
 * application component id to a package id, with optional package data. Jackson builds it through
 * the constructor, which keeps the values as given. validate then requires the two ids and leaves
 * packageData free to be null.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PostApplPackageComponent", description = "Model to create a component for a package")
@EntityVersion(1)
public class PostApplPackageComponentEntity extends Entity {

   private final String applCompId;
   private final String packageData;
   private final String packageId;

   @JsonCreator
   public PostApplPackageComponentEntity(@JsonProperty("applCompId")
   String applCompId, @JsonProperty("packageData")
   String packageData, @JsonProperty("packageId")
   String packageId) {

      this.applCompId = applCompId;
      this.packageData = packageData;
      this.packageId = packageId;
   }

   /**
    * Tests applCompId first and packageId second, throwing ParameterException with the first
    * missing property name. packageData is not checked.
    */
   public void validate() {
      if (this.applCompId == null)
         throw new ParameterException("applCompId");

      if (this.packageId == null)
         throw new ParameterException("packageId");
   }

   @ApiModelProperty(value = "Application Component ID", required = true)
   @JsonProperty("applCompId")
   public String getApplCompId() {

      return applCompId;
   }

   @ApiModelProperty(value = "Package Data", required = false)
   @JsonProperty("packageData")
   public String getPackageData() {

      return packageData;
   }

   @ApiModelProperty(value = "Package ID", required = true)
   @JsonProperty("packageId")
   public String getPackageId() {

      return packageId;
   }
}
