package com.jalvinex.sf.client.apps.docman.commands;

import com.jalvinex.sf.server.services.field.FieldDO;

import javax.servlet.http.HttpServletRequest;

/**
 * Built-In field renderer for the Document Management Application.
 */
public class BuiltInFieldRendererCommand extends BasicFieldRendererCommand {

    /**
     * (non-Javadoc)
	 * @see com.jalvinex.sf.client.apps.docman.commands.FieldRendererCommand#renderField(javax.servlet.http.HttpServletRequest, java.lang.String, java.lang.String, com.jalvinex.sf.server.services.field.FieldDO)
	 * Renders only enabled, displayable build-in fields
	 */
	@Override
	public void renderField(HttpServletRequest request, String fieldName,
			String fieldLabel, FieldDO fieldDO) {
		// The base attributes are stored first, so they are in place even when the checks below
		// skip the field.
		super.renderField(request, fieldName, fieldLabel, fieldDO);
		if (fieldDO == null || fieldDO.getIsDisabled() == true) {
			// Don't render disabled fields or null fields
			request.setAttribute("displayField", "noDisplay");
			return;
		}
		// Only reached for a non-null, enabled field.
		if (fieldDO.getIsHiddenOnCreate()) {
			// Don't render hidden fields
	    	request.setAttribute("displayField", "noDisplay");
	    	return;
		}
	}
}
