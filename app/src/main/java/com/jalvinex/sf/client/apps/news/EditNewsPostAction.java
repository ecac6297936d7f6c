/*
 * Handles editing an existing news post at the current item path. A first display loads the stored
 * title and body into the form, reads page_id from the raw query string into the form and exposes
 * that folder's path as pagePath. A submit applies the same tag and length checks as post creation
 * and saves the new title and body only when all pass. It then clears the cached news feeds,
 * queues a success message and forwards to the page's folder or, failing that, the project.
 */
package com.jalvinex.sf.client.apps.news;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.news.service.NewsService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.TagUtils;
import com.jalvinex.sf.server.apps.news.NewsConstants;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.news.NewsPostDO;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class EditNewsPostAction extends AbstractAction {
    private static final int NOT_FOUND = -1;

    private static final String PARAM_PAGE_ID = "page_id";

    private static final int PARAM_PAGE_ID_LEN = PARAM_PAGE_ID.length();

    /**
     * Titles of up to 255 characters pass, and 256 or more give a length error.
     */
    private static final int VALID_POST_LENGTH_TITLE = 255;

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) throws InvalidPathException {
        NewsService news = ServiceUtil.getNewsService();
        CreateNewsPostForm form = (CreateNewsPostForm) actionForm;

        if (isSubmitted()) {
            ActionErrors errors = new ActionErrors();
            // Title length is checked only if its tags are valid, giving at most one title error;
            // the body is checked separately, so both fields can fail together.
            if (!TagUtils.isValidTitle(TagUtils.getListOfTags(form.getTitle()), TagUtils
                    .getListOfPermissibleTitleTags())) {
                errors.add("title", new ActionMessage("errors.invalid.title.tag"));
            } else if (form.getTitle().length() > VALID_POST_LENGTH_TITLE) {
                errors.add("title", new ActionMessage("errors.invalid.title.length"));
            }

            if (form.getBody().length() > NewsConstants.getValidPostLengthBody()) {
                errors.add("body", new ActionMessage("errors.invalid.body.length"));
            }
            if (!errors.isEmpty()) {
                saveErrors(request, errors);
                // Returning here skips setNewsPost, so the stored post is unchanged when any check
                // fails.
                return findInputForward(actionMapping);
            }
            news.setNewsPost(getItemPath(), form.getTitle(), form.getBody(), new UserSessionKey[] {
                getSessionKey() });
                    // Done after saving so feeds built later show the edited post instead of a
                    // copy cached per user name and feed type.
                    CacheGroup.NEWS_FEED.clearCacheGroup(request.getSession());
            SessionMessages.addSessionMessage(request, "news", "edit_news.success");
            Path path;
            String pageId = form.getPageId();
            // A null id goes straight to the project; a non-null id that names no folder raises
            // NoSuchObjectException and also ends at the project.
            if (pageId != null) {
                try {
                    path = getCoreService().getFolderPath(
                        getCoreService().getFolderKey(pageId, new UserSessionKey[] {
                            getSessionKey() }), new UserSessionKey[] {
                        getSessionKey() });
                }
                catch (NoSuchObjectException e) {
                    path = getProjectPath();
                }
            } else {
                path = getProjectPath();
            }
            return findForward(actionMapping, path, "success");
        } else {
            // The stored values fill the form before the page is shown, so the user starts from
            // the current title and body.
            NewsPostDO newsPostData = news.getNewsPostData(getItemPath(), new UserSessionKey[] {
                getSessionKey() });
            form.setTitle(newsPostData.getTitle());
            form.setBody(newsPostData.getBody());
            String queryString = request.getQueryString();
            if (queryString != null) {
                String pageIdStr = "";
                int paramIndex = queryString.indexOf(PARAM_PAGE_ID);
                // A following '=' is not required here; the Math.min calls keep substring inside
                // the string, so a bare "page_id" (length 7, start 8) gives substring(7), an empty
                // id, and "page_id&a=1" gives substring(7, 7), also empty.
                if (paramIndex != NOT_FOUND) {
                    int paramValueStartIndex = paramIndex + PARAM_PAGE_ID_LEN + 1;
                    // The '&' search starts at the name, so it finds the end of this parameter: in
                    // "a=1&page_id=9&b=2" the name is at 4, the value starts at 12 and the '&' is
                    // at 13, giving "9".
                    int endParamValueIndex = queryString.indexOf("&", paramIndex);
                    if (endParamValueIndex == NOT_FOUND) {
                        pageIdStr = queryString.substring(Math.min(paramValueStartIndex, queryString.length()));
                    } else {
                        pageIdStr = queryString.substring(Math.min(paramValueStartIndex, endParamValueIndex),
                                endParamValueIndex);
                    }
                }
                // Stored even when empty, so the form carries a non-null id.
                form.setPageId(pageIdStr);
                // A lookup failure leaves pagePath unset and the edit page is still shown.
                try {
                    request.setAttribute("pagePath", getCoreService().getFolderPath(
                            getCoreService().getFolderKey(pageIdStr, new UserSessionKey[] {
                                    getSessionKey() }), new UserSessionKey[] {
                                    getSessionKey() }));
                }
                catch (NoSuchObjectException e) {
                    //No page object exists as page id is invalid
                }
            }
            return findInputForward(actionMapping);
        }
    }
}
