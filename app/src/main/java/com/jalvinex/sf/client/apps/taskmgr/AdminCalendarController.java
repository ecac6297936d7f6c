/*
 * Publishes the change approval field constants as the propertyList attribute, and their count as
 * numProperties, for the calendar tile.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.jalvinex.sf.server.services.taskmgr.TaskConstants;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class AdminCalendarController implements Controller {

    public void perform(ComponentContext tileContext,
                        HttpServletRequest request,
                        HttpServletResponse response,
                        ServletContext servletContext)
            throws ServletException, IOException {
        // Arrays.asList gives a fixed-size list view of the constant array, so its size equals the
        // array length.
        List propertyList = Arrays.asList(TaskConstants.CHANGE_APPROVAL_FIELDS_ARRAY);
        request.setAttribute("propertyList", propertyList);
        request.setAttribute("numProperties", new Integer(propertyList.size()));
    }
}
