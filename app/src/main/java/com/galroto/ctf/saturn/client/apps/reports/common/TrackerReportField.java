/*
 * Turns one property of an ArtifactReportRow into the text shown in a report column. Each constant
 * carries a column name and overrides getValue. Callers find the constant with getInstance,
 * matching the column name without regard to case, then call getValue with the row and the current
 * HTTP request. Most constants return the row's getter as is. Key-valued columns give the key's
 * guid or "". Dates are formatted with the system date-time format, and the two autosumming flags
 * are rendered as messages through the request. The team title falls back to a TeamService lookup
 * under the caller's session. Names that match no constant resolve to EmptyString, which always
 * yields "".
 */
package com.galroto.ctf.saturn.client.apps.reports.common;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.team.service.TeamService;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.reporting.ArtifactReportRow;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Enum that maps report column names to the values of an artifactReportRow
 * property, rendering localized strings where needed.
 */
public enum TrackerReportField {

    ACTUAL_EFFORT("actualEffort") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {
            // Numeric columns such as efforts, points, priority and search score go through
            // String.valueOf. The cell shows whatever that conversion prints, with no rounding or
            // localization applied here.
            return String.valueOf(artifactRow.getActualEffort());
        }
    },

    GROUP_FIELD_NAME("group") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {
            return artifactRow.getArtifactGroup();
        }
    },

    ASSIGNED_TO_FULLNAME("assignedToFullname") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {
            return artifactRow.getAssignedToFullname();
        }
    },

    ASSIGNED_TO_USERNAME("assignedToUsername") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {
            return artifactRow.getAssignedToUsername();
        }
    },

    AUTOSUMMING("autosumming") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {

            Boolean autoSumming = artifactRow.getAutosumming();

            // Only an explicit TRUE selects the "true" message. A null flag and false both render
            // the "false" key, so a row without the flag still shows a label rather than a blank
            // cell.
            if (autoSumming != null && autoSumming) {
                // The label comes from MessageUtil, using the tracker application's name and the
                // request passed to getValue. This is one of only three constants that read the
                // request.
                return MessageUtil.renderString(request, TrackerApplication
                        .getName(), "Artifact.autosumming.true");
            } else {
                return MessageUtil.renderString(request, TrackerApplication
                        .getName(), "Artifact.autosumming.false");
            }

        }
    },

    POINTS("points") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {
            return String.valueOf(artifactRow.getPoints());
        }
    },

    AUTO_SUMMING_POINTS("autoSummingPoints") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {
            Boolean autoSummingPoints = artifactRow.getAutoSummingPoints();

            // Same rule as the autosumming column: null or false renders
            // "Artifact.autoSummingPoints.false" and only TRUE renders the "true" key.
            if (autoSummingPoints != null && autoSummingPoints) {
                return MessageUtil.renderString(request, TrackerApplication
                        .getName(), "Artifact.autoSummingPoints.true");
            } else {
                return MessageUtil.renderString(request, TrackerApplication
                        .getName(), "Artifact.autoSummingPoints.false");
            }
        }
    },

    CATEGORY("category") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {
            return artifactRow.getCategory();
        }
    },

    CLOSE_DATE("closeDate") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {
            // The cell defaults to "" so that a row with no close date gives a blank cell and
            // formatSystemDateTime is never called with null.
            String value = "";
            Date closeDate = artifactRow.getCloseDate();
            if (closeDate != null) {
                value = DateUtil.formatSystemDateTime(closeDate);
            }

            return value;
        }
    },

    CUSTOMER("customer") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {
            return artifactRow.getCustomer();
        }
    },

    DEPENDENCY_CHILDREN("dependencyChildren") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {

            // The list is handed to the private helper below, which owns all the formatting and
            // the null handling.
            return getDependent(artifactRow.getDependencyChildren());
        }

        // Builds a bracketed, comma-separated list from each child's toString. For children A and
        // B, the first pass sets "[A", the second appends ", B", and the closing bracket gives
        // "[A, B]". A null or empty list gives "", never "[]".
        private String getDependent(List children) {

            String dependent = "";

            if (children == null)
                return dependent;

            for (Object child : children) {

                if (dependent.isEmpty()) {
                    dependent = "[" + child.toString();
                } else {
                    dependent += ", " + child.toString();
                }
            }

            // The closing bracket is added only if an opening one was written. This is why empty
            // input stays "" instead of becoming "]".
            if (!dependent.isEmpty()) {
                dependent += "]";
            }

            return dependent;

        }

    },

    DEPENDENCY_PARENT("dependencyParent") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {

            ArtifactKey artfKey = artifactRow.getDependencyParent();
            // The dependency parent, folder, planning folder, project, both release columns and
            // the team id all print the key's guid, or "" when the row has no key.
            return (artfKey != null ? artfKey.getGuid() : "");

        }
    },

    DESCRIPTION("description") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {
            return artifactRow.getDescription();
        }
    },

    ESTIMATED_EFFORT("estimatedEffort") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {
            return String.valueOf(artifactRow.getEstimatedEffort());
        }
    },

    FOLDER_ID("folderId") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {

            TrackerKey trackKey = artifactRow.getFolderId();
            return (trackKey != null ? trackKey.getGuid() : "");
        }
    },

    FOLDER_PATH_STRING("folderPathString") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {
            return artifactRow.getFolderPathString();
        }
    },

    FOLDER_TITLE("folderTitle") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {
            return artifactRow.getFolderTitle();
        }
    },

    GROUP_VALUE("groupValue") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {
            return artifactRow.getGroupValue();
        }
    },

    ID("id") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {
            // This key column has no null check, so the row's id must be set. A row with a null id
            // makes getValue throw NullPointerException.
            return artifactRow.getId().getGuid();
        }
    },

    LAST_MODIFIED_DATE("lastModifiedDate") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {

            String value = "";
            // Same pattern as the close date: the date is formatted with the system date-time
            // format only when it is present, and the cell is "" otherwise.
            Date modDate = artifactRow.getLastModifiedDate();
            if (modDate != null) {
                value = DateUtil.formatSystemDateTime(modDate);
            }

            return value;
        }
    },

    NAME("name") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {
            return artifactRow.getName();
        }
    },

    PLANNING_FOLDER_ID("planningFolderId") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {
            PlanningFolderKey pfKey = artifactRow.getPlanningFolderId();

            return (pfKey != null ? pfKey.getGuid() : "");
        }
    },

    PLANNING_FOLDER_TITLE("planningFolderTitle") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {
            String planningFolderTitle = artifactRow.getPlanningFolderTitle();
            // The planning folder and release title columns replace null with "". Plain text
            // columns such as name, title or status pass a null straight through to the caller.
            return (planningFolderTitle != null ? planningFolderTitle : "");
        }
    },

    PRIORITY("priority") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {
            return String.valueOf(artifactRow.getPriority());
        }
    },

    PROJECT_ID("projectId") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {

            ProjectKey projKey = artifactRow.getProjectId();
            return (projKey != null ? projKey.getGuid() : "");
        }
    },

    PROJECT_PATH_STRING("projectPathString") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {
            return artifactRow.getProjectPathString();
        }
    },

    PROJECT_TITLE("projectTitle") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {
            return artifactRow.getProjectTitle();
        }
    },

    REMAINING_EFFORT("remainingEffort") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {
            return String.valueOf(artifactRow.getRemainingEffort());
        }
    },

    REPORTED_IN_RELEASE_ID("reportedInReleaseId") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {

            ReleaseKey releaseKey = artifactRow.getReportedInReleaseId();

            return (releaseKey != null ? releaseKey.getGuid() : "");
        }
    },

    REPORTED_IN_RELEASE_TITLE("reportedInReleaseTitle") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {
            return (artifactRow.getReportedInReleaseTitle() != null
                    ? artifactRow.getReportedInReleaseTitle() : "");
        }
    },

    RESOLVED_IN_RELEASE_ID("resolvedInReleaseId") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {
            ReleaseKey releaseKey = artifactRow.getResolvedInReleaseId();

            return (releaseKey != null ? releaseKey.getGuid() : "");
        }
    },

    RESOLVED_IN_RELEASE_TITLE("resolvedInReleaseTitle") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {
            return (artifactRow.getResolvedInReleaseTitle() != null
                    ? artifactRow.getResolvedInReleaseTitle() : "");
        }
    },

    SEARCH_SCORE("searchScore") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {
            return String.valueOf(artifactRow.getSearchScore());
        }
    },

    STATUS("status") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {
            return artifactRow.getStatus();
        }
    },

    SUBMITTED_BY_FULLNAME("submittedByFullname") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {
            return artifactRow.getSubmittedByFullname();
        }
    },

    SUBMITTED_BY_USERNAME("submittedByUsername") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {
            return artifactRow.getSubmittedByUsername();
        }
    },

    SUBMITTED_DATE("submittedDate") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {

            String value = "";
            Date subDate = artifactRow.getSubmittedDate();
            // The submitted date follows the same rule as the other dates: it is formatted when
            // present and gives an empty cell otherwise.
            if (subDate != null) {
                value = DateUtil.formatSystemDateTime(subDate);
            }

            return value;
        }
    },

    TEAM_ID("teamId") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {

            TeamKey teamKey = artifactRow.getTeamId();

            return (teamKey != null ? teamKey.getGuid() : "");
        }
    },

    TEAM_TITLE("teamTitle") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {

            // Both the title and the team guid are normalized to "" first, so the check below only
            // needs isEmpty on each.
            String teamTitle = artifactRow.getTeamTitle() != null ?
                    artifactRow.getTeamTitle() : "";

            String teamKey = artifactRow.getTeamId() != null
                    ? artifactRow.getTeamId().getGuid() : "";

            // TeamService is consulted only when the row has a team key but no title. For example,
            // teamId set and teamTitle null fetches the team and uses its title. With no team key
            // the result is "" and no service call is made.
            if (teamTitle.isEmpty() && !teamKey.isEmpty()) {
                TeamService teamService = ServiceUtil.getTeamService();
                // The caller's session key is taken from the request. Its guid is passed to
                // getTeamData as a one-element array, so the lookup runs under that user's rights.
                UserSessionKey userSessionKey = SessionManager
                        .getUserSessionKey(request);

                // If the team does not exist or the session lacks permission, the exception is
                // caught and teamTitle stays "". The report cell is then blank instead of the
                // whole report failing.
                try {
                    Team team = teamService.getTeamData(teamKey,
                            new String[]{userSessionKey.getGuid()});

                    teamTitle = team.getTitle();
                } catch (NoSuchObjectException e) {
                    // NO HANDLING
                } catch (PermissionDeniedException e) {
                    // NO HANDLING
                }
            }

            return teamTitle;

        }
    },

    TITLE("title") {
        public String getValue(ArtifactReportRow artifactRow,
                               HttpServletRequest request) {
            return artifactRow.getTitle();
        }
    },

    /**
     * This fallback is returned by getInstance for names that match no column. It is also stored
     * in the map under "", so a lookup of "" finds it directly.
     */
    EmptyString("") {
        public String getValue(ArtifactReportRow artifactRow, HttpServletRequest request) {
            return "";
        }
    };

    /**
     * The lookup map is keyed by column name and ordered case-insensitively, so "ActualEffort" and
     * "actualeffort" both find ACTUAL_EFFORT. It is filled in the static block because enum
     * constructors run before static fields are set and cannot reach this map.
     */
    private final static Map<String, TrackerReportField> trackerTypeMap;

    static {
        trackerTypeMap = new TreeMap<String, TrackerReportField>(String.CASE_INSENSITIVE_ORDER);
        for (TrackerReportField type : values()) {
            // Column names must differ even when case is ignored. A later constant whose name
            // clashed would replace the earlier one in the map.
            trackerTypeMap.put(type.getColumnName(), type);
        }
    }

    private final String mColumn;

    private TrackerReportField(String column) {
        mColumn = column;
    }

    public String getColumnName() {
        return mColumn;
    }

    /**
     * For any name, the result is either a matching constant or EmptyString, never null. Callers
     * can therefore call getValue without a null check and get "" for unknown columns.
     */
    public static TrackerReportField getInstance(String value) {
        TrackerReportField result = trackerTypeMap.get(value);

        if (result == null) {
            return EmptyString;
        }

        return result;
    }

    /**
     * toString returns the column name rather than the constant name. Concatenation or logging
     * shows "actualEffort", not "ACTUAL_EFFORT", while valueOf still expects the constant name.
     */
    public String toString() {
        return getColumnName();
    }

    /**
     * Each constant overrides this method. Only AUTOSUMMING, AUTO_SUMMING_POINTS and TEAM_TITLE
     * use the request; the others read the row alone.
     */
    public abstract String getValue(ArtifactReportRow artifactRow,
                                    HttpServletRequest reqquest);
}
