/*
 * Base of the field renderer commands. Each subclass sets the request attributes that a page reads
 * to draw one field, and the static factory picks the subclass from the field name.
 */
package com.jalvinex.sf.client.apps.tracker.commands;

import com.jalvinex.sf.server.services.field.FieldDO;

import javax.servlet.http.HttpServletRequest;

/**
 * Command object for setting up the rendering for a built-in field, or a user-defined flex field.
 */
public abstract class FieldRendererCommand {

    /**
     * Names are matched exactly and case-sensitively. assignedTo, the three separators and
     * attachment get the basic renderer, and ten built-in field names get the built-in one. Every
     * other name, including flex field names, gets the flex renderer. A null name throws.
     */
    public static FieldRendererCommand getRenderer(String fieldName) {
        if (fieldName.equals("assignedTo") || fieldName.equals("sectionSeparator") || fieldName.equals("rowSeparator") ||
            fieldName.equals("columnSeparator") || fieldName.equals("attachment")) {
            return new BasicFieldRendererCommand();
        }
        else if (fieldName.equals("group") || fieldName.equals("status") || fieldName.equals("category") ||
            fieldName.equals("customer") || fieldName.equals("planningFolder") || fieldName.equals("estimatedEffort") ||
            fieldName.equals("remainingEffort") || fieldName.equals("reportedInRelease") || fieldName.equals("points") ||
            fieldName.equals("priority")) {
            return new BuiltInFieldRendererCommand();
        }
        else {
            return new FlexFieldRendererCommand();
        }
    }

    public abstract void renderField(HttpServletRequest request, String fieldName, String fieldLabel, FieldDO fieldDO);
}
