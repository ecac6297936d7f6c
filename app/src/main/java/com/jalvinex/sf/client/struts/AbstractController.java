/*
 * Serves as a Tiles controller whose perform puts a fresh RequestUtil under the request attribute
 * requestUtil, so views rendered for the tile can call its helpers.
 */
package com.jalvinex.sf.client.struts;

import com.jalvinex.sf.common.util.RequestUtil;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class AbstractController
        implements Controller {

    public AbstractController() {
    }

    /**
     * An override that skips super.perform leaves requestUtil unset for its views.
     */
    public void perform(ComponentContext tileContext,
                        HttpServletRequest request,
                        HttpServletResponse response,
                        ServletContext servletContext)
            throws ServletException, IOException {

        // Make the request utilities available to the views
        request.setAttribute("requestUtil", new RequestUtil());
    }
}
