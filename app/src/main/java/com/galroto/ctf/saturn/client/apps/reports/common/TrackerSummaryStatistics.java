package com.galroto.ctf.saturn.client.apps.reports.common;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.reporting.ArtifactReportRow;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Class contains the functionality for finding the summary statistics for a
 * tracker report
 */
public enum TrackerSummaryStatistics {

    /**
     * Contributes nothing for any row.
     */
    None() {
        public int getSummaryStatistics(String trackerId, ArtifactReportRow artifactRow,
                UserSessionKey userSessionKey) {
            return 0;
        }

        public String getSummaryName() {
            return "";
        }
    },
    CountOfArtifacts() {
        public int getSummaryStatistics(String trackerId, ArtifactReportRow artifactRow,
                UserSessionKey userSessionKey) {
            // Every row contributes exactly 1, whatever its fields hold.
            return 1;
        }

        public String getSummaryName() {
            return "items";
        }
    },
    SumOfEffort() {
        public int getSummaryStatistics(String trackerId, ArtifactReportRow artifactRow,
                UserSessionKey userSessionKey) {
            int totalEfforts = 0;
            try {
                // The custom field map is fetched again for every row.
                Map customFields = getTrackerCustomFieldMap(trackerId, userSessionKey);
                FieldDO autoSumming = (FieldDO)customFields.get("autosumming");
                FieldDO estEffort = (FieldDO)customFields.get("estimatedEffort");
                // Effort counts only when the tracker has both fields and neither is disabled;
                // otherwise the row gives 0.
                if (autoSumming == null || estEffort == null || autoSumming.getIsDisabled()
                        || estEffort.getIsDisabled()) {
                    return totalEfforts;
                }
                // A row with dependency children takes its effort from them rather than from its
                // own value.
                if (artifactRow.getDependencyChildren() != null
                        && !artifactRow.getDependencyChildren().isEmpty()) {
                    totalEfforts = effortsFromChildren(artifactRow, userSessionKey);
                } else {
                    totalEfforts = artifactRow.getEstimatedEffort();
                }
            } catch (Exception e) {
                return 0;
            }
            return totalEfforts;
        }

        public String getSummaryName() {
            return "estimatedEffort";
        }

    },

    SumOfPoints() {
        public int getSummaryStatistics(String trackerId, ArtifactReportRow artifactRow,
                UserSessionKey userSessionKey) {
            int totalPoints = 0;
            try {
                Map customFields = getTrackerCustomFieldMap(trackerId, userSessionKey);
                FieldDO autoSumPoints = (FieldDO)customFields.get("autoSummingPoints");
                FieldDO points = (FieldDO)customFields.get("points");
                // Points count only when both point fields exist and are enabled.
                if (autoSumPoints == null || points == null || autoSumPoints.getIsDisabled()
                        || points.getIsDisabled()) {
                    return totalPoints;
                }

                // Children, when present, supply the points instead of the row itself.
                if (artifactRow.getDependencyChildren() != null
                        && !artifactRow.getDependencyChildren().isEmpty()) {
                    totalPoints = pointsFromChildren(artifactRow, userSessionKey);
                } else {
                    totalPoints = artifactRow.getPoints();
                }
            } catch (Exception e) {
                return 0;
            }
            return totalPoints;
        }

        public String getSummaryName() {
            return "points";
        }

    };


    /**
     * Keyed by constant name, ignoring case, so "sumofpoints" matches SumOfPoints.
     */
    private static Map<String, TrackerSummaryStatistics> summaryTypeMap =
            new TreeMap<String, TrackerSummaryStatistics>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Returns the summaryName
     * 
     * @param name
     *            summaryName
     * @return the summaryClass
     */
    private static TrackerSummaryStatistics getInstance(String name) {
        // Spaces are removed before lookup, e.g. "Count Of Artifacts" becomes "CountOfArtifacts";
        // an unknown name returns null.
        return summaryTypeMap.get(name.replace(" ", ""));
    }

    // static block
    static {
        // Must stay below the map declaration so the map exists when it is filled.
        for (TrackerSummaryStatistics type : TrackerSummaryStatistics.values()) {
            summaryTypeMap.put(type.name(), type);
        }
    }

    /**
     * Gets the estimated efforts from the children
     * 
     * @param artifactRow
     *            artifact row
     * @param userSession
     *            userSessionKey
     * @return total efforts of the children
     */
    public int effortsFromChildren(ArtifactReportRow artifactRow, UserSessionKey userSession) {
        int efforts = 0;
        ArtifactDO artifact = null;
        // With autosumming off for this row, its own estimated effort is used even though it has
        // children.
        if (!artifactRow.getAutosumming()) {
            return artifactRow.getEstimatedEffort();
        } else {
            // A missing child is skipped and the remaining children are still summed, e.g.
            // children with 3, a missing one and 5 give 8.
            TrackerService tracker = ServiceUtil.getTrackerService();
            List<ArtifactKey> children = artifactRow.getDependencyChildren();
            for (ArtifactKey child : children) {
                try {
                    artifact = tracker.getArtifactData(child, userSession);
                } catch (NoSuchObjectException e) {
                    // No-op
                    continue;
                }
                // Children in the same folder as the parent, compared by GUID, are skipped;
                // only children in other folders add effort.
                if (!artifactRow.getFolderId().getGuid().equals(artifact.getFolderId().getGuid())) {
                    efforts = efforts + artifact.getEstimatedEffort();
                }
            }
        }
        return efforts;
    }

    /**
     * Gets the points from the children
     * 
     * @param artifactRow
     *            ArtifactReportRow
     * @param userSession
     *            UserSessionKey
     * @return points from children
     */
    public int pointsFromChildren(ArtifactReportRow artifactRow, UserSessionKey userSession) {
        int points = 0;
        ArtifactDO artifact = null;

        // With point autosumming off for this row, its own points are used even though it has
        // children.
        if (!artifactRow.getAutoSummingPoints()) {
            return artifactRow.getPoints();
        } else {
            TrackerService tracker = ServiceUtil.getTrackerService();
            List<ArtifactKey> children = artifactRow.getDependencyChildren();
            for (ArtifactKey child : children) {
                try {
                    artifact = tracker.getArtifactData(child, userSession);
                } catch (NoSuchObjectException e) {
                    // No-op
                    continue;
                }
                // Only children in a folder other than the parent's add their points.
                if (!artifactRow.getFolderId().getGuid().equals(artifact.getFolderId().getGuid())) {
                    points = points + artifact.getPoints();
                }
            }
        }
        return points;
    }

    /**
     * Gets the customFiledMap of the tracker
     * 
     * @param trackerId
     *            trackerId
     * @param userSessionKey
     *            userSessionKey
     * @return customFieldMap
     * @throws NoSuchObjectException
     *             exception
     */
    public Map getTrackerCustomFieldMap(String trackerId, UserSessionKey userSessionKey)
            throws NoSuchObjectException {
        // The returned map is keyed by names such as "autosumming" and "points", which the
        // constants above read.
        TrackerService tracker = ServiceUtil.getTrackerService();
        return tracker.getCustomFieldMap(new TrackerKey(trackerId), userSessionKey);
    }

    /**
     * Method to get the summary statistics
     * 
     * @param enumValue
     *            type
     * @param trackerId
     *            trackerId
     * @param userSessionKey
     *            userSession
     * @param artifactRow
     *            ArtifactReportRow
     * @return summary statistics
     */
    public static int getSummaryStatistics(String enumValue, String trackerId,
            ArtifactReportRow artifactRow, UserSessionKey userSessionKey) {
        // enumValue must name a constant, ignoring case and spaces; otherwise there is no instance
        // to call.
        TrackerSummaryStatistics selectedObject = getInstance(enumValue);
        return selectedObject.getSummaryStatistics(trackerId, artifactRow, userSessionKey);
    }

    /**
     * Abstract function implemented in the enum class
     * 
     * @param trackerId
     *            trackerId
     * @param artifactRow
     *            ArtifactReportRow
     * @param userSessionKey
     *            UserSessionKey
     * @return summary statistics of the tracker
     */
    public abstract int getSummaryStatistics(String trackerId, ArtifactReportRow artifactRow,
            UserSessionKey userSessionKey);

    /**
     * Gets the summary name
     * 
     * @param request
     *            servleetRequest
     * @param enumValue
     *            name of the type
     * @return String summaryDisplayName
     */
    public static String getSummary(String enumValue, HttpServletRequest request) {
        String name = getInstance(enumValue).getSummaryName();
        // SumOfPoints gives the message key "tracker_report.points"; the trailing space separates
        // the label from what follows.
        return MessageUtil.renderString(request, "reporting", "tracker_report." + name) + " ";
    }

    /**
     * Returns the report parameter name of the selected Summary column
     * 
     * @return summaryName
     */
    public abstract String getSummaryName();

}
