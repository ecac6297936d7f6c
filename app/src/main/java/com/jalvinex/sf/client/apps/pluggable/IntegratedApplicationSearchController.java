/*
 * Tiles controller that prepares integrated application search results for display. When the
 * request carries an "iaSearchList" attribute, it registers that list with the listing framework
 * and exposes it along with its extra column names, their count and the result type. Without that
 * attribute it sets nothing.
 */
package com.jalvinex.sf.client.apps.pluggable;

import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppSearchDataList;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class IntegratedApplicationSearchController implements Controller {

    public void perform(ComponentContext componentContext, HttpServletRequest request, HttpServletResponse httpServletResponse, ServletContext servletContext)
        throws ServletException, IOException {

        IntegratedAppSearchDataList iaList = (IntegratedAppSearchDataList)(request.getAttribute("iaSearchList"));
        if (iaList != null) {

            DataListUtil.prepareDataList(request,  "pluggablecomponent", "integratedAppList", (DataList) iaList, "integratedAppSearchList",false);
            request.setAttribute("integratedAppList", iaList);
            request.setAttribute("columnNames", iaList.getOtherColumns());
            // numCols is the length of the same column-name array, so three extra columns give 3.
            request.setAttribute("numCols", iaList.getOtherColumns().length);
            request.setAttribute("integratedAppTabName",iaList.getIntegratedAppResultType());
        }
    }
}
