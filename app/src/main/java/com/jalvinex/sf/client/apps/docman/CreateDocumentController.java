/*
 * Puts request attributes that the create-document page reads when it starts up. These are the
 * rendered "no value" display text and fixed names for the section, row and column separator
 * fields.
 */
package com.jalvinex.sf.client.apps.docman;

import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.types.SfMainApplication;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * A Tiles controller responsible for handling the startup state for the
 * create document page.
 */
public class CreateDocumentController implements Controller {

    /** Method inherited from Controller */
    public void perform ( ComponentContext tileContext, HttpServletRequest req,
                    HttpServletResponse res, ServletContext servletContext )
            throws ServletException, IOException {
        // The "value.none" text is rendered through MessageUtil with the request and the
        // application name, rather than hard-coded.
        String stringNoValue =
                MessageUtil.renderString(req, SfMainApplication.getName(), "value.none");
        req.setAttribute("noneDisplayValue", stringNoValue);
        // These three separator names are constant strings, identical on every request.
        req.setAttribute("sectionSeparatorFieldName", "sectionSeparator");
        req.setAttribute("rowSeparatorFieldName", "rowSeparator");
        req.setAttribute("columnSeparatorFieldName", "columnSeparator");
    }
}
