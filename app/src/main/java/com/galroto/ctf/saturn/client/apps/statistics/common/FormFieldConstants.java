/*
 * JSON key names that StatisticsCriteriaBuilder writes when it serialises statistics form fields,
 * so the form description and its reader share one spelling.
 */
package com.galroto.ctf.saturn.client.apps.statistics.common;

/**
 * Statistics Form Field Constants
 *
 */
public class FormFieldConstants {
	/**
	 * Key of the top-level array that holds every field object.
	 */
	public static final String FIELDS = "fields";
	public static final String NAME = "name";
	public static final String ID = "id";
	public static final String LABEL = "label";
	public static final String OBJECT = "object";
	public static final String TYPE = "type";
	public static final String REQUIRED = "required";
	public static final String VALUES = "values";
	public static final String VALUE = "value";
	public static final String WIZARD = "wizard";
	public static final String CHECK_BOX = "checkbox";
	public static final String SELECT = "select";
}
