package com.jalvinex.sf.client.apps.docman.commands;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Flex field renderer for the Document Management Application.
 */
public class FlexFieldRendererCommand extends BuiltInFieldRendererCommand {

    /**
     * (non-Javadoc)
	 * @see com.jalvinex.sf.client.apps.docman.commands.FieldRendererCommand#renderField(javax.servlet.http.HttpServletRequest, java.lang.String, java.lang.String, com.jalvinex.sf.server.services.field.FieldDO)
	 * Renders only enabled, displayable flex fields OR enabled, non-hidden-on-create build-in fields
	 */
	@Override
	public void renderField(HttpServletRequest request, String fieldName,
			String fieldLabel, FieldDO fieldDO) {
		super.renderField(request, fieldName, fieldLabel, fieldDO);
		// This stops before fieldDO is dereferenced. Past this point fieldDO is non-null, enabled
		// and not hidden on create.
		if ("noDisplay".equals(request.getAttribute("displayField"))) {
			// don't render null, disabled, or 'hidden on create' fields;
			// allow built-in fields
			return;
		}
		// create jsp-specific parameters to allow jsp to work for both built-in and flex fields
		int counter = 0;
        // The GUID keys both the property names and the flexfields map lookups below.
        String fieldId = fieldDO.getId().getGuid();
		request.getSession().setAttribute("isDropdown", (fieldDO.getFieldDisplayType().equals(FieldDisplayType.DROPDOWN)));
		request.getSession().setAttribute("isMultiselect", (fieldDO.getFieldDisplayType().equals(FieldDisplayType.MULTISELECT)));
		Boolean isUserField = (fieldDO.getFieldDisplayType().equals(FieldDisplayType.USER));
		request.getSession().setAttribute("isUserField", isUserField);
		Boolean isDateField = (fieldDO.getFieldDisplayType().equals(FieldDisplayType.DATE));
		request.getSession().setAttribute("isDateField", isDateField);
		request.getSession().setAttribute("required", (fieldDO.getIsRequired()));
		request.getSession().setAttribute("fieldValues", fieldDO.getFieldValues());
        String propertyName = "flexFields(" + fieldId + ")";
        String propertyNameText = "flexFieldValue(" + fieldId + ")";
		request.getSession().setAttribute("counter", String.valueOf(counter++));
		request.getSession().setAttribute("fieldName", fieldName);
		request.getSession().setAttribute("propertyName", propertyName);
		request.getSession().setAttribute("propertyNameText", propertyNameText);
		// for User fields, populate the single value field with the actual userId value, if it exists
        if (Boolean.TRUE.equals(isUserField)) {
	        // The request map is preferred. The session map is used only when the request has none
	        // or it is empty.
	        Map flexfieldsMap = (Map) request.getAttribute("flexfieldsMap");
	        if (flexfieldsMap == null || flexfieldsMap.isEmpty()) {
	        	// fall back to the flexfields map from the session
	        	flexfieldsMap = (Map) request.getSession().getAttribute("flexfieldsMap");
	        }
	        // Only the first entry of the value array is read.
	        String[] flexValues = (String[]) flexfieldsMap.get(fieldId);
	        // Cleared first so a value left in the session by an earlier field is not shown for
	        // this one.
	        request.getSession().setAttribute("propertyValue", "");
	        if (flexValues != null) {
				String unparsedUserIds = flexValues[0];
				if (!StringUtil.isEmpty(unparsedUserIds)) {
					String [] userIds = unparsedUserIds.split(",");
					// A single id is trimmed. Several ids are stored as the raw comma-separated
					// string, spaces included.
					if (userIds.length == 1) { // single value
		            	request.getSession().setAttribute("propertyValue", userIds[0].trim()); 
					} else { // multi-value
		            	request.getSession().setAttribute("propertyValue", unparsedUserIds); 
					}
				}
	        }
        } else if (Boolean.TRUE.equals(isDateField)) {
            // Same lookup order as for user fields. Fields that are neither user nor date fields
            // leave any existing "propertyValue" in the session unchanged.
            Map flexfieldsMap = (Map) request.getAttribute("flexfieldsMap");
	        if (flexfieldsMap == null || flexfieldsMap.isEmpty()) {
	        	// fall back to the flexfields map from the session
	        	flexfieldsMap = (Map) request.getSession().getAttribute("flexfieldsMap");
	        }
	        String[] flexValues = (String[]) flexfieldsMap.get(fieldId);
	        if (flexValues != null) {
				request.getSession().setAttribute("propertyValue", flexValues[0]);
	        } else {
			    // Cleared when the field has no value, so a stale date does not carry over.
			    request.getSession().setAttribute("propertyValue", "");
	        }
        }
	}

}
