package com.jalvinex.sf.client.apps.news;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.news.service.NewsService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Deletes a news post on submit, then always forwards to the project view. It targets the folder
 * named by page_id when that id resolves, else the project, as the create and edit actions do.
 */
public class DeleteNewsPostAction extends AbstractAction {
    private static final int NOT_FOUND = -1;

    private static final String PARAM_PAGE_ID = "page_id";

    private static final int PARAM_PAGE_ID_LEN = PARAM_PAGE_ID.length();

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws InvalidPathException {
        // A request that was not submitted deletes nothing and only queues the 405 message. The
        // forward below still happens.
        if (isSubmitted()) {
            NewsService news = ServiceUtil.getNewsService();
            ItemPath post = getItemPath();
            news.deleteNewsPost(post, new UserSessionKey[] {
                    getSessionKey() });
                    // Clears this session's cached feeds so the deleted post leaves the feed.
                    CacheGroup.NEWS_FEED.clearCacheGroup(request.getSession());
            SessionMessages.addSessionMessage(request, "news", "delete_news.success");
        } else {
            SessionMessages.addSessionMessage(request, "common", "error.405.message");
        }

        // This stays null when there is no query string or the page id does not resolve; the
        // project is the target then.
        FolderPath folderPath = null;
        String pageIdStr = "";
        String queryString = request.getQueryString();
        if (queryString != null) {
            int paramIndex = queryString.indexOf(PARAM_PAGE_ID);
            if (paramIndex != NOT_FOUND) {
                // This is the same parse the other news actions use. "page_id=42" gives a start of
                // 8, and with no '&' the rest of the string, "42", is taken.
                int paramValueStartIndex = Math.min(paramIndex + PARAM_PAGE_ID_LEN + 1, queryString.length());
                int endParamValueIndex = queryString.indexOf("&", paramIndex);
                if (endParamValueIndex == NOT_FOUND) {
                    pageIdStr = queryString.substring(paramValueStartIndex);
                } else {
                    pageIdStr = queryString.substring(Math.min(paramValueStartIndex, endParamValueIndex), endParamValueIndex);
                }
            }
            // The lookup runs even when page_id is absent, in which case the empty string is
            // passed.
            try {
                folderPath = getCoreService().getFolderPath(
                        getCoreService().getFolderKey(pageIdStr, new UserSessionKey[] {
                                getSessionKey() }), new UserSessionKey[] {
                                getSessionKey() });
            }
            catch (NoSuchObjectException e) {
                //no page object exists as page id is invalid
            }
        }
        return findForward(actionMapping, folderPath != null ? folderPath : getProjectPath(), "viewProject");
    }
}
