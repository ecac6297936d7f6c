/*
 * Holds one sort instruction, a column name and a boolean order flag read from JSON. validate()
 * rejects any column outside the seven sortable names by throwing ParameterException with "sort: "
 * followed by the column.
 */
package com.galroto.ctf.rest.reports.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 *  Model for Sort Field (Sort Property Name)
 */
@ApiModel(value = "SortField", description="Sort field")
@EntityVersion(1)
@JsonSerialize
public class SortField extends Entity {
	
    private final String column;

    /**
     * Primitive boolean, so an order missing from the JSON becomes false.
     */
    private final boolean order;

    private static final List<String> SORTABLE_FIELDS = new ArrayList<String>();
    
    static {
        SORTABLE_FIELDS.add("title");
        SORTABLE_FIELDS.add("type");
        SORTABLE_FIELDS.add("category");
        SORTABLE_FIELDS.add("createdBy");
        SORTABLE_FIELDS.add("dateCreated");
        SORTABLE_FIELDS.add("dateModified");
        SORTABLE_FIELDS.add("accessLevel");
    }

	/**
	 * Constructor
	 */
    public SortField(
            @JsonProperty("column")
            String column,
            @JsonProperty("order")
            boolean order) {
        this.column = column;
        this.order = order;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("column")
	public String getColumn() {
		return column;
	}

    @ApiModelProperty
    @JsonProperty("order")
	public boolean isOrder() {
		return order;
	}
    /**
     * Validates data
     */
    public void validate() {
        // A null column also fails, because the list holds no null entry; the message is then
        // "sort: null".
        if (!SORTABLE_FIELDS.contains(this.column)) {
            throw new ParameterException("sort: " + this.column);
        }
    }

}
