/*
 * Tiles controller that runs before a chart tile is rendered. It stores a per-request chart name
 * ("chart" plus System.nanoTime()) and the tile's objectId attribute in request scope, so the
 * tile's page can read both.
 */
package com.jalvinex.sf.client.apps.planning;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class ChartController implements Controller {

    /**
     * {@inheritDoc}
     *
     * @see org.apache.struts.tiles.Controller#perform(org.apache.struts.tiles.ComponentContext,
     * javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, javax.servlet.ServletContext)
     */
    @Override
    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response,
                        ServletContext servletContext) {
        // unique name to be used for the chart
        request.setAttribute("chartName", "chart" + System.nanoTime());

        // keep the object id
        Object objectId = tileContext.getAttribute("objectId");
        // Under the Servlet API, a null objectId here acts like removeAttribute, so no objectId
        // attribute is left on the request.
        request.setAttribute("objectId", objectId);
    }
}
