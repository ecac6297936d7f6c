package com.jalvinex.sf.client.apps.docman.commands;

import com.jalvinex.sf.server.services.field.FieldDO;

import javax.servlet.http.HttpServletRequest;

/**
 * Represents a command to render field properties for the Document Management Application.
 */
public abstract class FieldRendererCommand {

	/**
	 * Only the three separator names get the basic renderer. Every other name, built-in or flex,
	 * gets the flex renderer. fieldName must not be null, because equals is called on it.
	 */
	public static FieldRendererCommand getRenderer(String fieldName) {
		if (
				fieldName.equals("sectionSeparator") ||
				fieldName.equals("rowSeparator") ||
				fieldName.equals("columnSeparator")) {
			return new BasicFieldRendererCommand();
		} else {
			return new FlexFieldRendererCommand();
		}
	}
	/**
	 * Renders the appropriate field attributes 
	 * <p>
	 * @param request The http request
	 * @param fieldName The field name (used primarily for Built-In fields of Document Management application)
	 * @param fieldLabel The field label 
	 * @param fieldDO The field DO
	 */
	public abstract void renderField(HttpServletRequest request, String fieldName, String fieldLabel, FieldDO fieldDO);

}
