/*
 * Holds one filter condition as three strings: a column name, a type and a value. Jackson fills
 * them through the JsonCreator constructor and writes them back through the annotated getters. The
 * class has no setters, so a filter is fixed once built.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 
 *Model to describe Filter by columnname  
 *  
 */
@ApiModel(value = "Filter", description = "Model to describe Filter by columnname")
@EntityVersion(1)

public class FilterEntity  extends Entity {
	
	
	private String column;
	/**
	 * Documented as String or DATE, but the constructor stores whatever string arrives, null
	 * included.
	 */
	private String type;
	private String value;
	
	/**
	 * 
	 * constructor to initialize the values  
	 *  
	 * @param column
	 * @param type
	 * @param value
	 */
	@JsonCreator
	public FilterEntity(@JsonProperty("column") String column,
			@JsonProperty("type") String type,
			@JsonProperty("value") String value) {
		this.column = column;
		this.type = type;
		this.value = value;
	}
	@JsonProperty("column")
	@ApiModelProperty(value = "Column name to filter", required = true)
	public String getColumn() {
		return column;
	}
	@JsonProperty("type")
	@ApiModelProperty(value = "Type of column", allowableValues = "String, DATE")
	public String getType() {
		return type;
	}
	@JsonProperty("value")
	@ApiModelProperty(value = "Value of column", required = true)
	public String getValue() {
		return value;
	}

}
