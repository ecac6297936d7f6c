/*
 * Maps column headers to setters that parse one text cell and write it into an ArtifactDO. A
 * caller first looks up a constant by header with getInstance, which also stores lookup maps,
 * services and a session key in per-thread slots on that constant. setValue then reads those slots
 * through the getters to turn titles into keys, names into usernames and release names into folder
 * paths. Each constant overrides setValue: several leave the artifact unchanged, while the
 * required text fields and the lookup fields throw InvalidFieldValueException when a value is
 * missing or unknown.
 */
package com.jalvinex.sf.common.util;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUserEmailException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

public enum ArtifactField {
    /**
     * Integer.parseInt is applied to the raw cell, so an empty, null or non-integer value such as
     * "2.5" throws an unchecked NumberFormatException instead of clearing the field; POINTS,
     * ESTIMATED_EFFORT, PRIORITY and REMAINING_EFFORT behave the same way.
     */
    ACTUAL_EFFORT("Actual Effort") {
        @Override
        public void setValue(ArtifactDO artifactDO, String actualEffort, HttpServletRequest request) {
            artifactDO.setActualEffort(Integer.parseInt(actualEffort));
        }
    }, GROUP("Group") {
        @Override
        public void setValue(ArtifactDO artifactDO, String artifactGroup, HttpServletRequest request) {
            artifactDO.setGroup(artifactGroup);
        }
    }, ASSIGNED_TO("Assigned To") {
        @Override
        public void setValue(ArtifactDO artifactDO, String assignedToFullname, HttpServletRequest request) throws InvalidUsernameException,
                InvalidUserEmailException {
            // An empty cell, or one equal to an entry in the list passed to getInstance, clears
            // the assignee; any other text is resolved to a username through the stored user
            // service and session key.
            if (!StringUtil.isEmpty(assignedToFullname) && !getNoneUserLocaleList().contains(assignedToFullname)) {
                // A '@' after the first character selects lookup by email, e.g. "jo@host" has it
                // at index 2; a value that starts with '@' or has none is looked up as a full
                // name.
                if (assignedToFullname.indexOf("@") > 0) {
                    artifactDO.setAssignedTo(getUserService().getUserDataForEmail(assignedToFullname, new UserSessionKey[] { getSessionKey() }).getUsername());
                } else {
                    artifactDO.setAssignedTo(getUserService().getUserDataForFullname(assignedToFullname, new UserSessionKey[] { getSessionKey() }).getUsername());
                }
            } else {
                artifactDO.setAssignedTo(null);
            }
        };
    }, AUTOSUMMING("Calculate Effort") {
        @Override
        public void setValue(ArtifactDO artifactDO, String autoSumming, HttpServletRequest request) {
            // The boolean map translates the cell text to a Boolean; an empty cell leaves the
            // current setting untouched rather than clearing it.
            if (!StringUtil.isEmpty(autoSumming))
                artifactDO.setAutosumming(getBooleanMap().get(autoSumming));
        }
    }, POINTS("Points") {
        @Override
        public void setValue(ArtifactDO artifactDO, String points, HttpServletRequest request) {
            artifactDO.setPoints(Integer.parseInt(points));
        }
    }, AUTO_SUMMING_POINTS("Calculate Points") {
        @Override
        public void setValue(ArtifactDO artifactDO, String autoSummingPoints, HttpServletRequest request) {
            if (!StringUtil.isEmpty(autoSummingPoints))
                artifactDO.setAutoSummingPoints(getBooleanMap().get(autoSummingPoints));
        }
    }, CATEGORY("Category") {
        @Override
        public void setValue(ArtifactDO artifactDO, String category, HttpServletRequest request) {
            artifactDO.setCategory(category);
        }
    }, CLOSED("Closed") {
        @Override
        public void setValue(ArtifactDO artifactDO, String closeDate, HttpServletRequest request) throws ParseException {
            if (!StringUtil.isEmpty(closeDate)) {
                // A new formatter per call keeps parsing free of shared state; the format is
                // lenient by default, so "02/30/2020" parses as March 1, 2020, and text that does
                // not begin with a parsable date throws ParseException.
                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
                artifactDO.setCloseDate(formatter.parse(closeDate));
            } else {
                artifactDO.setCloseDate((null));
            }

        }
    }, CUSTOMER("Customer") {
        @Override
        public void setValue(ArtifactDO artifactDO, String customer, HttpServletRequest request) {
            artifactDO.setCustomer(customer);

        }
    }, DESCRIPTION("Description") {
        @Override
        public void setValue(ArtifactDO artifactDO, String description, HttpServletRequest request) throws InvalidFieldValueException {
            // Description is required: an empty value is rejected with an exception instead of
            // clearing the field, and Title follows the same rule.
            if (!StringUtil.isEmpty(description)) {
                artifactDO.setDescription(description);
            } else {
                throw new InvalidFieldValueException("Description", null, "Invalid value for Description");
            }
        }
    }, ESTIMATED_EFFORT("Estimated Effort") {
        @Override
        public void setValue(ArtifactDO artifactDO, String estimatedEffort, HttpServletRequest request) {
            artifactDO.setEstimatedEffort(Integer.parseInt(estimatedEffort));
        }
    }, ID("Artifact ID") {
        @Override
        public void setValue(ArtifactDO artifactDO, String id, HttpServletRequest request) {
            // An empty id clears the key instead of building an ArtifactKey from empty text.
            if (!StringUtil.isEmpty(id))
                artifactDO.setId(new ArtifactKey(id));
            else
                artifactDO.setId((null));
        }
    }, LAST_MODIFIED_DATE("Last Modified") {
        // The cell is ignored and the artifact left unchanged; Created By, Created On and the
        // dependency, monitoring, link, comment and association columns do the same.
        @Override
        public void setValue(ArtifactDO artifactDO, String lastModifiedDate, HttpServletRequest request) throws ParseException {
        }
    }, PLANNING_FOLDER_ID("Planned For") {
        @Override
        public void setValue(ArtifactDO artifactDO, String planningFolder, HttpServletRequest request) throws InvalidFieldValueException {
            if (!StringUtil.isEmpty(planningFolder)) {
                // The map resolves a planning folder title to its id; a title missing from the
                // map, or mapped to an empty id, is reported with the column name and the
                // offending value.
                String pfId = getPlanningFolderMap().get(planningFolder);
                if (StringUtil.isEmpty(pfId)) {
                    throw new InvalidFieldValueException(getColumnName(), planningFolder);
                }
                artifactDO.setPlanningFolderId(new PlanningFolderKey(pfId));
            } else {
                artifactDO.setPlanningFolderId(null);
            }

        }
    }, PRIORITY("Priority") {
        @Override
        public void setValue(ArtifactDO artifactDO, String priority, HttpServletRequest request) {
            artifactDO.setPriority(Integer.parseInt(priority));
        }
    }, REMAINING_EFFORT("Remaining Effort") {
        @Override
        public void setValue(ArtifactDO artifactDO, String remainingEffort, HttpServletRequest request) {
            artifactDO.setRemainingEffort(Integer.parseInt(remainingEffort));
        }
    }, RESOLVED_IN_RELEASE("Fixed in Release") {
        @Override
        public void setValue(ArtifactDO artifactDO, String resolvedInRelease, HttpServletRequest request) throws NoSuchObjectException,
                InvalidFieldValueException {
            if (!StringUtil.isEmpty(resolvedInRelease)) {
                // The release name is resolved to an id, and the folder path is fetched before
                // either field is set, so if getFolderPath throws NoSuchObjectException the
                // artifact keeps its previous release id and path.
                String value = getReleaseMap().get(resolvedInRelease);
                if (StringUtil.isEmpty(value)) {
                    throw new InvalidFieldValueException(getColumnName(), resolvedInRelease);
                }
                artifactDO.setResolvedReleasePath(getCoreService().getFolderPath((new ReleaseKey(value)), new UserSessionKey[] { getSessionKey() }));
                artifactDO.setResolvedReleaseId(new ReleaseKey(value));
            } else {
                // An empty cell clears id and path together so the two stay consistent.
                artifactDO.setResolvedReleaseId(null);
                artifactDO.setResolvedReleasePath(null);
            }
        }
    }, REPORTED_IN_RELEASE("Reported in Release") {
        @Override
        public void setValue(ArtifactDO artifactDO, String reportedInRelease, HttpServletRequest request) throws NoSuchObjectException,
                InvalidFieldValueException {
            // Same resolution as Fixed in Release, but writing the reported-in release id and
            // path.
            if (!StringUtil.isEmpty(reportedInRelease)) {
                String value = getReleaseMap().get(reportedInRelease);
                if (StringUtil.isEmpty(value)) {
                    throw new InvalidFieldValueException(getColumnName(), reportedInRelease);
                }
                artifactDO.setReleasePath(getCoreService().getFolderPath((new ReleaseKey(value)), new UserSessionKey[] { getSessionKey() }));
                artifactDO.setReleaseId(new ReleaseKey(value));
            } else {
                artifactDO.setReleaseId((null));
                artifactDO.setReleasePath((null));
            }
        }
    }, STATUS("Status") {
        @Override
        public void setValue(ArtifactDO artifactDO, String status, HttpServletRequest request) {
            artifactDO.setStatus(status);
        }
    }, CREATED_BY("Created By") {
        @Override
        public void setValue(ArtifactDO artifactDO, String submittedByFullname, HttpServletRequest request) {

        }
    }, CREATED_ON("Created On") {
        @Override
        public void setValue(ArtifactDO artifactDO, String submittedDate, HttpServletRequest request) {

        }
    }, TEAM_ID("Team") {
        @Override
        public void setValue(ArtifactDO artifactDO, String teamTitle, HttpServletRequest request) throws InvalidFieldValueException {
            if (!StringUtil.isEmpty(teamTitle)) {
                // Team titles resolve through the team map the same way planning folder titles do.
                String teamId = getTeamMap().get(teamTitle);
                if (StringUtil.isEmpty(teamId)) {
                    throw new InvalidFieldValueException(getColumnName(), teamTitle);
                }
                artifactDO.setTeamId(new TeamKey(teamId));
            } else {
                artifactDO.setTeamId(null);
            }
        }
    }, TITLE("Title") {
        @Override
        public void setValue(ArtifactDO artifactDO, String title, HttpServletRequest request) throws InvalidFieldValueException {
            if (!StringUtil.isEmpty(title)) {
                artifactDO.setTitle(title);
            } else {
                throw new InvalidFieldValueException("Title", null, "Invalid value for Title");
            }
        }
    }, DEPENDENCY_PARENT("Dependency Parent") {
        @Override
        public void setValue(ArtifactDO artifactDO, String value, HttpServletRequest request) {

        }
    }, DEPENDENCY_CHILDREN("Dependency Children") {
        @Override
        public void setValue(ArtifactDO artifactDO, String value, HttpServletRequest request) {

        }
    }, MONITORING_STATUS("Monitoring Status") {
        @Override
        public void setValue(ArtifactDO artifactDO, String value, HttpServletRequest request) {

        }
    }, ITEM_LINK("Item Link") {
        @Override
        public void setValue(ArtifactDO artifactDO, String value, HttpServletRequest request) {

        }
    }, COMMENT_TEXT("Comment Text") {
        @Override
        public void setValue(ArtifactDO artifactDO, String value, HttpServletRequest request) {

        }
    }, ASSOCIATIONS("Associations") {
        @Override
        public void setValue(ArtifactDO artifactDO, String value, HttpServletRequest request) {

        }
    };

    /**
     * Filled once at class load from every constant's column name; String keys compare
     * case-sensitively, so "status" does not match "Status", and a null lookup key makes TreeMap
     * throw NullPointerException.
     */
    private static Map<String, ArtifactField> trackerTypeMap = new TreeMap<String, ArtifactField>();

    static {
        // Enum constants are created before this static block runs, so values() already holds all
        // of them here.
        for (ArtifactField type : ArtifactField.values()) {
            trackerTypeMap.put(type.getColumnName(), type);
        }
    }

    /**
     * Header text used as the lookup key, as the toString result and as the field name in lookup
     * exceptions.
     */
    private final String mColumn;

    /**
     * Each ThreadLocal holds what getInstance last passed on one thread; a thread that calls
     * setValue without a prior getInstance gets null from the getters, and the map-based setters
     * then throw NullPointerException.
     */
    private final ThreadLocal<Map<String, Boolean>> booleanMap = new ThreadLocal<Map<String, Boolean>>();
    private final ThreadLocal<Map<String, String>> teamMap = new ThreadLocal<Map<String, String>>();
    private final ThreadLocal<Map<String, String>> planningFolderMap = new ThreadLocal<Map<String, String>>();
    private final ThreadLocal<Map<String, String>> releaseMap = new ThreadLocal<Map<String, String>>();
    private final ThreadLocal<List<String>> noneUserLocaleList = new ThreadLocal<List<String>>();
    private final ThreadLocal<UserService> userService = new ThreadLocal<UserService>();
    private final ThreadLocal<CoreService> coreService = new ThreadLocal<CoreService>();
    private final ThreadLocal<UserSessionKey> sessionKey = new ThreadLocal<UserSessionKey>();

    ArtifactField(String column) {
        mColumn = column;
    }

    public String getColumnName() {
        return mColumn;
    }

    /**
     * Enum constants are singletons, so this context is stored per thread on the shared constant
     * and replaced by every call. setValue uses whatever the same thread's most recent call
     * supplied.
     */
    public static ArtifactField getInstance(String value, Map<String, Boolean> booleanMap, Map<String, String> teamMap, Map<String, String> planningFolderMap,
            Map<String, String> releaseMap, List<String> noneUserLocaleList, UserService userService, CoreService coreService, UserSessionKey sessionKey) {
        // Unknown headers return null without touching any stored context.
        ArtifactField result = trackerTypeMap.get(value);
        if (result == null) {
            return null;
        }
        result.booleanMap.set(booleanMap);
        result.teamMap.set(teamMap);
        result.planningFolderMap.set(planningFolderMap);
        result.releaseMap.set(releaseMap);
        result.noneUserLocaleList.set(noneUserLocaleList);
        result.userService.set(userService);
        result.coreService.set(coreService);
        result.sessionKey.set(sessionKey);
        return result;
    }

    /**
     * String conversion gives the header instead of the constant name, e.g. "Fixed in Release" for
     * RESOLVED_IN_RELEASE.
     */
    @Override
    public String toString() {
        return getColumnName();
    }

    public Map<String, String> getTeamMap() {
        return teamMap.get();
    }

    public Map<String, String> getPlanningFolderMap() {
        return planningFolderMap.get();
    }

    public Map<String, Boolean> getBooleanMap() {
        return booleanMap.get();
    }

    public UserService getUserService() {
        return userService.get();
    }

    public UserSessionKey getSessionKey() {
        return sessionKey.get();
    }

    public Map<String, String> getReleaseMap() {
        return releaseMap.get();
    }

    public List<String> getNoneUserLocaleList() {
        return noneUserLocaleList.get();
    }

    public CoreService getCoreService() {
        return coreService.get();
    }

    /**
     * Every constant implements this; the checked exceptions cover user lookup, date parsing,
     * missing release folders and rejected values, while numeric parsing failures surface
     * unchecked.
     */
    public abstract void setValue(ArtifactDO artifactDO, String value, HttpServletRequest request) throws InvalidUserEmailException, InvalidUsernameException,
            ParseException, NoSuchObjectException, InvalidFieldValueException;
}
