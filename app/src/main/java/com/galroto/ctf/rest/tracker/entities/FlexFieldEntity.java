/*
 * Describes one flex field by name, value set and type. It is built either by Jackson from JSON or
 * by GetArtifactEntity.getFlexFields from an artifact's value map. Name and type are final; only
 * the value set can be replaced afterwards, through setValues.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

@ApiModel(value = "FlexField", description = "Model for flexfields")
@EntityVersion(1)
public class FlexFieldEntity extends Entity {

	private final String name;
	/**
	 * Left non-final for setValues; it may be null, which getFlexFields uses for a field with no
	 * values.
	 */
	private Set<String> values;
	private final String type;

    /**
     * Constructs a new <code>FlexFieldEntity</code> instance
     * @param name
     * @param values
     * @param type
     */
    @JsonCreator
    public FlexFieldEntity(@JsonProperty("name") String name,
			@JsonProperty("values") Set<String> values,
			@JsonProperty("type") String type) {
		super();
		this.name = name;
		this.values = values;
		this.type = type;
	}

    /**
     * @return the name
     */
	@JsonProperty("name")
	@ApiModelProperty(value = "Name", required = true)
	public String getName() {
		return name;
	}

    /**
     * @return the Values
     */
	@JsonProperty("values")
	@ApiModelProperty(value = "Values")
	public Set<String> getValues() {
		return values;
	}
	/**
	 * Stores the given set reference as is, so later changes the caller makes to that set show
	 * through here.
	 */
	public void setValues(Set<String> values) {
		this.values = values;
	}

    /**
     * @return the type
     */
	@JsonProperty("type")
	@ApiModelProperty(value = "Type", allowableValues = "String, DATE, USER", required = true)
	public String getType() {
		return type;
	}

	

}
