package com.jalvinex.sf.client.apps.page;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.docman.DocumentFolderList;
import com.jalvinex.sf.server.services.docman.DocumentFolderRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.TrackerList;
import com.jalvinex.sf.server.services.tracker.TrackerRow;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Returns JSON data for page components, gated by the user's licences.
 */
public class GetComponentDataAction extends AbstractAction {

    /**
     * @param actionMapping the ActionMapping used to select this instance
     * @param actionForm    the optional ActionForm bean for this request (if any)
     * @param request       the HTTP request we are processing
     * @param response      the HTTP response we are creating
     * @return forward
     * @throws Exception for unknown error condition
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                          HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        ProjectPath projectPath = RequestUtil.getProjectPath(request);
        JSONObject json = new JSONObject();

        Map<LicenseType, Boolean> userLicense = getAccessControlService().getUserLicenseMap(new UserSessionKey[]{getSessionKey()});
        // The map must hold an entry for each of these three licence types; a missing entry
        // unboxes null and throws.
        boolean isALMUser = userLicense.get(LicenseType.ALM).booleanValue();
        boolean isCollaborationUser = userLicense.get(LicenseType.COLLABORATION).booleanValue();
        boolean isTrackerUser = userLicense.get(LicenseType.TRACKERS).booleanValue();

        String component = request.getParameter("component");
        // "documents" needs an ALM or collaboration licence, and "trackerMetrics" needs ALM or
        // trackers. Any other case sets no "json" attribute but still forwards to "json".
        if ((isALMUser || isCollaborationUser) && "documents".equals(component)) {
            json.put("docFolders", getDocumentFoldersJson(getSessionKey(), projectPath));
            request.setAttribute("json", json);
        } else if ((isALMUser || isTrackerUser) && "trackerMetrics".equals(component)) {
            TrackerService trackerApp = ServiceUtil.getTrackerService();
            TrackerList<TrackerRow> trackerList = trackerApp.listTrackers(getProjectKey(), new UserSessionKey[]{getSessionKey()});
            // With no trackers, no "json" attribute is set.
            if (trackerList != null && !trackerList.isEmpty()) {
                JSONArray trackers = new JSONArray();
                for (TrackerRow row : trackerList) {
                    JSONObject tracker = new JSONObject();
                    tracker.put("id", row.getId().getGuid());
                    tracker.put("title", row.getTitle());
                    trackers.add(tracker);
                }
                json.put("trackers", trackers);
                request.setAttribute("json", json);
            }
        }
        return findForward(actionMapping, "json");
    }

    /**
     * Gets the json representation of all the document folders in the project.
     *
     * @param sessionKey
     * @param path
     * @return json representation of all the document folders in the project
     */
    @SuppressWarnings("unchecked")
    public JSONArray getDocumentFoldersJson(UserSessionKey sessionKey, ProjectPath path) {
        JSONArray docFolders = new JSONArray();
        DocumentFolderList folderList;
        try {
            folderList = ServiceUtil.getDocumentService().listDocumentFoldersBasic(path, null, new UserSessionKey[]{sessionKey});
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        } catch (RBACPermissionDeniedException e) {
            // Without permission the folder list is null, so "docFolders" is stored as null.
            return null;
        }

        Iterator it = folderList.iterator();
        DocumentFolderRow row;
        JSONObject rootFolder = null;
        while (it.hasNext()) {
            row = (DocumentFolderRow) it.next();
            // Top-level folders are those whose parent path is "docman". If several match, each is
            // built, but only the last one stays as the root.
            if (row.getParentFolderPathString().equals("docman")) {
                rootFolder = getDocumentFolder(row);
                addSubFoldersJson(row, rootFolder, folderList);
            }
        }

        // Flat list in depth-first pre-order: the root, then each child followed by its own
        // descendants.
        docFolders.add(rootFolder);
        docFolders.addAll(getAllChildren(rootFolder));
        return docFolders;
    }

    /**
     * Gets the JSONObject for a folder with its systemFolderPath and displayFolderPath and empty children.
     *
     * @param row the DocumentFolderRow
     * @return the JSONObject for the folder
     */
    @SuppressWarnings("unchecked")
    private JSONObject getDocumentFolder(DocumentFolderRow row) {
        JSONObject docObj = new JSONObject();
        JSONArray children = new JSONArray();

        // systemFolder joins the project path and the folder path with "/".
        docObj.put("systemFolder", row.getProjectPathString() + "/" + row.getPathString());
        String prefix = "";
        // Indentation comes from the number of dots in the path. Up to 1 dot gives no prefix and 2
        // dots give "|- ". 3 dots give "&nbsp;&nbsp;&nbsp;|- ", and each further dot adds another
        // three &nbsp;.
        int depth = StringUtils.countMatches(row.getPathString(), ".");
        if (depth > 1) {
            prefix = "|- ";
            for (int i = 2; i < depth; i++) {
                prefix = "&nbsp;&nbsp;&nbsp;" + prefix;
            }
        }
        docObj.put("displayFolder", prefix + row.getTitle());
        docObj.put("children", children);
        return docObj;
    }

    /**
     * Adds sub-folders (recursively) to a document folder.
     *
     * @param parentRow
     * @param parentFolder
     * @param folderList
     */
    @SuppressWarnings("unchecked")
    private void addSubFoldersJson(DocumentFolderRow parentRow, JSONObject parentFolder, DocumentFolderList folderList) {
        // Rescans the whole list for every folder, so each level costs a full pass. The recursion
        // relies on parent paths never forming a cycle.
        Iterator it = folderList.iterator();
        DocumentFolderRow row;
        while (it.hasNext()) {
            row = (DocumentFolderRow) it.next();
            if (row.getParentFolderPathString().equals(parentRow.getPathString())) {
                JSONObject aChild = getDocumentFolder(row);
                JSONArray childArray = (JSONArray) parentFolder.get("children");
                childArray.add(aChild);

                addSubFoldersJson(row, aChild, folderList);
            }
        }
    }

    /**
     * JSONArray representing all children folders (recursive) of the given folder.
     *
     * @param folder
     * @return list of folders
     */
    @SuppressWarnings("unchecked")
    private JSONArray getAllChildren(JSONObject folder) {
        // Flattens the tree in pre-order, so each parent comes directly before its subtree.
        JSONArray allChildren = new JSONArray();
        JSONArray children = (JSONArray) folder.get("children");
        Iterator it = children.iterator();
        JSONObject aChild;
        while (it.hasNext()) {
            aChild = (JSONObject) it.next();
            allChildren.add(aChild);
            allChildren.addAll(getAllChildren(aChild));
        }
        return allChildren;
    }
}
