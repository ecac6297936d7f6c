/*
 * Tiles controller that prepares one field for display. It finds the fields map on the request,
 * falling back to the session, and clears display attributes left by an earlier field. It then
 * looks up the field by its HTML-unescaped name and hands it to the renderer that
 * FieldRendererCommand selects by field name.
 */
package com.jalvinex.sf.client.apps.docman;

import com.jalvinex.sf.client.apps.docman.commands.FieldRendererCommand;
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
 * Returns a view for requested field.
 *
 */
public class DocumentFieldController implements Controller {


    public void perform(
                ComponentContext tileContext,
                HttpServletRequest request,
                HttpServletResponse response,
                ServletContext servletContext)
                throws ServletException, IOException {

        Map fields = (Map) request.getAttribute("fieldsMap");

        if (fields == null) {
            //Check to see if its available in the session
            fields = (Map) request.getSession().getAttribute("fieldsMap");
        }

        // Both tile attributes must be present, since toString on a missing attribute throws a
        // NullPointerException.
        String fieldName = tileContext.getAttribute("fieldName").toString();
        String fieldLabel = tileContext.getAttribute("fieldLabel").toString();

        // Clear display attributes left over from a previously rendered field.
        request.removeAttribute("displayField");
        request.removeAttribute("displayLabel");

        request.getSession().removeAttribute("displayField");
        request.getSession().removeAttribute("displayLabel");

        // The map lookup uses the unescaped name while the renderer is chosen with the raw name. A
        // name missing from the map passes a null FieldDO to the renderer, and a map absent from
        // both request and session throws a NullPointerException here.
        FieldDO fieldDO = (FieldDO) fields.get(StringEscapeUtils.unescapeHtml(fieldName));
        FieldRendererCommand.getRenderer(fieldName)
            .renderField(request, fieldName, StringEscapeUtils.unescapeHtml(fieldLabel), fieldDO);

    }
}
