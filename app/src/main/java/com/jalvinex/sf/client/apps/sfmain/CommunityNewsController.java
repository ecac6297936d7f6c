/*
 * Tiles controller that fills the request attributes for a community news tile. News is fetched
 * only when the domain home page is visible, meaning anonymous access to it is configured or the
 * session is logged in. The page always receives "listIsEmpty", while the list itself is set under
 * COMMUNITY_NEWS_LIST only when it holds at least one post.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.dataobject.news.NewsPostData;
import com.galroto.ctf.news.service.NewsService;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Get the community news to display inside tiles.
 */
public class CommunityNewsController implements Controller {
    public static final String COMMUNITY_NEWS_LIST = "communityNewsList";

    public void perform(ComponentContext tileContext,
                        HttpServletRequest request,
                        HttpServletResponse response,
                        ServletContext servletContext)
            throws ServletException, IOException {
        if (isDomainHomePageVisible(request)) {
            NewsService newsService = ServiceUtil.getNewsService();
            UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request.getSession());
            List<NewsPostData> communityNewsList = newsService.getCommunityNews(new UserSessionKey[]{userSessionKey});
            // An empty result is handled like a hidden page, with only the flag set, so the list
            // attribute is absent whenever listIsEmpty is true.
            if (communityNewsList.size() > 0) {
                request.setAttribute(COMMUNITY_NEWS_LIST, communityNewsList);
                request.setAttribute("listIsEmpty", Boolean.FALSE);
            } else {
                request.setAttribute("listIsEmpty", Boolean.TRUE);
            }
        } else {
            request.setAttribute("listIsEmpty", Boolean.TRUE);
        }
    }

    private boolean isDomainHomePageVisible(HttpServletRequest request) {
        // The configuration is checked first, so when anonymous access is enabled the login state
        // is not consulted.
        return SfConfiguration.getConfiguration().getAllowAnonymousAccessToDomainHome() ||
                SessionManager.isLoggedIn(request.getSession());
    }
}
