/*
 * Renderer command for fields needing no extra setup: it puts the field name, label, field object
 * and help text into request attributes for the page.
 */
package com.jalvinex.sf.client.apps.tracker.commands;

import com.jalvinex.sf.server.services.field.FieldDO;

import javax.servlet.http.HttpServletRequest;

public class BasicFieldRendererCommand extends FieldRendererCommand {

    public void renderField(HttpServletRequest request, String fieldName, String fieldLabel, FieldDO fieldDO) {
        request.setAttribute("displayField", fieldName);
        request.setAttribute("displayLabel", fieldLabel);
        request.setAttribute("fieldDO", fieldDO);

        // A null field gives an empty help text instead of failing, so subclasses can call this
        // first and test for null afterwards.
        String helpText = (fieldDO == null) ? "" : fieldDO.getHelpText();
        request.setAttribute("helpText", helpText);
    }


}
