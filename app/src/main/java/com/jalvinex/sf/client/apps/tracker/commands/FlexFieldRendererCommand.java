/*
 * Sets up rendering of a user-defined flex field. It first runs the built-in and basic steps and
 * stops if they marked the field noDisplay. It then publishes the field's display type flags, its
 * required flag, its raw values and the Struts property names built from the field id. For user
 * and date fields it also takes the posted value from the flexfieldsMap request attribute, which
 * must be present for those types.
 */
package com.jalvinex.sf.client.apps.tracker.commands;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class FlexFieldRendererCommand extends BuiltInFieldRendererCommand {

    public void renderField(HttpServletRequest request, String fieldName, String fieldLabel, FieldDO fieldDO) {
        super.renderField(request, fieldName, fieldLabel, fieldDO);
        // The built-in step marks a null field noDisplay, so past this check fieldDO is not null.
        if ("noDisplay".equals(request.getAttribute("displayField"))) {
            return ;
        }
        // counter is local and starts at 0 on every call, so the attribute set below is always
        // "0".
        int counter = 0;
        String fieldId = fieldDO.getId().getGuid();
        request.setAttribute("isDropdown", fieldDO.getFieldDisplayType().equals(FieldDisplayType.DROPDOWN));
        request.setAttribute("isMultiselect", fieldDO.getFieldDisplayType().equals(FieldDisplayType.MULTISELECT));
        Boolean isUserField =fieldDO.getFieldDisplayType().equals(FieldDisplayType.USER);
        request.setAttribute("isUserField",  isUserField);
        Boolean isDateField = fieldDO.getFieldDisplayType().equals(FieldDisplayType.DATE);
        request.setAttribute("isDateField", isDateField);
        request.setAttribute("required", fieldDO.getIsRequired());
        // This replaces the display strings the built-in step stored under fieldValues with the
        // field's raw values.
        request.setAttribute("fieldValues", fieldDO.getFieldValues());

        // Both names use the mapped-property form keyed by the field id, flexFields(id) and
        // flexFieldValue(id).
        String propertyName = "flexFields(" + fieldId + ")";
        String propertyNameText = "flexFieldValue(" + fieldId + ")";
        request.setAttribute("counter", String.valueOf(counter++));
        request.setAttribute("fieldName", fieldName);
        request.setAttribute("propertyName", propertyName);
        request.setAttribute("propertyNameText", propertyNameText);

        // Fields that are neither user nor date fields set no propertyValue in this method.
        if (Boolean.TRUE.equals(isUserField)) {
            // flexfieldsMap maps a field id to its posted values; if the attribute is missing,
            // this throws.
            Map flexfieldsMap = (Map)request.getAttribute("flexfieldsMap");
            String[] flexValues = (String[])flexfieldsMap.get(fieldId);
            // a single user id is passed on trimmed, a comma-separated list as it is
            request.setAttribute("propertyValue", "");
            if (flexValues != null) {
                String unparsedUserIds = flexValues[0];
                if (!StringUtil.isEmpty(unparsedUserIds)) {
                    // Only the first posted value is split. Example: " u1 " gives one id and
                    // becomes "u1", while "u1, u2" gives two and is stored unchanged, spaces
                    // included.
                    String[] userIds= unparsedUserIds.split(",");
                    if (userIds.length == 1) {
                        request.setAttribute("propertyValue", userIds[0].trim());
                    }
                    else {
                        request.setAttribute("propertyValue", unparsedUserIds);
                    }
                }
            }

        }
        else if (Boolean.TRUE.equals(isDateField)) {
            Map flexfieldsMap = (Map)request.getAttribute("flexfieldsMap");
            String[] flexValues = (String[])flexfieldsMap.get(fieldId);
            // A date field with no posted value gets an empty string; otherwise its first value is
            // used as is.
            if (flexValues != null) {
                request.setAttribute("propertyValue", flexValues[0]);
            }
            else {
                request.setAttribute("propertyValue", "");
            }
        }

    }

}
