/*
 * Tiles controller that runs before the import-artifacts drop-down is rendered. It reads the
 * tracker folder path from the request and builds the context-relative URL of the import action
 * under the tracker application for that path. It then publishes that URL as a request attribute
 * for the view.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.types.FolderPath;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Controller class for the import artifacts dropDown.
 */
public class ImportArtifactsDropdownController implements Controller {
    /**
     * Sets no forward and writes nothing to the response; its only effect is the request attribute
     * set at the end.
     */
    public void perform(ComponentContext tileContext,
                        HttpServletRequest request, HttpServletResponse response,
                        ServletContext servletContext)
            throws ServletException, IOException {
        // get the tracker path from the request
        FolderPath trackerPath = RequestUtil.getFolderPath(request);
        // construct the action for the import artifacts screen
        String url = UiUtil.generateUrl(request.getContextPath(),
                "/tracker", "/do/importArtifacts", trackerPath, null);

        request.setAttribute("importArtifactsUrl", url);
    }
}
