package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.auditing.service.AuditingService;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.client.common.ClientCommonConstants;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * <p>
 * <code>AuditTrailController</code> is responsible for controling the audit
 * trail (comment) embeddable tile that can be used on any page that wants to
 * add audit trail capabilities.
 * </p>
 *  
 */
public class AuditTrailController implements Controller {

    public static final String COMMENT_TAB = "comments";


    /**
     * This controller prepares the data for the audit trail tile and forms.
     * 
     * @see org.apache.struts.tiles.Controller#perform(org.apache.struts.tiles.ComponentContext,
     *      javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse,
     *      javax.servlet.ServletContext)
     */
    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response,
            ServletContext servletContext) throws ServletException, IOException {

	final UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());

	// Define the selectedTab.
	String parameterTab = request.getParameter("selectedTab");
	final String selectedTab;
	// Same precedence as the history tile, but the default tab here is COMMENT_TAB.
	if (StringUtil.isEmpty(parameterTab)) {
	    String attributeTab = (String) request.getAttribute("selectedTab");
	    if (attributeTab == null) {
		selectedTab = COMMENT_TAB;
	    } else {
		selectedTab = attributeTab;
	    }
	} else {
	    selectedTab = parameterTab;
	}
	request.setAttribute("selectedTab", selectedTab);

	ObjectKey objectKey = (ObjectKey) request.getAttribute("auditObject");
	// Without an "auditObject" attribute, the key comes from the request path. It is used without
	// a null check below.
	if (objectKey == null) {
	    Path path = RequestUtil.getRequestPath(request);
	    objectKey = getCoreService().getObjectKey(path, new UserSessionKey[] { sessionKey });
	}

	// Comment permission is only worked out on the comments tab. On other tabs
	// "hasCommentPermission" is not set.
	if (selectedTab.equals(COMMENT_TAB)) {
	    request.getSession().setAttribute("selectedTab", selectedTab);
	    // Use the RBAC system to handle the permissions.
	    boolean hasCommentPermission =
		AccessControl.hasPermission(request, ArtifactType.CATEGORY_EDIT.EDIT);
	    // Fallback for users without edit permission: the item's creator may comment if they can
	    // create artifacts in the item's folder. This applies only to item keys.
	    if (!hasCommentPermission && objectKey instanceof ItemKey) {
		// If the item is gone, the permission simply stays false.
		try {
		    ItemDO itemDO = getCoreService().getItemData((ItemKey) objectKey, new UserSessionKey[] { sessionKey });
		    // The null check on user data keeps the username lookup from failing when no user data
		    // exists.
		    if (SessionManager.getUserData(request) != null
			    && itemDO.getCreatedBy().equals(SessionManager.getUserData(request).getUsername())
			    && AccessControl.hasPermission(request, TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT,
				    itemDO.getPath().getFolderPath())) {
			hasCommentPermission = true;
		    }
                } catch (NoSuchObjectException e) {
                    // nothing
                }
	    }
	    request.setAttribute("hasCommentPermission", Boolean.valueOf(hasCommentPermission));
	}

	// Retrieve the total number of transactions
	final AuditingService auditingService = ServiceUtil.getAuditingService();
	// The guid is passed to getTotalAuditTransactionCount() rather than
	// the objectKey object
	request.setAttribute("totalTransactionsCount", auditingService
		.getTotalAuditTransactionCount(objectKey.getGuid(), new UserSessionKey[] { sessionKey }));
	// getGuid() above means objectKey must be non-null by this point.
	request.setAttribute("objectKeyForJsp", objectKey);
	// Retrieve the history and send it to the request scope.
	// The guid is passed to getAuditHistory() rather than the objectKey
	// object
	request.setAttribute("auditHistoryList",
		auditingService.getAuditHistory(objectKey.getGuid(), 0, -1, new UserSessionKey[] { sessionKey }));

	// List of supported image mime types.
	request.setAttribute("supportedMimeTypeMap", ClientCommonConstants.SUPPORTED_IMAGE_MIME_TYPE_MAP);

	// the link this item would have when viewed by itself
	request.setAttribute("simpleSelfLink", getSimpleSelfLink(request, objectKey));

    }

    /**
     * @param request the current request
     * @param objectKey the object to link to
     * @return String
     */
    private String getSimpleSelfLink(HttpServletRequest request, ObjectKey objectKey) {
	// Uses the raw request parameter, not the resolved tab, so a defaulted tab is left out. Guid g
	// with tab "comments" gives "/sf/go/g?selectedTab=comments".
	StringBuffer link = new StringBuffer("/sf/go/" + objectKey.getGuid());
	String parameterTab = request.getParameter("selectedTab");
	if (parameterTab != null) {
	    link.append("?selectedTab=" + parameterTab);
	}
	return link.toString();
    }

    private CoreService getCoreService() {
	return ServiceUtil.getCoreService();
    }

}
