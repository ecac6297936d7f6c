package com.jalvinex.sf.client.apps.discussion;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.services.discussion.PostDO;
import com.jalvinex.sf.server.services.discussion.PostList;
import com.jalvinex.sf.server.services.discussion.PostRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Shows one post awaiting approval to a forum moderator, with previous and next links through that
 * moderator's approval queue.
 */
public class ViewDetailedPostAction extends AbstractDiscussionAction {
    
    public static final String HAS_PREVIOUS = "hasPrevious";
    
    public static final String HAS_NEXT = "hasNext";

    /**
     * Process the specified HTTP request, and create the corresponding HTTP response (or forward to another web component
     * that will create it), with provision for handling exceptions thrown by the business logic. The base class
     * implementation initializes the request according to some generic requirements, then forwards to the subclass
     * <code>protectedExecute()</code> method.
     * 
     * @param actionMapping The ActionMapping used to select this instance
     * @param actionForm The ActionForm bean for this request (if any)
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating
     * @exception com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException
     *                if the user is denied access
     * @exception NoSuchObjectException if the object doesn't exist
     * @return the forward resulting from this execute
     */
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException,
            NoSuchObjectException {
        DiscussionService discussion = ServiceUtil.getDiscussionService();
        UserDO userData = getUserData();
        Map paramMap = new HashMap();
        PostList mailApprovalList = null;

        try {
            ProjectPath projectPath = getProjectPath();
            // The forum is looked up from the parent of the current folder path. Non-moderators
            // are refused before the approval queue is read.
            ForumDO forumData = checkModerator(getFolderPath().getParentFolderPath());
            mailApprovalList = discussion.listApprovalMails(projectPath, userData.getId().getGuid(), forumData
                    .getId().getGuid(), null, new UserSessionKey[] {getSessionKey()});

            request.setAttribute("mailApprovalList", mailApprovalList);
            // Saves the List length as an attribute
            request.setAttribute("mailApprovalLen", mailApprovalList.getRowCount());

        } catch (SearchQuerySyntaxException e) {
            SessionMessages.addSessionMessage(request,
                    new ActionMessage("ListTopicsAction.error.invalid_pendingTopicSummary_filter"));
            mailApprovalList = new PostList();
        } catch (PermissionDeniedException e) {
            SessionMessages.addSessionMessage(request,
                    new ActionMessage("ListTopicsAction.error.invalid_topicSummary_permission_denied"));
            mailApprovalList = new PostList();
        }

        // Navigation is prepared before the post is read, so a failing post read still leaves the
        // navigation attributes on the request.
        prepareNavigationLinks(request, mailApprovalList);

        PostDO postData = null;
        try {
            postData = discussion.getPostData(getItemPath(), new UserSessionKey[] {getSessionKey()});

            request.setAttribute("postData", postData);
            setActionPageTitle(request, postData);
        } catch (PermissionDeniedException e) {
            // Not being able to read the post here is a system error rather than a denial.
            throw new SfSystemException(e);
        }

        try {
            // The author's username is resolved to user data for display. An unknown username is a
            // system error.
            UserDO createdBy = getUserService().getUserData(postData.getCreatedBy(),
                    new UserSessionKey[] {getSessionKey()});
            request.setAttribute("createdBy", createdBy);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
        return findForward(actionMapping, "view", paramMap);
    }

    /**
     * {@inheritDoc}
     */
    protected boolean isTrackableAction() {
        return true;
    }
    
    
    /**
     * Prepares the previous and next links to be rendered. The previous and next links have access to the ItemPaths
     * of the previous and next items.
     * @param request the request
     * @param mailApprovalList the posts awaiting approval
     */
    public void prepareNavigationLinks( HttpServletRequest request, PostList mailApprovalList) {
        // Without an item path there is nothing to locate, so both links are turned off.
        ItemPath itemPath = RequestUtil.getItemPath(request);
        
        if (itemPath != null) {
            
            PostRow previousPost = getPreviousItem(request, itemPath, mailApprovalList);
            Boolean hasPrevious = (previousPost != null);
            request.setAttribute(HAS_PREVIOUS, hasPrevious);
            if (previousPost != null) {
                request.setAttribute("PREVIOUS_ITEM", previousPost.getItemPath());
                request.setAttribute("PREVIOUS_POST", previousPost.getId().getGuid());
            }
        
            PostRow nextPost = getNextItem(request, itemPath, mailApprovalList);
            Boolean hasNext = (nextPost != null);
            request.setAttribute(HAS_NEXT, hasNext);
            if (nextPost != null) { 
                request.setAttribute("NEXT_ITEM", nextPost.getItemPath());
                request.setAttribute("NEXT_POST", nextPost.getId().getGuid());
            }
        } else {
            request.setAttribute(HAS_PREVIOUS, Boolean.FALSE);
            request.setAttribute(HAS_NEXT, Boolean.FALSE);
        }
    }
    /**
     * Scans the list by item path and returns the row before the matching one. It returns null
     * when the match is first or absent. For the match at index 2, it returns the row at index 1
     * and sets currentApprovalIndex to 3.
     */
    public PostRow getPreviousItem( HttpServletRequest request, ItemPath itemPath, PostList mailApprovalList) {
        itemPath.getFolderPath();
        int index = 0;
        //Iterator over the list
        Iterator iterator = mailApprovalList.iterator();
        while ( iterator.hasNext() ) {
            //Get the currently selectedIndex
            PostRow currentElement = (PostRow)iterator.next();
            //If selected index matches current element
            if ( currentElement.getItemPath().equals(itemPath)) {
                // Index 0 is the first row, which has no previous row.
                if ( index > 0 ) {
                    //Set the previouselement to current
                    currentElement = (PostRow)mailApprovalList.get(index - 1);
                    request.setAttribute("currentApprovalIndex",index+1);
                    return currentElement;
                }

                //If the selected index is the first element, there is no previous element
                else {
                    return null;
                }
            }
            index++;
        }
        return null; 
    }
    
    /**
     * Scans the list by item path and returns the row after the matching one. It returns null for
     * a null list, a last-row match or no match. With 4 rows and the match at index 1, it returns
     * index 2 and sets currentApprovalIndex to 2.
     */
    public PostRow getNextItem(HttpServletRequest request, ItemPath itemPath, PostList mailApprovalList) {
        itemPath.getFolderPath();
        int index = 0;
        //Iterator over the list
        if ( mailApprovalList == null ) 
            return null;
        Iterator iterator = mailApprovalList.iterator();
        while ( iterator.hasNext() ) {
            //Get the currently selectedIndex
            PostRow currentElement = (PostRow)iterator.next();
            //If selected index matches current element
            if ( currentElement.getItemPath().equals(itemPath)) {
                //If the selected index is not last element, then next element is found
                if ( index >= 0 && index < mailApprovalList.size()-1 ) {
                    //Set the nextelement to current
                    currentElement = (PostRow)mailApprovalList.get(index + 1);
                    // This sets the same 1-based position as getPreviousItem, so running both
                    // leaves one consistent value.
                    request.setAttribute("currentApprovalIndex",index+1);
                    return currentElement;
                }

                //If the selected index is the last element, there is no next element
                else {
                    return null;
                }
            }
            index++;
        }
        return null;
    }

}
