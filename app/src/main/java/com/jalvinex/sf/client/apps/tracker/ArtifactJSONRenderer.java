/*
 * Turns one page of tracker artifacts into a JSON result for a client-side list or tree view. Each
 * artifact becomes an object with its GUID, an alien flag and a row of cell objects. A row holds
 * one leading checkbox or empty cell, then one cell per selected column. renderArtifactList first
 * calls loadTrackerInfo, which refills static per-tracker maps of icons and disabled fields and
 * stores a per-request edit/create permission map under the "createEditTrackerPermisssions"
 * attribute. The cell renderers then read those maps by the artifact's folder GUID, and rows from
 * other projects add their own permission entries before their id cell and its contextual menu
 * read them. setResult wraps the rows with paging flags.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.dataobject.tracker.TrackerData;
import com.galroto.ctf.field.model.Field;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.JSONRenderer;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.SfActionServlet;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Holds no instance state: every method is static and the per-tracker data lives in static maps.
 * The public entry point is static synchronized, so one render at a time holds the class lock
 * while it rebuilds and reads these maps.
 */
public class ArtifactJSONRenderer extends JSONRenderer {
    /**
     * These two names serve both as column names in renderArtifactList and as disabled-field names
     * that loadTrackerInfo matches against the project's field configuration.
     */
    private static final String RESOLVED_IN_RELEASE_TITLE = "resolvedInReleaseTitle";
    private static final String REPORTED_IN_RELEASE_TITLE = "reportedInReleaseTitle";
    private static final String VIEW_USER_ACTION = "/do/viewUser";
    /**
     * Appended to a tracker GUID to form keys in the request permission map: for a tracker GUID g,
     * the keys are g + "_EDIT" and g + "_CREATE".
     */
    private static final String EDIT_SUFFIX = "_EDIT";
    private static final String CREATE_SUFFIX = "_CREATE";

    protected static final Logger smLogger = Logger.getLogger(ArtifactJSONRenderer.class);
    /**
     * Maps a tracker GUID to its icon file name for renderIdCell. loadTrackerInfo only puts into
     * this map, so keys added by earlier calls remain and later calls overwrite the same keys.
     */
    private static Map<String, String> mTrackerIcon = new HashMap<String, String>();
    /**
     * This and the next maps act as sets of tracker GUIDs whose field is disabled: only true is
     * ever stored, and readers test containsKey, never the value.
     */
    private static Map<String, Boolean> mTrackersWithActualEffortFieldDisabled = new HashMap<String, Boolean>();
    private static Map<String, Boolean> mTrackersWithRemainingEffortFieldDisabled = new HashMap<String, Boolean>();
    private static Map<String, Boolean> mTrackersWithEstimatedEffortFieldDisabled = new HashMap<String, Boolean>();
    private static Map<String, Boolean> mTrackersWithResolvedInReleaseDisabled = new HashMap<String, Boolean>();
    private static Map<String, Boolean> mTrackersWithReportedInReleaseDisabled = new HashMap<String, Boolean>();
    private static Map<String, Boolean> mTrackersWithPointsFieldDisabled = new HashMap<String, Boolean>();
    private static Map<String, Boolean> mTrackersWithGroupFieldDisabled = new HashMap<String, Boolean>();
    private static Map<String, Boolean> mTrackersWithCustomerFieldDisabled = new HashMap<String, Boolean>();
    /**
     * Formats a number with at most two fraction digits and no trailing zeros, for example 2.5
     * gives "2.5", 3.0 gives "3" and 1.234 gives "1.23".
     */
    private static final DecimalFormat DF1 = new DecimalFormat("###.##");
    
    /**
     * Builds the page result. A null planningFolderPath means the list is not shown inside a
     * planning folder, and the teamId request parameter is consulted instead. lastArtifactTrack
     * and parentPrefix shape the tree markup of the id cell. effortMultiplier divides the stored
     * effort values before they are displayed.
     */
    @SuppressWarnings("unchecked")
    public static synchronized JSONObject renderArtifactList(UserSessionKey userSessionKey,
            ProjectKey projectKey, ArtifactDetailList<ArtifactDetailRow> artifactList,
            List<String> selectedColumns, HttpServletRequest request, String fromUrlKey,
            FolderPath planningFolderPath, List<Boolean> lastArtifactTrack, String parentPrefix,
            boolean drawBaseTree, String formName, int pageNumber, boolean hasNextPage, boolean truncatedResult, int effortMultiplier)
            throws RBACPermissionDeniedException, NoSuchObjectException {
        // Must run before any row is built: it fills the static maps used by the column branches
        // and sets the request permission map. addAlienTracker and renderContextualMenu read that
        // map, and addAlienTracker calls containsKey on it directly.
        loadTrackerInfo(userSessionKey, projectKey, request);

        String teamId = null;
        String lineAltText = MessageUtil.renderString(request, "tracker", "img.line.text");

        // teamId is read only when there is no planning folder. With a planning folder it stays
        // null, and the checkbox test below depends on the folder alone.
        if (planningFolderPath == null) {
            teamId = request.getParameter("teamId");
        }
        // Built once per call and shared by the id cell of every row, since it depends only on
        // lastArtifactTrack.
        StringBuilder treePrefix = ArtifactJSONRenderer.getTreePrefix(lastArtifactTrack, lineAltText);
        String contextPath = request.getContextPath();

        JSONArray values = new JSONArray();
        
        for (int i = 0; i < artifactList.size(); i++) {
            ArtifactDetailRow artifact = artifactList.get(i);
            JSONObject artf = new JSONObject();
            artf.put("artifactId", artifact.getId().getGuid());
            
            // A row is alien when its project GUID differs from the GUID of the project being
            // listed.
            boolean isAlien = !artifact.getProjectId().getGuid().equals(projectKey.getGuid());
            artf.put("isAlien", isAlien);
            
            // Trackers of the listed project already have permission entries from
            // populateTrackerPermissions. Alien rows need their tracker's edit and create entries
            // added before renderContextualMenu looks them up.
            if (isAlien) {
                validateAlienTracker(artifact, request, userSessionKey);
            }
            
            JSONArray row = new JSONArray();
            
            // A checkbox is only added in a planning-folder or team context. Otherwise a
            // placeholder cell keeps the cell count at selectedColumns.size() + 1, so the columns
            // stay aligned.
            if (planningFolderPath == null && teamId == null) {
                addEmptyCellToRow(row);
            } else {
                addCheckbox(formName, artifact, row, request);
            }

            // Cells follow the order of selectedColumns. A column name that no branch matches
            // still gets an empty text cell from the final else.
            for (String columnName : selectedColumns) {
                JSONObject cell = new JSONObject();
                if ("id".equals(columnName)) {
                    // isLast is true only for the final artifact of this page, which lets the tree
                    // drawing tell the last sibling apart.
                    boolean isLast = i + 1 == artifactList.size();
                    renderIdCell(projectKey, request, fromUrlKey, planningFolderPath, parentPrefix, drawBaseTree, treePrefix,
                            contextPath, artifact, cell, checkChildren(artifact), isLast, isAlien);
                } else if ("priority".equals(columnName)) {
                    // The label comes from a message key built from the priority number, for
                    // example priority 2 reads "artifact.list.priority.value.2" and gets the CSS
                    // class "priority2 nowrap".
                    renderValueAsHtml(cell, columnName, MessageUtil.renderString(request, "tracker",
                            "artifact.list.priority.value." + artifact.getPriority(), null));
                    setClass(cell, "priority" + artifact.getPriority() + " nowrap");
                    setAlign(cell, "left");
                } else if ("title".equals(columnName)) {
                    // Links to the artifact through contextPath + "/go/<guid>", carrying
                    // fromUrlKey so the artifact page can return to this list.
                    renderValueWithLink(
                            cell,
                            columnName,
                            artifact.getTitle(),
                            contextPath + "/go/" + artifact.getId().getGuid() + "?returnUrlKey="
                                    + fromUrlKey);
                } else if ("assignedToFullname".equals(columnName)) {
                    renderUser(cell, columnName, artifact.getAssignedToUsername(), artifact
                            .getAssignedToFullname(), request, contextPath);
                } else if ("submittedByFullname".equals(columnName)) {
                    renderUser(cell, columnName, artifact.getSubmittedByUsername(), artifact
                            .getSubmittedByFullname(), request, contextPath);
                } else if ("actualEffort".equals(columnName) || "estimatedEffort".equals(columnName) || "remainingEffort".equals(columnName)) {
                    // The three effort columns share renderEffortField, which checks that
                    // tracker's disabled map and scales the value by effortMultiplier.
                    renderEffortField(cell, columnName, artifact, effortMultiplier);
                } else if ("planningFolderTitle".equals(columnName)) {
                    // The title is HTML-escaped here because renderValueWithHiddenField emits an
                    // html cell. The hidden value is the planning folder id's toString(), or null
                    // when the artifact has no planning folder.
                    renderValueWithHiddenField(cell, columnName, StringEscapeUtils.escapeHtml(artifact.getPlanningFolderTitle()), (artifact.getPlanningFolderId() == null)
                            ? null : artifact.getPlanningFolderId().toString());
                } else if ("dependencyChildren".equals(columnName)) {
                    renderValue(cell, columnName, " ");
                } else if ("monitoringUserId".equals(columnName)) {
                    // The bell icon is shown only when a monitoring user id is set on the row. Its
                    // element id is "bell_" followed by the artifact GUID.
                    if (artifact.getMonitoringUserId() != null) {
                        renderImage(cell, columnName, "/sf-images/icons/monitored_item.png",
                                "bell_" + artifact.getId().getGuid(), "0", MessageUtil.renderString(request,
                                        "sfmain", "icon.monitored.text"));
                    } else {
                        renderValue(cell, columnName, " ");
                    }
                } else if ("autosumming".equals(columnName)) {
                    // The same icon marks effort autosumming here and points autosumming in the
                    // next branch. The "sum_" and "sumPoints_" id prefixes keep the two element
                    // ids distinct.
                    if (artifact.getAutosumming()) {
                        renderImage(cell, columnName, "/sf-images/tracker/autosummingOn.png",
                                "sum_" + artifact.getId().getGuid(), "0", MessageUtil.renderString(
                                        request, "tracker", "Artifact.autosumming.img.hover", null));
                    } else {
                        renderValue(cell, columnName, " ");
                    }
                } else if ("autoSummingPoints".equals(columnName)) {
                    if (artifact.getAutoSummingPoints()) {
                        renderImage(cell, columnName, "/sf-images/tracker/autosummingOn.png",
                                "sumPoints_" + artifact.getId().getGuid(), "0", MessageUtil.renderString(
                                        request, "tracker", "Artifact.autoSummingPoints.img.hover", null));
                    } else {
                        renderValue(cell, columnName, " ");
                    }
                } else if ("status".equals(columnName)) {
                    renderValue(cell, columnName, artifact.getStatus());
                } else if ("category".equals(columnName)) {
                    renderValue(cell, columnName, artifact.getCategory());
                } else if ("closeDate".equals(columnName)) {
                    // The three date columns use the Date overload of renderValue, which formats
                    // with the user's date pattern and display time zone, or gives "" for null.
                    renderValue(cell, columnName, artifact.getCloseDate());
                } else if ("lastModifiedDate".equals(columnName)) {
                    renderValue(cell, columnName, artifact.getLastModifiedDate());
                } else if ("submittedDate".equals(columnName)) {
                    renderValue(cell, columnName, artifact.getSubmittedDate());
                } else if ("customer".equals(columnName)) {
                    // A disabled customer field renders a blank cell rather than the stored value.
                    // The group and release-title branches below follow the same rule.
                    if (mTrackersWithCustomerFieldDisabled.containsKey(artifact.getFolderId().getGuid())) {
                        renderValue(cell, columnName, " ");
                    } else {
                        renderValue(cell, columnName, artifact.getCustomer());
                    }
                } else if ("description".equals(columnName)) {
                    renderValue(cell, columnName, artifact.getDescription());
                } else if ("artifactGroup".equals(columnName)) {
                    if (mTrackersWithGroupFieldDisabled.containsKey(artifact.getFolderId().getGuid())) {
                        renderValue(cell, columnName, " ");
                    } else {
                        renderValue(cell, columnName, artifact.getArtifactGroup());
                    }
                } else if (REPORTED_IN_RELEASE_TITLE.equals(columnName)) {
                    if (mTrackersWithReportedInReleaseDisabled.containsKey(artifact.getFolderId().getGuid())) {
                        renderValue(cell, columnName, " ");
                    } else {
                        renderValue(cell, columnName, artifact.getReportedInReleaseTitle());
                    }
                } else if (RESOLVED_IN_RELEASE_TITLE.equals(columnName)) {
                    if (mTrackersWithResolvedInReleaseDisabled.containsKey(artifact.getFolderId().getGuid())) {
                        renderValue(cell, columnName, " ");
                    } else {
                        renderValue(cell, columnName, artifact.getResolvedInReleaseTitle());
                    }
                } else if ("folderTitle".equals(columnName)) {
                    // Links to the tracker itself by its folder GUID. The link path starts with
                    // "/sf/go/" rather than contextPath.
                    renderValueWithLink(cell, columnName, artifact.getFolderTitle(), "/sf/go/"
                            + artifact.getFolderId().getGuid());
                } else if ("points".equals(columnName)) {
                    // When points are disabled, the visible value is blank, but the hidden
                    // autoSummingPoints_value input is still emitted so the client can read the
                    // flag.
                    if (mTrackersWithPointsFieldDisabled.containsKey(artifact.getFolderId().getGuid())) {
                        renderEffortAndPointsValueWithHiddenField(cell, columnName, " ", String.valueOf(artifact.getAutoSummingPoints()),"autoSummingPoints_value");
                    } else {
                        // Points are cast to double and formatted by DF1, so 5 shows as "5" and
                        // 2.25 as "2.25".
                        renderEffortAndPointsValueWithHiddenField(cell, columnName, DF1.format((double) artifact.getPoints()), String.valueOf(artifact.getAutoSummingPoints()),"autoSummingPoints_value");
                    }
                } else if ("teamTitle".equals(columnName)) {
                    // A null team title becomes "" after escaping, and a missing team id gives an
                    // empty hidden value instead of failing on getGuid().
                    renderValueWithHiddenField(cell, columnName, emptyOnNull(StringEscapeUtils.escapeHtml(artifact.getTeamTitle())), ((artifact.getTeamId() == null) ? "" : artifact.getTeamId().getGuid()));
                } else if ("tags".equals(columnName)) {
                	// Tag names are joined with commas in the map's iteration order, for example
                	// two tags "ui" and "bug" may give "ui,bug". A null or empty map gives "".
                	Map<String, String> tagsMap = artifact.getTags();
                	StringBuffer tags = new StringBuffer();
                	
        			if (tagsMap != null && !tagsMap.isEmpty()) {
        	            tagsMap.values().forEach(tagName-> tags.append(tagName+","));
        	            // Removes the single trailing comma left by the append loop. This runs
        	            // only when at least one tag was appended, so the length is never zero
        	            // here.
        	            tags.delete(tags.length()-1, tags.length());
        	        }
        			
                	renderValue(cell, columnName, tags.toString());
                } else {
                    renderValue(cell, columnName, "");
                }
                row.add(cell);
            }
            artf.put("row", row);
            values.add(artf);
        }
        // Paging flags are passed through unchanged; this method neither computes nor checks them.
        return setResult(pageNumber, hasNextPage, truncatedResult, values);
    }

    @SuppressWarnings("unchecked")
    private static JSONObject setResult(int pageNumber, boolean hasNextPage, boolean truncatedResult, JSONArray values) {
        JSONObject result = ArtifactJSONRenderer.createJSONObject("render");
        result.put("pageNumber", pageNumber);
        result.put("hasNextPage", hasNextPage);
        result.put("truncatedResult", truncatedResult);
        result.put("values", values);
        return result;
    }
    
    /**
     * True only when the dependency-children list is non-null and has at least one entry. This
     * decides whether the id cell offers an expandable tree node.
     */
    private static boolean checkChildren(ArtifactDetailRow artifact) {
        return !(artifact.getDependencyChildren() == null || artifact.getDependencyChildren().isEmpty());
    }

    /**
     * Adds both the edit and the create permission entry for the alien artifact's tracker, under
     * the same key format that populateTrackerPermissions uses.
     */
    private static void validateAlienTracker(ArtifactDetailRow artifact, HttpServletRequest request, UserSessionKey userSessionKey) {
        String trackerId = artifact.getFolderId().getGuid();
        addAlienTracker(artifact, request, userSessionKey, trackerId + EDIT_SUFFIX, ArtifactType.CATEGORY_EDIT.EDIT);
        addAlienTracker(artifact, request, userSessionKey, trackerId + CREATE_SUFFIX, TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT);
    }

    @SuppressWarnings("unchecked")
    private static void addAlienTracker(ArtifactDetailRow artifact, HttpServletRequest request, UserSessionKey userSessionKey, String permissionKey, Operation operation) {
        Map<String, Boolean> permissionMap = ((Map<String, Boolean>) request
                .getAttribute("createEditTrackerPermisssions"));
        
        if (!permissionMap.containsKey(permissionKey)) {
            boolean hasPerm = false;
            try {
                ProjectPath alienProjectPath = getCoreService().getProjectPath(
                        artifact.getProjectId(), userSessionKey);
                AccessControl.checkPermission(request, alienProjectPath, operation, artifact.getId());
                hasPerm = true;
            } catch (RBACPermissionDeniedException e) {
                hasPerm = false;
            } catch (NoSuchObjectException e) {
                hasPerm = false;
            }
            
            permissionMap.put(permissionKey, hasPerm);
            // Stores the same map object again under the attribute name, so later rows and
            // renderContextualMenu see the new entry.
            request.setAttribute("createEditTrackerPermisssions", permissionMap);
        }
    }

    /**
     * Checks view permission on a parent artifact in the parent's own project. Any exception, not
     * only the two named ones, counts as no permission.
     */
    private static boolean getParentViewPermission(ArtifactDO artifact, HttpServletRequest request,
            UserSessionKey userSessionKey) {
        try {
            ProjectPath parentProjectPath = getCoreService().getProjectPath(
                    artifact.getProjectId(), userSessionKey);
            AccessControl.checkPermission(request, parentProjectPath,
                    ArtifactType.CATEGORY_VIEW.VIEW, artifact.getId());
            return true;
        } catch (RBACPermissionDeniedException e) {
            return false;
        } catch (NoSuchObjectException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The reserved usernames "nobody", "system" and "guest" render a localized label without a
     * link. Every other user links to contextPath + "/global/do/viewUser/<username>" and shows the
     * full name.
     */
    private static void renderUser(JSONObject cell, String columnName, String username,
            String fullname, HttpServletRequest request, String contextPath) {
        if ("nobody".equals(username)) {
            renderValue(cell, columnName, MessageUtil.renderCommonString(request, "common.nobody.text"));
        } else if ("system".equals(username)) {
            renderValue(cell, columnName, MessageUtil.renderCommonString(request, "common.systemUser"));
        } else if ("guest".equals(username)) {
            renderValue(cell, columnName, MessageUtil.renderCommonString(request, "common.guestUser"));
        } else {
            renderValueWithLink(cell, columnName, fullname, contextPath + "/" + "global"
                    + VIEW_USER_ACTION + "/" + username);
        }
    }
    
    @SuppressWarnings("unchecked")
    private static void addCheckbox(String formName, ArtifactDetailRow artifact, JSONArray row, HttpServletRequest request) {
        JSONObject checkbox = new JSONObject();
        checkbox.put("type", "checkbox");
        checkbox.put("onclick", "toggleButtonsByName('" + formName + "', '_listItem');");
        checkbox.put("value", artifact.getId().getGuid());
        checkbox.put("name", "_listItem");
        checkbox.put("classCkName", "primary-checkbox");
        checkbox.put("id", artifact.getId().getGuid());
        setHeaders(checkbox, "checkbox_head");
        checkbox.put("title", MessageUtil.renderString(request, "tracker", "list.artifacts.selectArtifact",
                new String[] { artifact.getId().getGuid() }));
        row.add(checkbox);
    }
    
    /**
     * Builds the HTML of the id column in this order: tree prefix, branch image, tracker icon
     * link, id link, an alien marker for foreign rows, and the contextual menu in planning-folder
     * views. hasChildren and drawBaseTree choose the branch image.
     */
    private static void renderIdCell(ProjectKey projectKey, HttpServletRequest request, String fromUrlKey,
            FolderPath planningFolderPath, String parentPrefix, boolean drawBaseTree, StringBuilder treePrefix,
            String contextPath, ArtifactDetailRow artifact, JSONObject cell, boolean hasChildren, boolean isLast, boolean isAlien) {
        String pfOrTeamInfo = null;
        String teamId = null;
        // This uses the same source as the caller: team id from the request without a planning
        // folder, or the folder path string with one.
        if (planningFolderPath == null) {
            teamId = request.getParameter("teamId");
            pfOrTeamInfo = teamId;
        } else {
            pfOrTeamInfo = planningFolderPath.getPathString();
        }
        // The value ends up inside a JavaScript string literal within an HTML onclick attribute.
        // It is escaped for JavaScript first and then for HTML, to match that nesting.
        pfOrTeamInfo = StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(pfOrTeamInfo));
        
        cell.put("type", "html");
        // setClass puts under one key, so after the next line the cell's className is "treeview".
        setClass(cell, "nowrap");
        setClass(cell, "treeview");
        setHeaders(cell, "artf_head");

        StringBuilder sb = new StringBuilder();
        sb.append(treePrefix);

        UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request);

        // Without drawBaseTree, a childless artifact gets a blank white spacer with no alt text.
        if (!drawBaseTree && !hasChildren) {
            sb.append("<img alt='' src='/sf-images/pngs/white.png' class='Branch'/>");
        } else if (!drawBaseTree) {
            // The plus image's id is "img_" + parentPrefix + GUID. The same string is passed to
            // expandNodeTreeView as the node's element key, together with the folder or team info
            // and the artifact GUID.
            sb.append("<img alt='"
                    + MessageUtil.renderString(request, "sfmain", "img.plus.text")
                    + "' src='/sf-images/pngs/plus.png' id='img_"
                    + parentPrefix
                    + artifact.getId().getGuid()
                    + "' onclick=\"expandNodeTreeView('"
                    + pfOrTeamInfo
                    + "', '"
                    + artifact.getId().getGuid()
                    + "', '"
                    + parentPrefix
                    + artifact.getId().getGuid()
                    + "')\" class='Branch'/>");
        } else if (!hasChildren & !isLast | !hasChildren) {
            sb.append("<img alt='"
                    + MessageUtil.renderString(request, "sfmain", "img.t.text")
                    + "' src='/sf-images/pngs/white.png' class='Branch'/>");
        } else if (!isLast) {
            sb.append("<img alt='"
                    + MessageUtil.renderString(request, "sfmain", "img.plus.text")
                    + "' src='/sf-images/pngs/plus.png' id='img_"
                    + parentPrefix
                    + artifact.getId().getGuid()
                    + "' onclick=\"expandNodeTreeView('"
                    + pfOrTeamInfo
                    + "', '"
                    + artifact.getId().getGuid()
                    + "', '"
                    + parentPrefix
                    + artifact.getId().getGuid()
                    + "')\" class='Branch'/>");
        } else {
            sb.append("<img alt='"
                    + MessageUtil.renderString(request, "sfmain", "img.plus.text")
                    + "' src='/sf-images/pngs/plus.png' id='img_"
                    + parentPrefix
                    + artifact.getId().getGuid()
                    + "' onclick=\"expandNodeTreeView('"
                    + pfOrTeamInfo
                    + "', '"
                    + artifact.getId().getGuid()
                    + "', '"
                    + parentPrefix
                    + artifact.getId().getGuid()
                    + "')\" class='Branch'/>");
        }

        // Tracker icon to display at the front of id
        String trackerIconAlt = MessageUtil.renderString(request, "tracker", "list.tracker.icon");
        // The icon is chosen in this order: the tracker's icon from mTrackerIcon, then the row's
        // own trackerIcon, and otherwise an empty padded span. Each choice links to the artifact
        // page.
        if (mTrackerIcon.get(artifact.getFolderId().getGuid()) != null) {
            sb.append("<a href='").append(contextPath).append("/go/").append(
                    artifact.getId().getGuid()).append("?returnUrlKey=").append(fromUrlKey).append(
                    "' target='_self' '").append("' style='color:white;'>");
            sb.append("<img class='trackerIcon' alt='" + trackerIconAlt
                    + "' src='/sf-images/tracker/icons/").append(
                    mTrackerIcon.get(artifact.getFolderId().getGuid())).append(
                    "' style='border: 0px;' title=\"" + StringEscapeUtils.escapeHtml(artifact.getFolderTitle()) + "\"/>");
            sb.append("</a>");
        } else if (artifact.getTrackerIcon() != null) {
            String trkerIcon = artifact.getTrackerIcon();
            // Takes the text from the first '_' up to but not including the first '.', for example
            // "tracker_12.png" gives "_12". The name must contain both characters with '_' before
            // '.', or substring throws.
            String trackerIconNumber = trkerIcon.substring(trkerIcon.indexOf('_'), trkerIcon
                    .indexOf('.'));
            sb.append("<a href='").append(contextPath).append("/go/").append(
                    artifact.getId().getGuid()).append("?returnUrlKey=").append(fromUrlKey).append(
                    "' target='_self' '").append("' style='color:white;'>");
            sb.append(
                    "<img class='trackerIcon' alt='" + trackerIconAlt + trackerIconNumber
                            + "' src='/sf-images/tracker/icons/").append(trkerIcon).append(
                    "' style='border: 0px;' title=\"" + StringEscapeUtils.escapeHtml(artifact.getFolderTitle()) + "\"/>");
            sb.append("</a>");
        } else {
            // Add blank space for the icon to avoid broken image
            sb.append("<span class='trackerIcon' title=\"" + StringEscapeUtils.escapeHtml(artifact.getFolderTitle()) + "\">");
            sb.append("<a href='").append(contextPath).append("/go/").append(
                    artifact.getId().getGuid()).append("?returnUrlKey=").append(fromUrlKey).append(
                    "' ").append("' target='_self' '").append(
                    "style='padding: 0px 0px 3px 20px;'></a>").append("</span>");
        }

        // Id link following the tracker icon
        sb.append("<a href='").append(contextPath).append("/go/").append(
                artifact.getId().getGuid()).append("?returnUrlKey=").append(fromUrlKey).append(
                "' target='_self' '").append("'>").append(artifact.getId().getGuid()).append("</a>");
        
        // Repeats the alien test from the caller and adds a marker span whose title is the
        // localized alien text.
        if (!artifact.getProjectId().getGuid().equals(projectKey.getGuid())) {
            sb.append("<span class=\"alien\" title=\"");
            sb.append(MessageUtil.renderString(request, "tracker",
                                               "tree.artifacts.alientitle"));
            sb.append("\">&nbsp;</span>");
        }
       
        // The contextual menu is built only when the list is shown within a planning folder. Team
        // and plain lists get no menu.
        if (planningFolderPath != null) {
            sb.append(renderContextualMenu(artifact, userSessionKey, request, fromUrlKey, projectKey, planningFolderPath, isAlien));
        }

        cell.put("value", sb.toString());
    }

    @SuppressWarnings("unchecked")
    private static StringBuilder renderContextualMenu(ArtifactDetailRow artifact,UserSessionKey userSessionKey, HttpServletRequest request, String fromUrlKey, ProjectKey projectKey, FolderPath planningFolderPath, boolean isAlienChild) {
        StringBuilder sb = new StringBuilder();
        // artifactPath has the form project/folder/GUID and is used in the dependency and
        // association popup URLs. trackerPath drops the GUID.
        String artifactPath = artifact.getProjectPathString() + "/"
                + artifact.getFolderPathString() + "/" + artifact.getId().getGuid();
        String trackerPath = artifact.getProjectPathString() + "/" + artifact.getFolderPathString();
        TrackerService trackerApp = ServiceUtil.getTrackerService();
        ArtifactDO parentArtifactDO = null;
        Map<String, Boolean> permissionMap = (Map<String, Boolean>) request
                .getAttribute("createEditTrackerPermisssions");

        // A NoSuchObjectException means the artifact has no parent, leaving parentArtifactDO null.
        try {
            parentArtifactDO = trackerApp.getArtifactParent(artifact.getId(), userSessionKey);
        } catch (NoSuchObjectException e) {
            // No parent artifact
        }

        boolean hasCreatePermission = false;
        boolean hasEditPermission = false;
        boolean havingParent = false;
        String trackerId = artifact.getFolderId().getGuid();
        // Both keys must be present for this tracker, because the Boolean results are unboxed.
        // populateTrackerPermissions puts them for the project's trackers, and addAlienTracker
        // puts them for alien rows.
        if (permissionMap != null) {
            hasEditPermission = permissionMap.get(trackerId + EDIT_SUFFIX);
            hasCreatePermission = permissionMap.get(trackerId + CREATE_SUFFIX);
        }
        
        String artifactId = artifact.getId().getGuid();
        String contextualMenu = MessageUtil.renderString(request, "tracker", "Artifact.contextualMenu");
        String applyDisable = " class=\"disabled\"";
        
        // Element ids end with the artifact GUID so that openMenuAboveOrBelow can find this row's
        // menu among many on the page.
        sb.append("&nbsp;&nbsp;");
        sb.append("<li class=\"contextual-menu\"");
        sb.append(" id=\"contextual-menu-container-" + artifactId + "\" >");
        sb.append("<a id=\"context-menu-" + artifactId + "\" href=\"#\" class=\"dropdown-toggle\"");
        sb.append(" onclick=\"openMenuAboveOrBelow('" + artifactId + "')\"");
        sb.append(" data-toggle=\"dropdown\"><img ");
        sb.append("src=\"/sf-images/icons/contextmenu_chevron.png\"");
        sb.append(" id=\"icon-for-" + artifactId +"\" alt=\"" + contextualMenu + "\"/></a>");
        sb.append("<ul class=\"dropdown-menu\" id=\"menu-for-" + artifactId +"\">");
        
        // Without edit permission, the menu contains only the clone item.
        if (hasEditPermission) {
            if (parentArtifactDO != null) {
                havingParent = true;
            }
            
            sb.append("<li><a href=");
            sb.append("\"javascript:NewWindow('/sf/tracker/do/addDependency/" + artifactPath + "/?type=children', 'dependency', 600, 590, 'no');\">");
            sb.append(MessageUtil.renderString(request, "tracker",
                    "artifact_dependency_table.button.child.choose"));
            sb.append("</a></li>");
            // Choosing a parent is disabled, with a dead "#" link, when the artifact already has a
            // parent.
            sb.append("<li");
            if (havingParent) {
                sb.append(applyDisable);
                sb.append("><a href=\"#\">");
            } else {
                sb.append("><a href=\"javascript:NewWindow('/sf/tracker/do/addDependency/" + artifactPath + "/?type=parent', 'dependency', 600, 590, 'no');\">");
            }
            sb.append(MessageUtil.renderString(request, "tracker",
                    "artifact_dependency_table.button.parent.choose"));
            sb.append("</a></li>");

            String submitUrl = null;
            StringBuilder appendAlienIcon = new StringBuilder("");
            
            // submitUrl is the page removeParentArtifact returns to. For an alien child it is the
            // parent's planning folder in the parent's project, with a fallback to
            // "/sf/go/<planning folder GUID>" when a path lookup fails. Otherwise it is the
            // current planning folder under the artifact's project path.
            if (havingParent) {
                if (isAlienChild) {
                    try {
                        FolderPath parentPlanningFolderPath = getCoreService().getFolderPath(
                                parentArtifactDO.getPlanningFolderId(), userSessionKey);
                        ProjectPath parentProjectPath = getCoreService().getProjectPath(
                                parentArtifactDO.getProjectId(), userSessionKey);
                        submitUrl = "/sf/planning/do/viewPlanningFolder/" + parentProjectPath.getPathString() + "/"
                                + parentPlanningFolderPath.getFolderPathString() + "?returnUrlKey=" + fromUrlKey;
                    } catch (NoSuchObjectException e) {
                        submitUrl = "/sf/go/" + parentArtifactDO.getPlanningFolderId().getGuid() + "?returnUrlKey=" + fromUrlKey;
                    }
                } else {
                    submitUrl = "/sf/planning/do/viewPlanningFolder/" + artifact.getProjectPathString() + "/" + planningFolderPath.getFolderPathString() + "?returnUrlKey=" + fromUrlKey;
                }
                
                // An alien parent that the user cannot view leaves "remove parent" disabled. An
                // alien parent the user can view enables the item and labels it with an alien
                // marker showing the parent id.
                boolean alienParent = isAlienParent(parentArtifactDO, projectKey);
                boolean alienParentViewPemission = false;
                
                if (alienParent) {
                    alienParentViewPemission = getParentViewPermission(parentArtifactDO, request, userSessionKey);
                }
                
                if ((alienParent) && (!alienParentViewPemission)){
                    sb.append("<li class=\"disabled\"><a href=\"#\">");
                } else {
                    // The confirm dialog guards the call. removeParentArtifact receives the
                    // removal action path, the parent GUID, fromUrlKey and submitUrl.
                    sb.append("<li><a id=\"" + artifactId + "_removeParent\"  href=\"javascript:if (confirm('"
                            + MessageUtil.renderString(request, "tracker", "artifact_dependency_table.dependency.removeParent.confirm")
                            + "')){ removeParentArtifact('/do/removeArtifactDependencies/" + artifactPath + "','"
                            + parentArtifactDO.getId().getGuid() + "','" + fromUrlKey + "','" + submitUrl + "'); }\">");
                }
      
                if ((alienParent) && (alienParentViewPemission)) {
                    appendAlienIcon.append("<span class=\"alien\" title=\"");
                    appendAlienIcon.append(parentArtifactDO.getId()
                            + ": "
                            + MessageUtil.renderString(request, "tracker", "tree.artifacts.alientitle"));
                    appendAlienIcon.append("\">&nbsp;</span>");
                }
            } else {
                // With no parent there is nothing to remove, so the item is rendered disabled.
                sb.append("<li class=\"disabled\"><a href=\"#\">");
            }

            // The label and the optional alien marker follow whichever opening tag was chosen
            // above, so every branch shares these closing tags.
            sb.append(MessageUtil.renderString(request, "common", "button.removeparent"));
            sb.append(appendAlienIcon);
            sb.append("</a></li>");
            sb.append("<li class=\"divider\"></li>");
            sb.append("<li><a href=");
            sb.append("\"javascript:NewWindow('/sf/sfmain/do/addAssociation/" + artifactPath + "', 'association', 600, 590, 'no');\">");
            sb.append(MessageUtil.renderString(request, "sfmain", "add.association.title"));
            sb.append("</a></li>");
            sb.append("<li><a href=");
            sb.append("\"javascript:NewWindow('/sf/tracker/do/addAttachment/?objid=" + artifactId + "', 'addAttachment', 700, 500, 'no');\">");
            sb.append(MessageUtil.renderString(request, "common", "addAttachment.title"));
            sb.append("</a></li>");
            sb.append("<li class=\"divider\"></li>");
        }
        
        // hasCreatePermission reaches openClonePopup as the string 'true' or 'false', not as a
        // JavaScript boolean.
        sb.append("<li><a href=\"#\" onclick=\"openClonePopup('"
                        + artifact.getProjectPathString()+"', '"+ artifactId +"', '"+trackerId+"', '"+trackerPath+"', '"+hasCreatePermission+"', '"+fromUrlKey+"');\"'>");
        sb.append(MessageUtil.renderString(request, "common", "button.clone"));
        sb.append("</a></li>");
        sb.append("</ul>");
        sb.append("</li>");
        
        return sb;
    }

    /**
     * The parent is alien when its project GUID differs from the listed project's GUID.
     */
    private static boolean isAlienParent(ArtifactDO parentArtifactDO, ProjectKey projectKey) {
        return !parentArtifactDO.getProjectId().getGuid().equals(projectKey.getGuid());
    }

    /**
     * Fetches the trackers the user may see through RBAC, plus the project's disabled fields, and
     * rebuilds the static maps from them. A PermissionDeniedException while listing trackers is
     * rethrown wrapped in SfSystemException.
     */
    private static void loadTrackerInfo(UserSessionKey userSessionKey, ProjectKey projectKey,
            HttpServletRequest request) throws RBACPermissionDeniedException, NoSuchObjectException {
        TrackerService trackerApp = ServiceUtil.getTrackerService();
        FieldService fieldService = ServiceUtil.getFieldService();
        List<TrackerData> trackerList = null;
        try {
            trackerList = trackerApp.listTrackersWithRBAC(projectKey, userSessionKey);
        } catch (PermissionDeniedException e) {
            throw new SfSystemException(e);
        }
        List<Field> disabledFieldList = fieldService.listSimpleDisabledFieldList(projectKey,
                userSessionKey);
        Map<String, Set<String>> disableFieldMap = TrackerUtil
                .constructDisabledFieldMap(disabledFieldList);

        // When the tracker list is null, nothing is cleared or refilled and no permission
        // attribute is set, so the maps keep their previous contents.
        if (trackerList != null) {
            // The maps are cleared before refilling so that a tracker whose field was re-enabled
            // no longer appears as disabled.
            mTrackersWithActualEffortFieldDisabled.clear();
            mTrackersWithRemainingEffortFieldDisabled.clear();
            mTrackersWithEstimatedEffortFieldDisabled.clear();
            mTrackersWithResolvedInReleaseDisabled.clear();
            mTrackersWithReportedInReleaseDisabled.clear();
            mTrackersWithPointsFieldDisabled.clear();
            mTrackersWithGroupFieldDisabled.clear();
            mTrackersWithCustomerFieldDisabled.clear();
            
            for (TrackerData trackerData : trackerList) {
                mTrackerIcon.put(trackerData.getId(), trackerData.getIcon());
                // The three effort flags come straight from the tracker data. The other disabled
                // fields come from the field map built above.
                if (trackerData.isRemaingEffortDisabled()) {
                    mTrackersWithRemainingEffortFieldDisabled.put(trackerData.getId(), true);
                }
                if (trackerData.isActualEffortDisabled()) {
                    mTrackersWithActualEffortFieldDisabled.put(trackerData.getId(), true);
                }
                if (trackerData.isEstimatedEffortDisabled()) {
                    mTrackersWithEstimatedEffortFieldDisabled.put(trackerData.getId(), true);
                }
                
                // The field names matched here are "reportedInReleaseTitle",
                // "resolvedInReleaseTitle", "points", "group" and "customer". The "group" field
                // controls the "artifactGroup" column.
                Set<String> disabledFields = disableFieldMap.get(trackerData.getId());
                if (disabledFields != null) {
                    if (disabledFields.contains(REPORTED_IN_RELEASE_TITLE)) {
                        mTrackersWithReportedInReleaseDisabled.put(trackerData.getId(), true);
                    }
                    if (disabledFields.contains(RESOLVED_IN_RELEASE_TITLE)) {
                        mTrackersWithResolvedInReleaseDisabled.put(trackerData.getId(), true);
                    }
                    if (disabledFields.contains("points")) {
                        mTrackersWithPointsFieldDisabled.put(trackerData.getId(), true);
                    }
                    if (disabledFields.contains("group")) {
                        mTrackersWithGroupFieldDisabled.put(trackerData.getId(), true);
                    }
                    if (disabledFields.contains("customer")) {
                        mTrackersWithCustomerFieldDisabled.put(trackerData.getId(), true);
                    }
                }
            }
            // Runs only after a non-null tracker list, giving every listed tracker both permission
            // keys.
            populateTrackerPermissions(request, trackerList);
        }
    }

    @SuppressWarnings("unchecked")
    private static void populateTrackerPermissions(HttpServletRequest request, List<TrackerData> trackerList) {
        Map<String, Boolean> createEditTrackerMap = new HashMap<String, Boolean>();
        boolean hasPerm = false;
        for (TrackerData trackerData : trackerList) {
            hasPerm = AccessControl.hasPermission(request, ArtifactType.CATEGORY_EDIT.EDIT, trackerData.getFolderPath());
            createEditTrackerMap.put(trackerData.getId() + EDIT_SUFFIX, hasPerm);
            
            hasPerm = AccessControl.hasPermission(request, TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT, trackerData.getFolderPath());
            createEditTrackerMap.put(trackerData.getId() + CREATE_SUFFIX, hasPerm);
        }
        
        request.setAttribute("createEditTrackerPermisssions", createEditTrackerMap);
    }

    /**
     * The header id is columnName + "_head". The title also serves as alt text, and a null id,
     * border or title leaves that key out of the cell.
     */
    private static void renderImage(JSONObject cell, String columnName, String src, String id,
            String border, String title) {
        cell.put("type", "image");
        cell.put("columnName", columnName);
        cell.put("src", src);
        if (columnName != null) {
            setHeaders(cell, columnName + "_head");
        }
        if (id != null) {
            cell.put("idName", id);
        }
        if (border != null) {
            cell.put("border", border);
        }
        if (title != null) {
            cell.put("title", title);
            cell.put("alt", title);
        }
    }

    @SuppressWarnings("unchecked")
    private static void setAlign(JSONObject cell, String align) {
        cell.put("align", align);
    }
    
    @SuppressWarnings("unchecked")
    private static void setClass(JSONObject cell, String className) {
        cell.put("className", className);
    }
    
    @SuppressWarnings("unchecked")
    private static void setHeaders(JSONObject cell, String headers) {
        cell.put("headers", headers);
    }
    
    @SuppressWarnings("unchecked")
    private static void renderValue(JSONObject cell, String columnName, Date value) {
        renderValue(cell, columnName, formatDisplayDate(value, SfActionServlet.getRequest()));
    }
    
    /**
     * Returns "" for a null date. Otherwise it builds a new formatter on each call from the user's
     * date pattern and sets the user's display time zone before formatting.
     */
    private static String formatDisplayDate(Date date, HttpServletRequest request) {
        if (date == null) {
            return "";
        }
        String dateFormat = DateUtil.getDatePattern(request, null);
        DateFormat format = new SimpleDateFormat(dateFormat);
        format.setTimeZone(DateUtil.getDisplayTimezone(request));
        return format.format(date);
    }
    
    @SuppressWarnings("unchecked")
    private static void renderValue(JSONObject cell, String columnName, String value) {
        cell.put("type", "text");
        cell.put("columnName", columnName);
        cell.put("value", emptyOnNull(value));
        
        if (columnName != null) {
            setHeaders(cell, columnName + "_head");
        }
    }
    
    @SuppressWarnings("unchecked")
    private static void renderValueAsHtml(JSONObject cell, String columnName, String value) {
        cell.put("type", "html");
        cell.put("columnName", columnName);
        cell.put("value", emptyOnNull(value));
        
        if (columnName != null) {
            setHeaders(cell, columnName + "_head");
        }
    }
    
    @SuppressWarnings("unchecked")
    private static void renderEffortAndPointsValueWithHiddenField(JSONObject cell, String columnName, String value, String hiddenFieldValue, String hiddenFieldName) {
        StringBuilder sb = new StringBuilder();
        
        cell.put("type", "html");
        sb.append("<input type=\"hidden\" value=\"");
        sb.append(hiddenFieldValue);
        sb.append("\"");
        sb.append(" name=\"");
        sb.append(hiddenFieldName);
        sb.append("\"");
        sb.append(">");
        
        cell.put("columnName", columnName);
        cell.put("value", (emptyOnNull(value) + sb.toString()));
        
        if (columnName != null) {
            setHeaders(cell, columnName + "_head");
        }
        
        setAlign(cell, "right");
    }

    @SuppressWarnings("unchecked")
    private static void renderValueWithHiddenField(JSONObject cell, String columnName, String value, String hiddenFieldValue) {
        StringBuilder sb = new StringBuilder();
        
        cell.put("type", "html");
        sb.append("<input type=\"hidden\" value=\"");
        sb.append(hiddenFieldValue);
        sb.append("\"");
        sb.append(" name=\"");
        sb.append(value);
        sb.append("\"");
        sb.append(">");
        
        cell.put("columnName", columnName);
        cell.put("value", (emptyOnNull(value) + sb.toString()));
        
        if (columnName != null) {
            setHeaders(cell, columnName + "_head");
        }
    }

    @SuppressWarnings("unchecked")
    private static void renderValueWithLink(JSONObject cell, String columnName, String value, String link) {
        renderValue(cell, columnName, value);
        cell.put("link", link);
    }

    private static String emptyOnNull(String input) {
        return input == null ? "" : input;
    }

    /**
     * A null list gives an empty prefix. Otherwise the prefix is one pixel image plus one white
     * image per list entry, so two entries give three images.
     */
    private static StringBuilder getTreePrefix(List<Boolean> lastArtifactTrack, String lineAltText) {
        StringBuilder treePrefix = new StringBuilder();

        if (lastArtifactTrack != null) {
            treePrefix.append("<img class='Branch' src='/sf-images/misc/pixel.gif' alt=''/>");
            for (Boolean b : lastArtifactTrack) {
                b.booleanValue();
                treePrefix.append("<img class='Branch' src='/sf-images/misc/white.gif' alt=''/>");
            }
        }
        return treePrefix;
    }
    
    @SuppressWarnings("unchecked")
    private static void addEmptyCellToRow(JSONArray row) {
        JSONObject cell = new JSONObject();
        renderValue(cell, "empty", "");
        row.add(cell);
    }
    
    /**
     * Each effort value is the stored effort's intValue() divided by effortMultiplier in double
     * arithmetic, for example 150 with multiplier 60 gives 2.5 and shows "2.5". A multiplier of
     * zero yields an infinite or NaN result instead of an exception. A disabled effort field shows
     * a blank but still carries the hidden autosumming flag. Any other column name leaves the cell
     * untouched.
     */
    private static void renderEffortField(JSONObject cell, String columnName, ArtifactDetailRow artifact, int effortMultiplier) {
        if ("actualEffort".equals(columnName)) {
            if (mTrackersWithActualEffortFieldDisabled.containsKey(artifact
                    .getFolderId().getGuid())) {
                renderEffortAndPointsValueWithHiddenField(cell, columnName, " ", String.valueOf(artifact.getAutosumming()), "autosumming_value");
            } else {
                renderEffortAndPointsValueWithHiddenField(cell, columnName, DF1.format((double)artifact
                                        .getActualEffort().intValue()/effortMultiplier), String.valueOf(artifact.getAutosumming()), "autosumming_value");
            }
        } else if ("estimatedEffort".equals(columnName)) {
            if (mTrackersWithEstimatedEffortFieldDisabled.containsKey(artifact
                    .getFolderId().getGuid())) {
                renderEffortAndPointsValueWithHiddenField(cell, columnName, " ", String.valueOf(artifact.getAutosumming()), "autosumming_value");
            } else {
                renderEffortAndPointsValueWithHiddenField(cell, columnName, DF1.format((double)artifact
                        .getEstimatedEffort().intValue()/effortMultiplier), String.valueOf(artifact.getAutosumming()), "autosumming_value");
            }
        } else if ("remainingEffort".equals(columnName)) {
            if (mTrackersWithRemainingEffortFieldDisabled.containsKey(artifact
                    .getFolderId().getGuid())) {
                renderEffortAndPointsValueWithHiddenField(cell, columnName, " ", String.valueOf(artifact.getAutosumming()), "autosumming_value");
            } else {
                renderEffortAndPointsValueWithHiddenField(cell, columnName, DF1.format((double)artifact
                        .getRemainingEffort().intValue()/effortMultiplier), String.valueOf(artifact.getAutosumming()), "autosumming_value");
            }
        }        
    }
}
