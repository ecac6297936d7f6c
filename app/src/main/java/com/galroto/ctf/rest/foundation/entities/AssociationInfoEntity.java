/*
 * Immutable value object describing one association as it travels through JSON: who created it,
 * the creator's full name, when it was made, a description and whether it can be edited. Jackson
 * builds it through the annotated constructor and writes it back through the annotated getters, so
 * the JSON property names are fixed on both sides.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

public class AssociationInfoEntity extends Entity {

    private final String associatedBy;
    private final String associatedByFullName;
    private final Date associatedDate;
    private final String description;
    private final boolean editable;

    /**
     * The Date argument is kept as the very object the caller passed, not a copy, which is what
     * the suppressed exposure warning refers to; changing that Date afterwards changes this entity
     * too.
     */
    @JsonCreator
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public AssociationInfoEntity(
            @JsonProperty("associatedBy") final String associatedBy, @JsonProperty("associatedByFullName") final String associatedByFullName
            , @JsonProperty("associatedDate") final Date associatedDate, @JsonProperty("description") final String description
            , @JsonProperty("editable") final boolean editable){
        this.associatedBy = associatedBy;
        this.associatedByFullName = associatedByFullName;
        this.associatedDate = associatedDate;
        this.description = description;
        this.editable = editable;
    }


    /**
     * NON_NULL inclusion drops the property from the output when it is null, even though the API
     * model marks it required.
     */
    @ApiModelProperty(required = true)
    @JsonProperty("associatedBy")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public String getAssociatedBy(){
        return this.associatedBy;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("associatedByFullName")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public String getAssociatedByFullName(){
        return this.associatedByFullName;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("associatedDate")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public Date getAssociatedDate(){
        // Returns the stored Date object itself, so callers should treat it as read-only.
        return this.associatedDate;
    }

    @JsonProperty("description")
    @ApiModelProperty(required = true)
    public String getDescription(){
        return this.description;
    }

    /**
     * editable is a primitive boolean, so unlike the string and date properties it can never be
     * null.
     */
    @JsonProperty("editable")
    @ApiModelProperty(required = true)
    public boolean getEditable(){
        return this.editable;
    }



}
