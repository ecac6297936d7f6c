/*
 * Prepares a monitor icon tile. It copies the tile's main form name into the request as the
 * monitor form name. It then has MonitoringUtil check the object's monitor status and set the
 * return target, in that order, for the tile to render.
 */
package com.jalvinex.sf.client.common;

import com.jalvinex.sf.client.util.MonitoringUtil;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class MonitorIconController
    implements Controller {

    public void perform(ComponentContext tileContext,
                        HttpServletRequest request,
                        HttpServletResponse servletResponse,
                        ServletContext servletContext)
        throws ServletException, IOException {

        request.setAttribute("monitorFormName", tileContext.getAttribute("mainFormName"));
        MonitoringUtil.checkObjectMonitorStatus(request);
        MonitoringUtil.setReturnTo(request);
    }
}
