package com.jalvinex.sf.client.apps.tracker.commands;

import com.jalvinex.sf.client.apps.tracker.TrackerFieldsUtil;
import com.jalvinex.sf.client.util.FieldUtil;
import com.jalvinex.sf.server.services.field.FieldDO;

import javax.servlet.http.HttpServletRequest;

/**
 * Hides built-in fields that are missing, disabled or hidden on create; otherwise exposes their
 * value list as display strings.
 */
public class BuiltInFieldRendererCommand extends BasicFieldRendererCommand {

    public void renderField(HttpServletRequest request, String fieldName, String fieldLabel, FieldDO fieldDO) {
        super.renderField(request, fieldName, fieldLabel, fieldDO);

        // "noDisplay" is the marker subclasses check to stop rendering.
        if (fieldDO == null) {
            // nothing to display without a field
            request.setAttribute("displayField", "noDisplay");
            return ;
        }


        // we don't need to display the following types built-in field
        // 1) it is not enabled
        if (fieldDO.getIsDisabled() && !TrackerFieldsUtil.isFieldRequiredForValidation(fieldName)) {
            request.setAttribute("displayField", "noDisplay");
        }

        else if (fieldDO.getIsHiddenOnCreate()) {
            // 2) it is hidden on the artifact create page
            request.setAttribute("displayField", "noDisplay");
        }
        else {
            // it is displayable
            if (fieldDO.getFieldValues() != null) {

                // it contains a list of values
                FieldUtil.FieldValueDisplay[] fvDisplay = FieldUtil.getFieldValueDisplayStrings(fieldDO
                    .getFieldValues(), false, request.getLocale());
                // Display strings use the request locale; fields without a value list leave
                // "fieldValues" unset.
                request.setAttribute("fieldValues", fvDisplay);

            }

            return ;
        }


    }
}
