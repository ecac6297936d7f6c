package com.jalvinex.sf.client.apps.wiki;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.services.wiki.WikiPageList;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Wiki page back links populater.
 * This tile can be used in a tile definition under the "attribute" tag as follows:
 * <p/>
 * <pre>
 * &lt;controller
 * classname="com.jalvinex.sf.client.apps.wiki.WikiPageBackLinksController"
 * /&gt;
 * </pre>
 */
public class WikiPageBackLinksController implements Controller {

    /**
     * Populates the back links for the given wikiPage
     * 
     * @param request  request to get request scope information from
     * @param response response to which to send the rendered jsp source
     * @pre request != null 
     * @pre response != null 
     */
    public void perform(ComponentContext componentContext, HttpServletRequest request, HttpServletResponse response,
            ServletContext servletContext) {
        // Session key of the current user, used for the back-link lookup.
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());

        // Needs the "wikiPage" attribute set earlier, as getWikiPage does; without it,
        // wikiPage.key() throws NullPointerException.
        WikiPageDO wikiPage = (WikiPageDO) request.getAttribute("wikiPage");

        WikiPageList backLinks;
        try {
            backLinks = ServiceUtil.getWikiService().getPageBackLinks(wikiPage.key(),
                    new UserSessionKey[] {sessionKey});
        } catch (PermissionDeniedException e) {
            // perform cannot declare this checked exception, so a permission denial becomes an
            // unchecked system error.
            throw new SfSystemException(e);
        }
        request.setAttribute("backLinks", backLinks);

    }

}
