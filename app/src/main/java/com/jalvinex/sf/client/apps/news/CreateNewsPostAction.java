/*
 * Handles the form for adding a news post to the current project. On submit it checks the title's
 * tags and the title and body lengths, and on any failure returns to the input page with errors
 * and stores nothing. Otherwise it creates the post, queues a success message, clears the cached
 * news feeds and forwards to the folder named by the form's page id, or to the project. On first
 * display it reads page_id from the raw query string into the form, exposes that folder's path as
 * pagePath and moves the current folder to the project's news application folder.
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
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.NewsApplication;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class CreateNewsPostAction extends AbstractAction {
    /**
     * Value that String.indexOf returns when the text is absent.
     */
    private static final int NOT_FOUND = -1;

    private static final String PARAM_PAGE_ID = "page_id";

    /**
     * Used to step past the parameter name: page_id has 7 characters, so a name at index 6 has its
     * '=' at index 13.
     */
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
            // The length is checked only when the tags pass, so the title gets at most one error;
            // the body check below runs regardless, so both fields can be reported at once.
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
                return findInputForward(actionMapping);
            }
            // Reached only when no errors were added, so a rejected form never creates a post.
            news.createNewsPost(getProjectPath(), form.getTitle(), form.getBody(), new UserSessionKey[] {
                getSessionKey() });
            SessionMessages.addSessionMessage(request, "news", "create_news.success");
            Path path;
            String pageId = form.getPageId();
            // pageId is null only when the form carries none; an id that names no folder raises
            // NoSuchObjectException and the project is used instead, so the forward always has a
            // path.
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
                    // Cleared after the post is created so the next feed request rebuilds from
                    // current posts instead of returning a feed cached per user name and feed
                    // type.
                    CacheGroup.NEWS_FEED.clearCacheGroup(request.getSession());
            return findForward(actionMapping, path, "success");
        } else {
            String queryString = request.getQueryString();
            if (queryString != null) {
                String pageIdStr = "";
                int paramIndex = queryString.indexOf(PARAM_PAGE_ID);
                // The name must be followed by '=', so "x=1&page_id=42" has the name at 4, the
                // value starting at 4+7+1=12 and, with no later '&', gives "42"; without a
                // matching page_id= the id stays empty.
                if (paramIndex != NOT_FOUND && queryString.startsWith("=", paramIndex + PARAM_PAGE_ID_LEN)) {
                    int paramValueStartIndex = paramIndex + PARAM_PAGE_ID_LEN + 1;
                    // Searching from the name rather than from the value start still finds the '&'
                    // that ends this parameter, since the name itself holds none.
                    int endParamValueIndex = queryString.indexOf("&", paramIndex);
                    if (endParamValueIndex == NOT_FOUND) {
                        pageIdStr = queryString.substring(paramValueStartIndex);
                    } else {
                        pageIdStr = queryString.substring(paramValueStartIndex, endParamValueIndex);
                    }
                }
                // Set even when no page_id was found, which leaves an empty id on the form rather
                // than null.
                form.setPageId(pageIdStr);
                // A failed lookup only leaves pagePath unset, and the input page is still shown.
                try {
                    request.setAttribute("pagePath", getCoreService().getFolderPath(
                            getCoreService().getFolderKey(pageIdStr, new UserSessionKey[] {
                                    getSessionKey() }), new UserSessionKey[] {
                                    getSessionKey() }));
                }
                catch (NoSuchObjectException e) {
                    //no page object exists as page id is invalid
                }
                // Only done when a query string is present; without one the current folder is left
                // as it was.
                FolderPath newsAppFolder = NewsApplication.getApplicationFolder(getProjectPath());
                setFolderPath(newsAppFolder);
            }
            return findInputForward(actionMapping);
        }
    }
}
