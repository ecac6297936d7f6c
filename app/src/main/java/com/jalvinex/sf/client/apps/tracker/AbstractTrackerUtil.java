/*
 * Static helpers for tracker views. They record the chosen tracker view, either for the current
 * request only or in a logged-in user's saved preferences, and expose it as the "trackerView"
 * request attribute. They also supply the fixed column set for the board view and convert artifact
 * detail rows into SimpleArtifact objects.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.saturn.client.apps.tracker.SimpleArtifact;
import com.jalvinex.sf.client.common.preferences.TrackerViewPreferences;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public abstract class AbstractTrackerUtil {
    /**
     * Anonymous users get the view only as a request attribute, so it lasts for this request
     * alone. For logged-in users, the view is stored in the named preferences and saved. The
     * attribute is then set by reading those preferences back, so it shows what was stored.
     */
    public static void saveTrackerViewPreference(HttpServletRequest request, String trackerView, String preferenceName) {
        if (!RequestUtil.isLoggedIn(request)) {
            request.setAttribute("trackerView", trackerView);
        } else {
            // Load existing preferences (creates defaults if first time)
            TrackerViewPreferences trackerViewPreferences = TrackerViewPreferences.getPreferences(request, preferenceName);
            trackerViewPreferences.setTrackerView(trackerView);
            // Save updates
            trackerViewPreferences.saveUserPreferences(request);
            setTrackerViewPreferenceInRequest(request, preferenceName);
        }
    }

    /**
     * Puts the stored view under the same "trackerView" attribute name that anonymous requests
     * use, so views can read one attribute in both cases.
     */
    public static void setTrackerViewPreferenceInRequest(HttpServletRequest request, String preferenceName) {
        TrackerViewPreferences trackerViewPreferences = TrackerViewPreferences.getPreferences(request, preferenceName);
        request.setAttribute("trackerView", trackerViewPreferences.getTrackerView());
    }

    public static Set<String> getBoardViewColumns() {
        // The LinkedHashSet keeps the columns in the order added, with no duplicates. A new set is
        // built on each call, so callers may change it without affecting others.
        Set<String> selectedColumns = new LinkedHashSet<String>();
        selectedColumns.add("id");
        selectedColumns.add("title");
        selectedColumns.add("description");
        selectedColumns.add("status");
        selectedColumns.add("statusClass");
        selectedColumns.add("priority");
        selectedColumns.add("folderPathString");
        selectedColumns.add("dependencyParent");
        selectedColumns.add("dependencyChildren");
        selectedColumns.add("assignedToFullname");
        selectedColumns.add("estimatedEffort");
        selectedColumns.add("estimatedEffortDisabled");
        selectedColumns.add("remainingEffort");
        selectedColumns.add("remainingEffortDisabled");
        selectedColumns.add("actualEffort");
        selectedColumns.add("actualEffortDisabled");
        selectedColumns.add("monitoringUserId");
        selectedColumns.add("points");
        selectedColumns.add("pointsDisabled");
        selectedColumns.add("trackerIcon");
        selectedColumns.add("folderTitle");
        selectedColumns.add("teamId");
        return selectedColumns;
    }

    public static List<SimpleArtifact> getSimpleArtifact(List<ArtifactDetailRow> artifactDetails, UserSessionKey sessionKey) {
        // The locale comes from the system configuration, falling back to the JVM default when it
        // is unset. It is used only to render the label for unassigned artifacts.
        ConfigurationDO configDO = SfConfiguration.getConfiguration();
        Locale locale = configDO.getSystemDefaultLocale();
        if (locale == null) {
            locale = Locale.getDefault();
        }
        List<SimpleArtifact> simpleArtifacts = new ArrayList<SimpleArtifact>();
        // Each row yields one SimpleArtifact in the same order. The artifact, folder and parent
        // identifiers are reduced to their GUID strings.
        for (ArtifactDetailRow row : artifactDetails) {
            SimpleArtifact artifactDetail = new SimpleArtifact();
            artifactDetail.setTitle(row.getTitle());
            artifactDetail.setDescription(row.getDescription());
            artifactDetail.setId(row.getId().getGuid());
            artifactDetail.setStatus(row.getStatus());
            artifactDetail.setStatusClass(row.getStatusClass());
            artifactDetail.setTrackerIcon(row.getTrackerIcon());
            artifactDetail.setPriority(row.getPriority());
            artifactDetail.setTrackerTitle(row.getFolderTitle());
            // The parent id is left unset when the row has no dependency parent.
            if (row.getDependencyParent() != null) {
                artifactDetail.setParentId(row.getDependencyParent().getGuid());
            }
            artifactDetail.setEstimatedEffort(row.getEstimatedEffort());
            artifactDetail.setRemainingEffort(row.getRemainingEffort());
            artifactDetail.setActualEffort(row.getActualEffort());
            artifactDetail.setPoints(row.getPoints());
            // The username "nobody" marks an unassigned artifact, which is shown with the
            // localized "common.none" string instead of a full name. Because equals is called on
            // the username itself, a null username would throw here.
            if (row.getAssignedToUsername().equals("nobody")) {
                artifactDetail.setAssignedTo(MessageUtil.renderCommonString(locale, "common.none"));
            } else {
                artifactDetail.setAssignedTo(row.getAssignedToFullname());
            }
            artifactDetail.setFolderId(row.getFolderId().getGuid());
            simpleArtifacts.add(artifactDetail);
        }
        return simpleArtifacts;
    }
}
