package com.jalvinex.sf.client.apps.docman.commands;

import com.jalvinex.sf.server.services.field.FieldDO;

import javax.servlet.http.HttpServletRequest;

/**
 * Basic field renderer for the Document Management Application.
 */
public class BasicFieldRendererCommand extends FieldRendererCommand {

    /**
     * (non-Javadoc)
	 * @see com.jalvinex.sf.client.apps.docman.commands.FieldRendererCommand#renderField(javax.servlet.http.HttpServletRequest, java.lang.String, java.lang.String, com.jalvinex.sf.server.services.field.FieldDO)
	 * Renders basic fields such as sectionSeparator
	 */
	@Override
	public void renderField(HttpServletRequest request, String fieldName,
			String fieldLabel, FieldDO fieldDO) {
		// These session attributes are stored even when fieldDO is null, so the page always
		// receives a field name and label.
		request.getSession().setAttribute("displayField", fieldName);
        request.getSession().setAttribute("displayLabel", fieldLabel);
		request.getSession().setAttribute("fieldDO", fieldDO);
		// A null field gets empty help text rather than null, so the "helpText" attribute always
		// holds a String.
		String helpText = (fieldDO == null) ? "" : fieldDO.getHelpText();
		request.getSession().setAttribute("helpText", helpText);
	}
}
