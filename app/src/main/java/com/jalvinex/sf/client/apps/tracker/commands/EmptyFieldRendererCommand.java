/*
 * Fallback renderer that only stores the field name, label and field object as request attributes,
 * without help text or value lists.
 */
package com.jalvinex.sf.client.apps.tracker.commands;

import com.jalvinex.sf.server.services.field.FieldDO;

import javax.servlet.http.HttpServletRequest;

/**
 * For any field that we don't know about.
 */
public class EmptyFieldRendererCommand extends FieldRendererCommand {
    
    public void renderField(HttpServletRequest request, String fieldName, String fieldLabel, FieldDO fieldDO) {
        request.setAttribute("displayField", fieldName);
        // The label goes under fieldLable, not displayLabel as in the basic renderer, so a page
        // reading it must use this key.
        request.setAttribute("fieldLable", fieldLabel);
        request.setAttribute("fieldDO", fieldDO);
    }
}
