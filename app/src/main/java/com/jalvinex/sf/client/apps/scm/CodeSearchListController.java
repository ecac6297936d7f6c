/*
 * Prepares the code search results tile, but only in search mode. In that mode it turns off list
 * filtering and passes the search results on the request to the shared list preparation under the
 * "codeSearchList" name. It then sets a one-column layout. Any other call fails with a system
 * exception.
 */
package com.jalvinex.sf.client.apps.scm;

import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.server.integration.codesearch.CodeSearchDataList;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class CodeSearchListController implements Controller {

	private static final String CODE_LIST = "codeSearchList";

	@SuppressWarnings({ "unchecked" })
	public void perform(ComponentContext tileContext,
			HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext) throws ServletException, IOException {
		// The attribute is read through String.valueOf, so a missing attribute becomes "null" and
		// counts as false, as does any value other than a case-insensitive "true".
		if (tileContext != null
				&& Boolean.TRUE.equals(Boolean.valueOf(String
						.valueOf(tileContext.getAttribute("searchMode"))))) {
			FilterManager.disableFiltering(request);
			// The results must already be on the request as "resultsList"; if that attribute holds
			// another type, the cast throws.
			CodeSearchDataList codeSearchList = (CodeSearchDataList) request
					.getAttribute("resultsList");

			DataListUtil.prepareDataList(request, "scm", CODE_LIST,
					codeSearchList, CODE_LIST, false);

			codeSearchList = (CodeSearchDataList) request
					.getAttribute(CODE_LIST + "Page");
			request.setAttribute("numCols", "1");
		} else {
			// Outside search mode this tile has nothing to show, so it stops here.
			throw new SfSystemException();
		}
	}
}
