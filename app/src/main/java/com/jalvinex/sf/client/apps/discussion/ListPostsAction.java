/*
 * Shows one topic's posts. It loads the topic, records whether the user moderates its forum, and
 * picks the private or public post permission set from the forum's private flag. It then
 * reconciles the submitted page size and view style with the user's stored preferences. A changed,
 * valid style saves it and forwards to "reload" before any posts are listed. Otherwise it lists
 * posts flat or threaded, registers the data list, counts a view when page one is shown, and
 * writes the page size back to the form and preferences. Last, it reads the "col_posts" cookie to
 * mark collapsed posts.
 */
package com.jalvinex.sf.client.apps.discussion;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.common.listing.ListInfo;
import com.jalvinex.sf.client.common.listing.MultiSortListPreferences;
import com.jalvinex.sf.client.common.preferences.PreferenceType;
import com.jalvinex.sf.client.common.preferences.Preferences;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.services.discussion.PostList;
import com.jalvinex.sf.server.services.discussion.PostRow;
import com.jalvinex.sf.server.services.discussion.TopicDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PostType;
import com.jalvinex.sf.server.types.TopicKey;
import com.jalvinex.sf.server.types.TopicType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * View topic page.
 *
 */
public class ListPostsAction extends AbstractDiscussionAction {

    public static final String POST_LIST = "postList";

    /**
     * Equals the "topic" key under which protectedExecute stores the TopicDO.
     */
    public static final String TOPIC_DATA = "topic";

    /**
     * @see com.jalvinex.sf.client.struts.AbstractAction#protectedExecute(org.apache.struts.action.ActionMapping,
     *      org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException,
            PermissionDeniedException {
        DiscussionService discussion = ServiceUtil.getDiscussionService();
        ListPostsForm listPostsForm = (ListPostsForm) form;
        // Get topic and check if is moderator
        TopicDO topic = discussion.getTopicData(getFolderPath(),
                new UserSessionKey[] {getSessionKey()});
        request.setAttribute("topic", topic);
        // The forum is the topic's parent folder; its guid is used for the moderator check.
        String forumId = topic.getParentFolderId().getGuid();
        UserDO user = getUserData();
        boolean isModerator = false;
        // With no user data the moderator check is skipped and isModerator stays false.
        if (user != null) {
            String userId = user.getId().getGuid();
            // Check if is moderator
            isModerator = discussion.isModerator(userId, forumId,
                new UserSessionKey[] {getSessionKey()});
        }
        // Stored as an autoboxed Boolean.
        request.setAttribute("isModerator", isModerator);
        ForumDO forumData = getForumData(discussion);
        // The forum's private flag picks the permission names: the private edit, delete and
        // create-post set, or the ordinary EDIT, DELETE and CREATE_POST set.
        if (forumData.getPrivateForum()) {
            AccessControl.populatePermissionMapGeneral(request,
                    PostType.CATEGORY_EDIT.EDIT_PRIVATE_POST);
            AccessControl.populatePermissionMapGeneral(request,
                    PostType.CATEGORY_DELETE.DELETE_PRIVATE_POST);
            ListTopicsAction.populatePostPermissionMap(request, forumData, getProjectPath(),
                    TopicType.CATEGORY_CREATE.CREATE_PRIVATE_POST);
        } else {
            AccessControl.populatePermissionMapGeneral(request,
                    PostType.CATEGORY_EDIT.EDIT);
            AccessControl.populatePermissionMapGeneral(request,
                    PostType.CATEGORY_DELETE.DELETE);
            ListTopicsAction.populatePostPermissionMap(request, forumData, getProjectPath(), 
                    TopicType.CATEGORY_CREATE.CREATE_POST);
        }
        AccessControl.populatePermissionMapMonitoring(request);
        DiscussionPreferences discussionPrefs = DiscussionPreferences.getPreferences(request);
        // The returned preferences object is cast through Object to reach
        // MultiSortListPreferences.
        MultiSortListPreferences listingPrefs = (MultiSortListPreferences) (Object) Preferences
                .getPreferences(request, PreferenceType.LISTING, POST_LIST,
                "discussion");
        // With no stored listing preferences, a new object is built for the post list under the
        // "discussion" app.
        if (listingPrefs == null) {
            listingPrefs = new MultiSortListPreferences(POST_LIST, "discussion",
                    "application");
        }
        // A page size of 1 means "no paging". For example, a stored size of 25 with paging on and
        // a submitted 50 turns paging on at 50 and adds a "changed" message. Submitting 1 while
        // paging is on turns paging off and adds a "removed" message. Submitting 1 while paging is
        // already off changes nothing.
        if (isSubmitted()) {
            int formPageSize = listPostsForm.getPageSize();
            if (formPageSize == 1) {
                if (listingPrefs.isPagingSupported()) {
                    listingPrefs.setPagingSupported(false);
                    listingPrefs.setPageSize(formPageSize);
                    SessionMessages.addSessionMessage(request, "discussion",
                            "list_posts.page_size_removed");
                }
            } else {
                if (!listingPrefs.isPagingSupported()
                        || listingPrefs.getPageSize() != formPageSize) {
                    listingPrefs.setPagingSupported(true);
                    listingPrefs.setPageSize(formPageSize);
                    SessionMessages.addSessionMessage(request, "discussion",
                            "list_posts.page_size_changed", new Integer(formPageSize));
                }
            }
            // Saved whether or not anything changed above.
            listingPrefs.saveUserPreferences(request);
            // The style changes only when it differs from the stored one and isValidListStyle
            // accepts it. The forward then returns early, so no posts are listed and no view is
            // counted on this request.
            if (!discussionPrefs.getPostListStyle().equals(listPostsForm.getViewStyle())
                && discussionPrefs.isValidListStyle(listPostsForm.getViewStyle())) {
                discussionPrefs.setPostListStyle(listPostsForm.getViewStyle());
                discussionPrefs.saveUserPreferences(request);
                return findForward(mapping, "reload");
            }
        } else {
            // A plain view shows the stored style in the form, and that style decides flat or
            // threaded below.
            listPostsForm.setViewStyle(discussionPrefs.getPostListStyle());
        }
        PostList postList;
        try {
            // Any style other than "flat" lists threaded, including the form's default "nested".
            if ("flat".equals(listPostsForm.getViewStyle())) {
                postList = discussion.listPosts(getFolderPath(),
                        null, forumData.getPrivateForum(),
                        new UserSessionKey[] {getSessionKey()});
                // Sorting is offered only in flat view; threaded view keeps the service's order.
                listingPrefs.setSortingSupported(true);
                request.setAttribute("viewFlat", "true");
            } else {
                postList = discussion.listThreadedPosts(getFolderPath(),
                        null, forumData.getPrivateForum(),
                        new UserSessionKey[] {getSessionKey()});
                listingPrefs.setSortingSupported(false);
            }
            // Saved again so the sorting flag set above persists.
            listingPrefs.saveUserPreferences(request);
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        } catch (PermissionDeniedException e) {
            throw new SfSystemException(e);
        }
        DataListUtil.prepareDataList(
                request,
                "discussion",
                POST_LIST,
                (DataList) postList);
        // Reads the ListInfo that the page finds under "postListInfo" after prepareDataList has
        // run, to get the page number shown.
        ListInfo listInfo = (ListInfo) request.getAttribute("postListInfo");
        int pageNum = listInfo.getPageNumber();
        // Only page one counts a view, so paging through later pages of the same topic adds no
        // views.
        if (pageNum == 1) {
            try {
                discussion.incrementTopicViewCount((TopicKey) topic.getId(),
                        new UserSessionKey[] {getSessionKey()});
            } catch (NoSuchObjectException e) {
                // A topic that no longer exists surfaces as an invalid folder path.
                throw new InvalidPathException(getFolderPath(), e);
            } catch (PermissionDeniedException e) {
                throw new SfSystemException(e);
            }
        }
        // The form echoes the stored page size. Paging is then switched on, unless the size is 1,
        // and saved with that size before rendering.
        int currentPageSize = listingPrefs.getPageSize();
        listPostsForm.setPageSize(currentPageSize);
        listingPrefs.setPagingSupported(currentPageSize != 1);
        listingPrefs.setPageSize(currentPageSize);
        listingPrefs.saveUserPreferences(request);
        FilterManager.disableFiltering(request);
        // Runs last on the full post list, so collapsed state covers every listed post.
        setCollapsedPosts(request, postList);
        return mapping.getInputForward();
    }

    /**
     * Sets in the current request the list of posts that were collapsed
     * @param request
     * @param postList
     */
    private void setCollapsedPosts(HttpServletRequest request, PostList postList) {
        // Builds a map for the page from post guid to "c" for each listed post named in the
        // "col_posts" cookie. The map is always set, and it is empty when there is no cookie or no
        // match.
        Cookie [] cookies = request.getCookies();
        Cookie cookiePost = null;
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                // The first cookie with this name is the one used.
                if (cookies[i].getName().equals("col_posts")) {
                    cookiePost = cookies[i];
                    break;
                }
            }
        }
        Map<String,String> map = new HashMap<String,String>();
        if (cookiePost != null) {
            try {
                // The decoded value is split on ':' and only the second piece is read, as a
                // comma-separated guid list. For example, "x:a,b" marks posts a and b, if listed.
                // A value without ':' yields one piece and marks nothing.
                String [] cookieValue = URLDecoder.decode(cookiePost.getValue(), "utf-8").split(":");
                if (cookieValue.length > 1) {
                    String collapsedPostList = cookieValue[1];
                    List<String> collapsedPosts = Arrays.asList(collapsedPostList.split(","));
                    Iterator<PostRow> itPostrow = postList.iterator();
                    while (itPostrow.hasNext()) {
                        String guid = itPostrow.next().getId().getGuid();
                        // Guids in the cookie that are not in the current post list are ignored.
                        if (collapsedPosts.contains(guid)) {
                            map.put(guid, "c");
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // Cannot happen in practice, because Java requires every runtime to support UTF-8.
                throw new SfSystemException(e);
            }
        }
        request.setAttribute("collapsedPosts", map);
    }

    /**
     * @see com.jalvinex.sf.client.struts.AbstractAction#isHistoryEnabledAction()
     */
    protected boolean isHistoryEnabledAction() {
        return true;
    }

    /**
     * Get forum data for current folder path.
     *
     * @param discussion
     *            the discussion service object
     * @return ForumDO object of the container forum
     * @throws PermissionDeniedException
     */
    private ForumDO getForumData(DiscussionService discussion) throws PermissionDeniedException {
        // Returns the forum that contains the current folder. A path that resolves to a topic is
        // first moved up to its parent, and any other path is looked up as a forum directly.
        FolderPath folderPath = getFolderPath();
        FolderKey folderKey = getCoreService().getFolderKey(folderPath,
                new UserSessionKey[] {getSessionKey()});
        if (folderKey instanceof TopicKey) {
            folderPath = folderPath.getParentFolderPath();
        }
        return discussion.getForumData(folderPath, new UserSessionKey[] {getSessionKey()});
    }
}
