/*
 * Renders one artifact field for a tile: it looks up the field's data in the request's fieldsMap
 * by name and passes that data, with the label, to the renderer chosen for the field name.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.apps.tracker.commands.FieldRendererCommand;
import com.jalvinex.sf.server.services.field.FieldDO;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Controller that renders a single artifact field.
 */
public class ArtifactFieldController implements Controller {

    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws ServletException, IOException {
        Map fields = (Map) request.getAttribute("fieldsMap");
        String fieldName = tileContext.getAttribute("fieldName").toString();
        String fieldLabel = tileContext.getAttribute("fieldLabel").toString();
        // Clears display values left in the request by an earlier field before this field's
        // renderer runs.
        request.removeAttribute("displayField");
        request.removeAttribute("displayLabel");
        // The map lookup and the label use the HTML-unescaped strings, while the renderer is
        // picked and called with the raw field name; an unknown name yields a null FieldDO.
        FieldDO fieldDO = (FieldDO)fields.get(StringEscapeUtils.unescapeHtml(fieldName));
        FieldRendererCommand.getRenderer(fieldName).renderField(request, fieldName, StringEscapeUtils.unescapeHtml(fieldLabel), fieldDO);
    }
}
