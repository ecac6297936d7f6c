/*
 * Tiles controller that loads site news for the current user before a tile renders. It asks the
 * news service for site news with the argument 5, using the session's user key, and stores the
 * returned list as a request attribute for the page to read.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.dataobject.news.NewsPostData;
import com.galroto.ctf.news.service.NewsService;
import com.jalvinex.sf.client.util.SessionManager;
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

public class SiteNewsController implements Controller
{
    /**
     * Request attribute name under which the news list is stored. The rendering page must use the
     * same name.
     */
    public static final String SITE_NEWS_LIST = "siteNewsList";

    public void perform(ComponentContext componentContext, HttpServletRequest request, HttpServletResponse httpServletResponse, ServletContext servletContext) throws ServletException, IOException
    {
        NewsService news = ServiceUtil.getNewsService();
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
        // The session key is wrapped in a one-element array, the form the service call expects.
        List<NewsPostData> newsList = news.getSiteNews(5, new UserSessionKey[] { sessionKey });
        request.setAttribute(SITE_NEWS_LIST, newsList);
    }
}
