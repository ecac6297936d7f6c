/*
 * Prepares the request data for an artifact's dependencies view: it resolves the request path to
 * an object key, loads the artifact's parent and child dependency lists, and stores them as
 * request attributes. It also stores a create-in-tracker setup, an add-dependency permission flag
 * and a JavaScript-ready add-parent URL. perform drives the flow and hands the key to
 * prepareDependenciesData, which calls prepareSuccessorSorting and, through it, generateFakeId for
 * child rows the user cannot view. Lists already in the request under the two list constants are
 * reused instead of fetched again.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.relationship.NoSuchRelationshipException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyList;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyRow;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Controller for the dependencies section of an artifact.
 */
public class ArtifactDependenciesController implements Controller {

    private static final Logger smLogger = Logger.getLogger(ArtifactDependenciesController.class);
    /**
     * Each name is both the request attribute checked for an already loaded list and the list name
     * handed to DataListUtil.
     */
    public static final String PREDECESSOR_LIST = "parentList";
    public static final String SUCCESSOR_LIST = "childrenList";

    public void perform(ComponentContext tileContext, HttpServletRequest request,
                        HttpServletResponse response, ServletContext servletContext) throws ServletException, IOException {
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
        Path path = RequestUtil.getRequestPath(request);
        try {
            // The path must resolve to an artifact, because prepareDependenciesData casts the key
            // to ArtifactKey; any other key type raises ClassCastException, which falls to the
            // generic catch below.
            ObjectKey objectKey = getCoreService().getObjectKey(path, sessionKey);
            ObjectType objectType = objectKey.getObjectType();
            Operation operation = objectType.findOperationByName("edit.edit");
            prepareDependenciesData(request, objectKey, operation);
            FilterManager.disableFiltering(request);
        }
        catch (InvalidPathException e) {
            throw new SfSystemException(e);
        }
        catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        catch (Exception e) {
            smLogger.error(e.getMessage(), e);
        }
        
        // The type=parent entry is the only thing that distinguishes this URL from the one
        // ArtifactDependencyTableController builds with type=children.
        Map params = new HashMap();
        params.put("type", "parent");
        String chooseParent = UiUtil.generateUrlForJavascript(request.getContextPath(), "/tracker", "/do/addDependency", RequestUtil.getRequestPath(request), params);
        request.setAttribute("chooseParent", chooseParent);
    }

    private static void prepareDependenciesData(HttpServletRequest request, ObjectKey sourceKey, Operation addDependency)
            throws NoSuchObjectException, NoSuchRelationshipException {
        ArtifactKey artifactId = (ArtifactKey) sourceKey;
        TrackerService trackerApp = ServiceUtil.getTrackerService();
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
        // A list already stored in the request is used as is; only a freshly fetched successor
        // list gets pseudo ids, so rows are not renumbered if this runs twice in one request.
        ArtifactDependencyList predecessorList = (ArtifactDependencyList) request.getAttribute(PREDECESSOR_LIST);
        ArtifactDependencyList successorList = (ArtifactDependencyList) request.getAttribute(SUCCESSOR_LIST);
        if (predecessorList == null) {
            predecessorList = trackerApp.getParentDependencyList(artifactId, true, sessionKey);
        }
        if (successorList == null) {
            successorList = trackerApp.getChildDependencyList(artifactId, true, true, sessionKey);
            prepareSuccessorSorting(request, successorList);
        }
        DataListUtil.prepareDataList(request, "tracker", PREDECESSOR_LIST, predecessorList);
        DataListUtil.prepareDataList(request, "tracker", SUCCESSOR_LIST, successorList);

        // A tracker key stored in the session under createInTracker takes precedence; otherwise
        // the artifact's own folder is used, cast to TrackerKey.
        ArtifactDO artifactDO = trackerApp.getArtifactData(artifactId, sessionKey);
        HttpSession session = request.getSession();
        TrackerKey trackerKey = (TrackerKey) session.getAttribute("createInTracker");
        if (trackerKey == null) {
            trackerKey = (TrackerKey) artifactDO.getFolderId();
        }
        TrackerUtil.prepareDataForCreateArtifactInTracker(request, sessionKey, artifactDO.getProjectId(), trackerKey, true, false);
        // The flag is checked against the edit operation that perform looked up, not a separate
        // add-dependency operation.
        request.setAttribute("canAddDependency", AccessControl.hasPermission(request, addDependency));

    }

    /**
     * Since we won't be showing artifact IDs for artifacts that the user cannot view we must
     * generate pseudo ids for those artifacts.
     */
    private static void prepareSuccessorSorting(HttpServletRequest request, ArtifactDependencyList successorList) {
        // Counting starts at 1 and advances only for hidden rows: for rows visible, hidden,
        // visible, hidden, the hidden ones get pseudo ids from counts 1 and 2, and visible rows
        // keep their real ids. More than 1000 hidden rows makes generateFakeId throw.
        int noViewCount = 1;
        for (int i = 0; i < successorList.size(); i++) {
            ArtifactDependencyRow relationshipRow = (ArtifactDependencyRow) successorList.get(i);
            if (!relationshipRow.getHasViewPermission()) {
                relationshipRow.setTargetId(generateFakeId(noViewCount));
                noViewCount++;
            }
        }
    }

    /**
     * Builds a key from the artifact type prefix, zero padding and the count. Counts above 1000 throw
     * SfSystemException. Padding shrinks as count grows: "000" below 10, "00" below 100, "0" below
     * 1000, none at exactly 1000.
     */
    private static ArtifactKey generateFakeId(int count) {
        // Worked values: count 7 gives the prefix plus 0007, 42 gives the prefix plus 0042, and
        // 1000 gives the prefix plus 1000. The limit check comes before any padding, so an
        // oversized count throws before a key is built.
        StringBuffer fakeIdBuf = new StringBuffer();
        fakeIdBuf.append(ArtifactType.getType().getPrefix());
        if (count > 1000) {
            throw new SfSystemException("Attempting to generate too high of a fake id");
        }
        if (count < 10) {
            fakeIdBuf.append("000");
        }
        else if (count < 100) {
            fakeIdBuf.append("00");
        }
        else if (count < 1000) {
            fakeIdBuf.append("0");
        }        
        fakeIdBuf.append(count);
        return new ArtifactKey(fakeIdBuf.toString());
    }

    private CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }

}
