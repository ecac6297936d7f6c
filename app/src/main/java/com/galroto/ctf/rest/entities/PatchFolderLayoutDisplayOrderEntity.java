/*
 * Wraps a request body that holds only an ordered array of folder layout ids. Jackson passes the
 * array to the constructor, and the getter writes it back under the same property name.
 */
package com.galroto.ctf.rest.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PatchFolderLayoutDisplayOrder", description = "Model to update the folder layout display order")
@EntityVersion(1)
public class PatchFolderLayoutDisplayOrderEntity extends Entity {
        private String[] folderLayoutIds;

        @JsonCreator
        @SuppressFBWarnings("EI_EXPOSE_REP2")
        public PatchFolderLayoutDisplayOrderEntity(
                @JsonProperty("folderLayoutIds") String[] folderLayoutIds) {
                // The array is kept by reference with its order intact. A missing property leaves
                // it null, and duplicates are not removed.
                this.folderLayoutIds = folderLayoutIds;
        }

        @ApiModelProperty("Folder Layout Ids")
        @JsonProperty("folderLayoutIds")
        @SuppressFBWarnings("EI_EXPOSE_REP")
        public String[] getFolderLayoutIds() {return folderLayoutIds;}
}
