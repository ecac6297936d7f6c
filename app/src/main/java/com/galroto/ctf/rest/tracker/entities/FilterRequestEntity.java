/*
 * Carries a filter request body: optional sort and filter lists, plus offset and count for paging.
 * Jackson sets all four once through the JsonCreator constructor, and they are read back through
 * the getters.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "FilterRequest", description = "Model to filter the result based on values")
@EntityVersion(1)
public class FilterRequestEntity extends Entity {

	/**
	 * A list left out of the JSON arrives here as null, so callers must handle null as well as an
	 * empty list.
	 */
	private List<SortEntity> sort;
	private List<FilterEntity> filter;
	/**
	 * Offset and count are primitive ints, so Jackson passes 0 for either one when it is absent
	 * from the JSON.
	 */
	private int offset;
	private int count;

	@JsonCreator
	public FilterRequestEntity(
			 @JsonProperty("sort") List<SortEntity> sort,
			 @JsonProperty("filter") List<FilterEntity> filter,
			@JsonProperty("offset") int offset,
			@JsonProperty("count") int count) {		
			this.sort = sort;
			this.filter = filter;
			this.offset = offset;
			this.count = count;
	}
	@ApiModelProperty(required = false)
	@JsonProperty("sort")
	public List<SortEntity> getSort() {
		return sort;
	}
	
	@ApiModelProperty(required = false)
	@JsonProperty("filter")
	public List<FilterEntity> getFilter() {
		return filter;
	}
	
	@ApiModelProperty(required = false)
	@JsonProperty("offset")
	public int getOffset() {
		return offset;
	}
	
	@ApiModelProperty(required = false)
	@JsonProperty("count")
	public int getCount() {
		return count;
	}

}
