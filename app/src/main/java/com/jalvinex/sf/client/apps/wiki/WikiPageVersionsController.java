package com.jalvinex.sf.client.apps.wiki;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.services.wiki.WikiPageList;
import com.jalvinex.sf.server.services.wiki.WikiPageListFilter;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Wiki page version history populater.  The wiki page must already be saved in the "wikiPage"
 * attribute of the request. This tile can be used in a tile definition under the "attribute" tag as follows:
 * <p/>
 * <pre>
 * &lt;controller
 * classname="com.jalvinex.sf.client.apps.wiki.WikiPageVersionsController"
 * /&gt;
 * </pre>
 */
public class WikiPageVersionsController implements Controller {

    /**
     * Populates the versions for the given wikiPage
     * 
     * @param request  request to get request scope information from
     * @param response response to which to send the rendered jsp source
     * @pre request != null 
     * @pre response != null 
     */
    public void perform(ComponentContext componentContext, HttpServletRequest request, HttpServletResponse response,
            ServletContext servletContext) {
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
        // Needs the "wikiPage" attribute stored earlier; a null value throws NullPointerException
        // on the next line.
        WikiPageDO wikiPage = (WikiPageDO) request.getAttribute("wikiPage");

        ProjectPath projectPath = wikiPage.getPath().getProjectPath();
        // Filtering the project's pages by this page's GUID gives the page's version history.
        Filter filter = StringFilter.newEqualsFilter(WikiPageListFilter.ID, wikiPage.getId().getGuid());
        WikiPageList versionList;
        try {
            versionList = ServiceUtil.getWikiService().listWikiPages(projectPath, null, filter, false, false, false,
                    new UserSessionKey[] {sessionKey});
            request.setAttribute("wikiPageVersions", versionList);
            // The size is stored as a string; an empty history gives "0".
            request.setAttribute("wikiPageVersionsSize", String.valueOf(versionList.size()));
        } catch (RBACPermissionDeniedException e) {
            // perform cannot declare these checked exceptions, so each one is wrapped as an
            // unchecked system error.
            throw new SfSystemException(e);
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        } catch (PermissionDeniedException e) {
            throw new SfSystemException(e);
        }

    }

}
