package com.galroto.ctf.saturn.client.apps.statistics.common;

import java.util.Map;

/**
 * A field of the statistics criteria form: its name, id, label, input type ("checkbox",
 * "select", ...), whether it must be filled, and its options (option value to display name, in
 * display order).
 */
public class FormField {

	private String name;

	private String id;

	private String label;

	private String type;

	private boolean required;

	private Map<String, String> values;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	/**
	 * @return the options, option value to display name; null for a field without options
	 */
	public Map<String, String> getValues() {
		return values;
	}

	public void setValues(Map<String, String> values) {
		this.values = values;
	}
}
