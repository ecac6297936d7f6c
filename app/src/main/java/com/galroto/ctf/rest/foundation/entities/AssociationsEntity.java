/*
 * Groups the associations of one object into three maps, generic, parent and child, each keyed by
 * a string id and holding an AssociationInfoEntity. The constructor replaces any missing map with
 * an empty LinkedHashMap, so the getters never return null and callers such as
 * GetAssociationsEntity can add to or iterate them directly.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.swagger.annotations.ApiModelProperty;

import java.util.LinkedHashMap;
import java.util.Map;

public class AssociationsEntity extends Entity{

    private final Map<String, AssociationInfoEntity> genericAssociations;
    private final Map<String, AssociationInfoEntity> parentAssociations;
    private final Map<String, AssociationInfoEntity> childAssociations;

    @JsonCreator
    public AssociationsEntity(
            @JsonProperty("genericAssociations") Map<String, AssociationInfoEntity> genericAssociations
            , @JsonProperty("parentAssociations") Map<String, AssociationInfoEntity> parentAssociations
            , @JsonProperty("childAssociations") Map<String, AssociationInfoEntity> childAssociations){
        // A null argument becomes a new, mutable, insertion-ordered map; a non-null map is kept as
        // the same instance, so later changes made through the caller's reference show up here.
        this.genericAssociations = genericAssociations == null ? new LinkedHashMap<String, AssociationInfoEntity>() : genericAssociations;
        this.parentAssociations = parentAssociations == null ? new LinkedHashMap<String, AssociationInfoEntity>() : parentAssociations;
        this.childAssociations = childAssociations == null ? new LinkedHashMap<String, AssociationInfoEntity>() : childAssociations;
    }

    /**
     * NON_EMPTY inclusion omits a map with no entries from the output; for example, an object with
     * only child links serializes just childAssociations.
     */
    @ApiModelProperty(required = true)
    @JsonProperty("genericAssociations")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    public Map<String, AssociationInfoEntity> getGenericAssociations(){
        return this.genericAssociations;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("parentAssociations")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    public Map<String, AssociationInfoEntity> getParentAssociations(){
        return this.parentAssociations;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("childAssociations")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    public Map<String, AssociationInfoEntity> getChildAssociations(){
        return this.childAssociations;
    }


}
