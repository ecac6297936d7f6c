/*
 * Renders a JSP tag that turns the search criteria in a ValueMap into HTML, one labelled span pair
 * per criterion, and writes it to the page. doStartTag writes the criteria in a fixed order:
 * search text, planning folder, team, tags, artifact id, submitted and last-modified dates, date
 * flex fields, built-in fields, then the remaining flex fields. The static key sets decide how
 * each key is labelled and which keys count as flex fields. writeDateFlexFields fills the per-call
 * mFlexFields set and writeFlexFields reads it, so the first must run before the second. Every
 * label and value goes through writeField or writeRelativeDateField, which HTML-escape them.
 */
package com.jalvinex.sf.client.taglib.sf;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.tag.service.TagService;
import com.galroto.ctf.team.service.TeamService;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.frs.ReleaseRow;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;
import com.jalvinex.sf.server.types.ValueMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.struts.util.ResponseUtils;

/**
 * Lists the number of criteria set for search.<br> For built in fields labels will be rendered from resource bundles
 * that are translatable in the client file list internationalization resource bundles. For flex fields labels will be
 * rendered as they are, since they are translatable in the server files. <br>
 * Listing example:
 * <ul>
 * <li><span class="fieldLabel_gray">Assigned to:</span> <span id="assignedTo_v"> Lorem Ipsue</span></li>
 * <li><span class="fieldLabel_gray">Priority:</span> <span id="priorities_v"> Priority 1</span></li>
 * </ul>
 */
public class SearchCriteriaTag extends TagSupport {

    private static final long serialVersionUID = 843831002655628154L;

    /**
     * Criteria to render, as set by the tag attribute; doStartTag reads its key set and values and
     * assumes it is non-null.
     */
    private ValueMap mSearchCriteria;

    /**
     * Maximum characters of a formatted value before it is cut and given "..", with zero or less
     * meaning 50.
     */
    private int mLimitValueLength;

    /**
     * Maximum number of criteria counted before the flex-field and built-in loops stop, with zero
     * or less meaning 50.
     */
    private int mLimitNumberCriteria;

    /**
     * The list of builtin fields that will be rendered with its value.
     */
    private static List smBuiltInFields = new ArrayList();

    /**
     * The list of field Metadata labels or extras (ex. "separator for searh in title or description") that will be
     * rendered from a resource bundle.
     */
    private static Map<String, String> smFieldLabels = new HashMap<String, String>();

    /**
     * The list of fields containing date or time.
     */
    private static Set<String> smDateFields = new HashSet<String>();

    /**
     * Keys that are helpers of other criteria (relative-date parts and the planning folder path)
     * and are never collected as flex fields.
     */
    private static Set<String> smIgnoreFields = new HashSet<String>();

    /**
     * Keys not found in any static set, collected by writeDateFlexFields in each doStartTag and
     * rendered afterwards by writeFlexFields.
     */
    private Set<String> mFlexFields;

    static {
        // The order of this list is the order in which writeBuiltInFields renders the built-in
        // criteria.
        smBuiltInFields.add("priorities");

        smBuiltInFields.add("assignedTo");

        smBuiltInFields.add("submittedBy");

        smBuiltInFields.add("status");

        smBuiltInFields.add("category");

        smBuiltInFields.add("customer");

        smBuiltInFields.add("reportedInRelease");

        smBuiltInFields.add("resolvedInRelease");

        smBuiltInFields.add("estimatedEffort");

        smBuiltInFields.add("actualEffort");

        smBuiltInFields.add("group");

        smBuiltInFields.add("autosumming");

        smBuiltInFields.add("autoSummingPoints");

        smBuiltInFields.add("statusTypes");

        // Keys here take their label from the mapped tracker bundle key, and they are also
        // excluded from the flex-field set.
        smFieldLabels.put("searchText", "search.tracker.searchText");

        smFieldLabels.put("inTitle", "search.tracker.in.title");

        smFieldLabels.put("inDescription", "search.tracker.in.description");

        smFieldLabels.put("inAllTextFields", "search.tracker.in.allTextFields");

        smFieldLabels.put("planningFolderId", "search.tracker.in.plannedFor");

        smFieldLabels.put("planningFolderRecursion", "search.tracker.in.planningFolderRecursion");

        smFieldLabels.put("team", "search.tracker.in.assignToteam");

        smFieldLabels.put("teamRecursion", "search.tracker.in.teamRecursion");

        smFieldLabels.put("inComments", "search.tracker.in.comments");

        smFieldLabels.put("inAttachments", "search.tracker.in.attachments");

        smFieldLabels.put("artifactId", "search.tracker.artifactId");

        smFieldLabels.put("priorities", "Artifact.priority");

        smFieldLabels.put("assignedTo", "Artifact.assignedToFullname");

        smFieldLabels.put("submittedBy", "Artifact.submittedByFullname");

        smFieldLabels.put("statusTypes", "Artifact.status");

        smFieldLabels.put("ctfTagId", "Artifact.tags");

        // Absolute date bounds, rendered in pairs by writeDateField and excluded from the
        // flex-field set.
        smDateFields.add("submittedAfter");
        smDateFields.add("submittedBefore");

        smDateFields.add("lastModifiedAfter");
        smDateFields.add("lastModifiedBefore");

        // These relative-date parts are read only by the NumberOfPeriods branches of doStartTag,
        // so they must not be listed again as flex fields.
        smIgnoreFields.add("submittedPeriodOption");
        smIgnoreFields.add("submittedPeriods");
        smIgnoreFields.add("submittedDateOption");
        smIgnoreFields.add("submittedNumberOfPeriods");

        smIgnoreFields.add("lastModifiedPeriodOption");
        smIgnoreFields.add("lastModifiedPeriods");
        smIgnoreFields.add("lastModifiedDateOption");
        smIgnoreFields.add("lastModifiedNumberOfPeriods");

        // The path is passed to isValidPlanningFolder together with the id, so it must not be
        // rendered on its own.
        smIgnoreFields.add("planningFolderPath");

    }

    /**
     * Returns the restrituion for length of the values that are being listed.
     *
     * @return the restrituion for length of the values that are being listed.
     */
    public int getLimitValueLength() {
        return mLimitValueLength;
    }

    /**
     * Sets the restriction for length of the values that are being listed.
     *
     * @param limitValueLength the restriction for length of the values that are being listed.
     */
    public void setLimitValueLength(int limitValueLength) {
        // Zero or negative values make doStartTag fall back to 50.
        this.mLimitValueLength = limitValueLength;
    }

    /**
     * Returns the limit for the number of criteria being listed.
     *
     * @return the limit for the number of criteria being listed.
     */
    public int getLimitNumberCriteria() {
        return mLimitNumberCriteria;
    }

    /**
     * Sets the limit for the number of criteria being listed.
     *
     * @param limitNumberCriteria the limit for the number of criteria being listed.
     */
    public void setLimitNumberCriteria(int limitNumberCriteria) {
        // Zero or negative values make doStartTag fall back to 50.
        this.mLimitNumberCriteria = limitNumberCriteria;
    }

    /**
     * @return the searchCriteria
     */
    public ValueMap getCriteria() {
        return mSearchCriteria;
    }

    /**
     * @param searchCriteria the search criteria object to set
     */
    public void setCriteria(ValueMap searchCriteria) {
        mSearchCriteria = searchCriteria;
    }

    /**
     * Resolves a display label in three steps: an explicit bundle key from smFieldLabels, then
     * "Artifact." plus the name for built-in fields, and otherwise the raw key. Flex fields
     * therefore show their key unchanged, e.g. "Severity" stays "Severity".
     */
    public String getFieldLabel(HttpServletRequest request, String fieldName) {
        String fieldLabel;
        if (smFieldLabels.containsKey(fieldName)) {
            fieldLabel = MessageUtil.renderStringIfExists(request, "tracker", smFieldLabels.get(fieldName));
        } else {
            if (smBuiltInFields.contains(fieldName)) {
                fieldLabel = MessageUtil.renderStringIfExists(request, "tracker", "Artifact." + fieldName);
            } else {
                fieldLabel = fieldName;
            }
        }
        return fieldLabel;
    }

    /**
     * Handles start of the tag.
     */
    public int doStartTag() throws JspException {

        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        // A fresh set on each call, so flex fields from an earlier use of this handler never leak
        // into this output.
        mFlexFields = new HashSet<String>();

        StringBuffer searchCriteriaString = new StringBuffer();

        ValueMap searchCriteriaValueMap = getCriteria();
        Set searchCriteriaKeys = searchCriteriaValueMap.keySet();
        String fieldLabel, formattedFieldValue;

        // Only the loops in writeDateFlexFields, writeBuiltInFields and writeFlexFields check this
        // limit; the criteria written before them are always written.
        int criteriaNumberlLimit = getLimitNumberCriteria();
        if (criteriaNumberlLimit <= 0) {
            criteriaNumberlLimit = 50;
        }

        int limitValueLength = getLimitValueLength();
        if (limitValueLength <= 0) {
            limitValueLength = 50;
        }

        // Control the number of criteria written.
        int criteriaNumber = 0;

        // First the search text
        if (searchCriteriaKeys.contains("searchText")) {
            // The search text line combines the quoted text with the scopes it applies to, e.g.
            // "foo" in Title, Comments, using the separator label between scopes.
            criteriaNumber++;
            fieldLabel = MessageUtil.renderStringIfExists(request, "tracker", "search.tracker.searchText");
            StringBuffer searchTextSb = new StringBuffer();
            searchTextSb.append("\"").append(searchCriteriaValueMap.getValueString("searchText"));
            searchTextSb.append("\"");

            // Carries whether a scope has been appended yet, so only the first true scope gets the
            // "in" word and the later ones get the separator.
            boolean addComma = false;

            addComma = appendSearchTextInValue(request, searchTextSb, "inTitle", searchCriteriaKeys,
                    searchCriteriaValueMap, addComma);

            addComma = appendSearchTextInValue(request, searchTextSb, "inDescription", searchCriteriaKeys,
                    searchCriteriaValueMap, addComma);

            addComma = appendSearchTextInValue(request, searchTextSb, "inAllTextFields", searchCriteriaKeys,
                    searchCriteriaValueMap, addComma);

            addComma = appendSearchTextInValue(request, searchTextSb, "inComments", searchCriteriaKeys,
                    searchCriteriaValueMap, addComma);

            addComma = appendSearchTextInValue(request, searchTextSb, "inAttachments", searchCriteriaKeys,
                    searchCriteriaValueMap, addComma);

            writeField(searchCriteriaString, fieldLabel, searchTextSb.toString());
        }

        if (searchCriteriaKeys.contains("planningFolderId")) {
            String planningFolderId = searchCriteriaValueMap.getValueString("planningFolderId");
            String planningFolderPath = searchCriteriaValueMap.getValueString("planningFolderPath");

            // The folder is looked up twice, once here to check it exists and once for its title;
            // a folder that cannot be found is left out entirely.
            if (isValidPlanningFolder(request, planningFolderId, planningFolderPath)) {
                fieldLabel = getFieldLabel(request, "planningFolderId");
                formattedFieldValue = getFolderTitle(request, planningFolderId);
                // Recursion is shown only when the flag key is present and its value is exactly
                // "true".
                if (searchCriteriaKeys.contains("planningFolderRecursion")
                        && "true".equals(searchCriteriaValueMap.getValueString("planningFolderRecursion"))) {

                    formattedFieldValue = formattedFieldValue
                            + " ("
                            + getFieldLabel(request, "planningFolderRecursion")
                            + ")";
                }
                writeField(searchCriteriaString, fieldLabel, formattedFieldValue);
            }
        }

        // The team and tag lines, like the planning folder line, are written without incrementing
        // criteriaNumber.
        if (searchCriteriaKeys.contains("team")) {
            String teamId = searchCriteriaValueMap.getValueString("team");
            fieldLabel = getFieldLabel(request, "team");
            formattedFieldValue = getTeamTitle(request, teamId);
            if (searchCriteriaKeys.contains("teamRecursion")
                    && "true".equals(searchCriteriaValueMap.getValueString("teamRecursion"))) {

                formattedFieldValue = formattedFieldValue + " (" + getFieldLabel(request, "teamRecursion") + ")";
            }
            writeField(searchCriteriaString, fieldLabel, formattedFieldValue);
        }

        if (searchCriteriaKeys.contains("ctfTagId")) {
            // Tag ids are read as a raw String array and turned into names, which are joined with
            // "; ".
            String[] tagIds = (String[]) searchCriteriaValueMap.get("ctfTagId");
            fieldLabel = getFieldLabel(request, "ctfTagId");
            String[] tagNames = convertTagIdToTagNames(request, tagIds);
            formattedFieldValue = StringUtil.join(tagNames, "; ");
            writeField(searchCriteriaString, fieldLabel, formattedFieldValue);
        }

        // Now the artifact id field
        if (searchCriteriaKeys.contains("artifactId")) {
            criteriaNumber++;
            fieldLabel = getFieldLabel(request, "artifactId");
            formattedFieldValue = searchCriteriaValueMap.getValueString("artifactId");
            writeField(searchCriteriaString, fieldLabel, formattedFieldValue);
        }

        // A relative date takes priority over absolute bounds; writeDateField runs only when no
        // number of periods is set, and it counts a criterion only when at least one bound is
        // present.
        if (searchCriteriaKeys.contains("submittedNumberOfPeriods")) {
            // we write out a relative date like this:
            // Submitted Date : Before/Within the last 5 days/months/weeks/years
            criteriaNumber++;
            fieldLabel = MessageUtil.renderStringIfExists(request, "tracker", "search.tracker.submitDate");
            // Expects submittedPeriodOption and submittedPeriods to be present as String arrays
            // next to submittedNumberOfPeriods; only index 0 of each is used.
            String period = getPeriodOptionString(request, ((String[]) searchCriteriaValueMap
                    .get("submittedPeriodOption"))[0]);

            String numberOfPeriods = ((String[]) searchCriteriaValueMap.get("submittedNumberOfPeriods"))[0];

            String periodOption = getPeriodString(request, ((String[]) searchCriteriaValueMap.get("submittedPeriods"))[0]);

            writeRelativeDateField(searchCriteriaString, fieldLabel, period, numberOfPeriods, periodOption);
        } else if (writeDateField(request, searchCriteriaString, MessageUtil.renderStringIfExists(request, "tracker",
                "search.tracker.submitDate"), "submittedAfter", "submittedBefore", searchCriteriaKeys,
                searchCriteriaValueMap)) {
            criteriaNumber++;
        }

        if (searchCriteriaKeys.contains("lastModifiedNumberOfPeriods")) {
            // we write out a relative date like this:
            // Last Modified Date : Before/Within the last 5 days/months/weeks/years
            criteriaNumber++;
            fieldLabel = MessageUtil.renderStringIfExists(request, "tracker", "search.tracker.lastModifiedDate");
            // Same layout as the submitted date: option, count and unit are read from index 0 of
            // their String arrays and must be present together.
            String period = getPeriodOptionString(request, ((String[]) searchCriteriaValueMap
                    .get("lastModifiedPeriodOption"))[0]);

            String numberOfPeriods = ((String[]) searchCriteriaValueMap.get("lastModifiedNumberOfPeriods"))[0];

            String periodOption = getPeriodString(request, ((String[]) searchCriteriaValueMap.get("lastModifiedPeriods"))[0]);

            writeRelativeDateField(searchCriteriaString, fieldLabel, period, numberOfPeriods, periodOption);
        } else if (writeDateField(request, searchCriteriaString, MessageUtil.renderStringIfExists(request, "tracker",
                "search.tracker.lastModifiedDate"), "lastModifiedAfter", "lastModifiedBefore", searchCriteriaKeys,
                searchCriteriaValueMap)) {
            criteriaNumber++;
        }

        // Each stage returns the updated count, which becomes the next stage's starting count, so
        // the limit covers date flex, built-in and flex fields together.
        criteriaNumber = writeDateFlexFields(request, searchCriteriaString, searchCriteriaKeys, searchCriteriaValueMap,
                criteriaNumber, criteriaNumberlLimit);

        criteriaNumber = writeBuiltInFields(request, searchCriteriaString, searchCriteriaKeys, searchCriteriaValueMap,
                criteriaNumber, criteriaNumberlLimit, limitValueLength);

        // Must follow writeDateFlexFields, which is the only place mFlexFields is filled.
        criteriaNumber = writeFlexFields(request, searchCriteriaString, searchCriteriaValueMap, criteriaNumber,
                criteriaNumberlLimit, limitValueLength);

        // The whole summary is written in one call once every section has been built.
        ResponseUtils.write(pageContext, searchCriteriaString.toString());

        return EVAL_PAGE;
    }

    /**
     * Looks up names for the given tag ids with the current session's key; names come from the
     * values of the returned map in its iteration order, and any exception yields null.
     */
    private String[] convertTagIdToTagNames(HttpServletRequest request, String[] tagIds) {
        TagService tagService = ServiceUtil.getTagService();
        try {
            Map<String, String> tagIdNameMap = tagService.getValidTagIdNameMap(Arrays.asList(tagIds),
                    new String[] { RequestUtil.getUserSessionKey(request).getGuid() });
            return tagIdNameMap.values().toArray(new String[tagIdNameMap.size()]);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the team's title, null when the service returns no team, and an empty string when
     * the team is missing or not permitted.
     */
    private String getTeamTitle(HttpServletRequest request, String teamId) {
        String teamTitle = null;
        TeamService teamService = ServiceUtil.getTeamService();
        try {
            Team teamData = teamService.getTeamData(teamId,
                    new String[] { RequestUtil.getUserSessionKey(request).getGuid() });
            if (teamData != null) {
                teamTitle = teamData.getTitle();
            }
            return teamTitle;
        } catch (NoSuchObjectException e) {
            return "";
        } catch (PermissionDeniedException e) {
            return "";
        }
    }

    /**
     * Returns the folder title, or an empty string when the folder cannot be found; other
     * exceptions from the service propagate.
     */
    private String getFolderTitle(HttpServletRequest request, String planningFolderId) {
        try {
            FolderDO folder = getCoreService().getFolderData(new PlanningFolderKey(planningFolderId),
                    new UserSessionKey[] { RequestUtil.getUserSessionKey(request) });
            return folder.getTitle();
        } catch (NoSuchObjectException e) {
            return "";
        }
    }

    /**
     * A folder counts as valid when getFolderData returns without NoSuchObjectException for the
     * current session.
     */
    private boolean isValidPlanningFolder(HttpServletRequest request, String planningFolderId, String planningFolderPath) {
        try {
            getCoreService().getFolderData(new PlanningFolderKey(planningFolderId),
                    new UserSessionKey[] { RequestUtil.getUserSessionKey(request) });
            return true;
        } catch (NoSuchObjectException e) {
            return false;
        }
    }

    /**
     * Appends one search scope when its flag is "true" and returns true once any scope has been
     * appended by this or an earlier call. Example: inTitle and inComments true gives " in Title",
     * then the separator and " Comments".
     */
    private boolean appendSearchTextInValue(HttpServletRequest request, StringBuffer sb, String fieldName,
            Set searchCriteriaKeys, ValueMap searchCriteriaValueMap, boolean addComma) {
        boolean added = false;
        if (searchCriteriaKeys.contains(fieldName)) {
            String inTitleFieldValue = searchCriteriaValueMap.getValueString(fieldName);
            // The first true flag starts the phrase with the "in" word; any later true flag is
            // joined with the separator label instead.
            if ("true".equals(inTitleFieldValue) && !addComma) {
                sb.append(" ").append(MessageUtil.renderStringIfExists(request, "tracker", "search.tracker.in"));
                sb.append(" ").append(getFieldLabel(request, fieldName));
                added = true;
            } else if ("true".equals(inTitleFieldValue)) {
                sb.append(MessageUtil.renderStringIfExists(request, "tracker",
                        "search.tracker.list.criteria.summary.in.separator"));
                sb.append(" ").append(getFieldLabel(request, fieldName));
                added = true;
            }
        }

        // Passing the incoming flag through keeps it true after the first appended scope, even
        // when this field is absent or false.
        if (added || addComma) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Walks every criteria key once: "%to%" and "%fr%" keys are written as date ranges, and other
     * unknown keys are collected into mFlexFields. When the limit is reached the loop stops, so
     * keys later in iteration order are not collected either.
     */
    private int writeDateFlexFields(HttpServletRequest request, StringBuffer searchCriteriaString,
            Set searchCriteriaKeys, ValueMap searchCriteriaValueMap, int criteriaNumber, int criteriaNumberLimit) {
        String fieldName;
        String fieldLabel;
        Set<String> dateFieldsWritten = new HashSet<String>();
        for (Object o : searchCriteriaValueMap.keySet()) {
            if (criteriaNumber >= criteriaNumberLimit) {
                break;
            }
            fieldName = (String) o;
            // Date flex fields are keyed by "%to%" / "%fr%" followed by the field name
            if (fieldName.startsWith("%to%")) {
                criteriaNumber++;
                // The label is the key with its prefix removed, so a date flex field shows its
                // bare name.
                fieldLabel = fieldName.substring("%to%".length());
                String fromField = "%fr%" + fieldLabel;
                if (!dateFieldsWritten.contains(fromField)) {
                    writeDateField(request, searchCriteriaString, fieldLabel, fromField, fieldName, searchCriteriaKeys,
                            searchCriteriaValueMap);
                    dateFieldsWritten.add(fieldName);
                }
            } else if (fieldName.startsWith("%fr%")) {
                criteriaNumber++;
                fieldLabel = fieldName.substring("%fr%".length());
                String toField = "%to%" + fieldLabel;
                if (!dateFieldsWritten.contains(toField)) {
                    writeDateField(request, searchCriteriaString, fieldLabel, fieldName, toField, searchCriteriaKeys,
                            searchCriteriaValueMap);
                    dateFieldsWritten.add(fieldName);
                }
            } else if (!smBuiltInFields.contains(fieldName) && !smFieldLabels.containsKey(fieldName)
                    && !smDateFields.contains(fieldName) && !smIgnoreFields.contains(fieldName)) {
                mFlexFields.add(fieldName);
            }
        }
        return criteriaNumber;
    }

    /**
     * Writes one line for a date range when either bound key is present and reports whether it
     * wrote. Values are Date arrays, and only index 0 is shown, giving "from X", "to Y" or "from X
     * to Y".
     */
    private boolean writeDateField(HttpServletRequest request, StringBuffer searchCriteriaString, String fieldLabel,
            String afterField, String beforeField, Set searchCriteriaKeys, ValueMap searchCriteriaValueMap) {
        boolean fieldPresent = false;
        if (searchCriteriaKeys.contains(afterField) || searchCriteriaKeys.contains(beforeField)) {
            fieldPresent = true;

            StringBuffer fieldValueSb = new StringBuffer();
            Date[] fieldValueObject = (Date[]) searchCriteriaValueMap.get(afterField);
            boolean fromValue = false;
            if (fieldValueObject != null) {
                fieldValueSb.append(MessageUtil.renderStringIfExists(request, "common", "common.from"));
                fieldValueSb.append(" ");
                fieldValueSb.append(DateUtil.formatDisplayDate(fieldValueObject[0], request));
                fromValue = true;
            }

            fieldValueObject = (Date[]) searchCriteriaValueMap.get(beforeField);
            if (fieldValueObject != null) {
                // Adds a space only when a "from" part precedes, so a lone upper bound has no
                // leading space.
                if (fromValue) {
                    fieldValueSb.append(" ");
                }
                fieldValueSb.append(MessageUtil.renderStringIfExists(request, "common", "common.to"));
                fieldValueSb.append(" ");
                fieldValueSb.append(DateUtil.formatDisplayDate(fieldValueObject[0], request));
            }

            writeField(searchCriteriaString, fieldLabel, fieldValueSb.toString());
        }
        return fieldPresent;
    }

    /**
     * Renders present built-in fields in smBuiltInFields order and counts only those with a
     * non-empty formatted value. An "any" value formats to an empty string and is skipped without
     * being counted.
     */
    private int writeBuiltInFields(HttpServletRequest request, StringBuffer searchCriteriaString,
            Set searchCriteriaKeys, ValueMap searchCriteriaValueMap, int criteriaNumber, int criteriaNumberLimit,
            int limitValueLength) {
        Object[] fieldValueObject;
        String fieldLabel;
        String formattedFieldValue;
        // Write only the first number of criteria set for filtering
        for (Object o : smBuiltInFields) {
            String buildInFieldName = (String) o;
            if (searchCriteriaKeys.contains(buildInFieldName)) {

                // The limit is checked only for keys that are present, before formatting, so
                // absent fields never end the loop.
                if (criteriaNumber >= criteriaNumberLimit) {
                    break;
                }

                fieldValueObject = searchCriteriaValueMap.get(buildInFieldName);
                fieldLabel = getFieldLabel(request, buildInFieldName);
                formattedFieldValue = formatFieldValue(request, fieldValueObject, searchCriteriaValueMap,
                        buildInFieldName, limitValueLength, false);

                if (shouldWriteValue(formattedFieldValue)) {
                    criteriaNumber++;
                    writeField(searchCriteriaString, fieldLabel, formattedFieldValue);
                }
            }
        }
        return criteriaNumber;
    }

    /**
     * Renders the collected flex fields in the set's iteration order and counts only non-empty
     * values, stopping once the shared count reaches the limit.
     */
    private int writeFlexFields(HttpServletRequest request, StringBuffer searchCriteriaString,
            ValueMap searchCriteriaValueMap, int criteriaNumber, int criteriaNumberLimit, int limitValueLength) {
        Object[] fieldValueObject;
        String fieldLabel;
        String formattedFieldValue;
        // write only first criteria
        for (String flexField : mFlexFields) {
            if (criteriaNumber >= criteriaNumberLimit) {
                break;
            }
            fieldValueObject = searchCriteriaValueMap.get(flexField);
            fieldLabel = getFieldLabel(request, flexField);
            formattedFieldValue = formatFieldValue(request, fieldValueObject, searchCriteriaValueMap, flexField,
                    limitValueLength, true);
            if (!StringUtil.isEmpty(formattedFieldValue)) {
                criteriaNumber++;
                writeField(searchCriteriaString, fieldLabel, formattedFieldValue);
            }
        }
        return criteriaNumber;
    }

    /**
     * Release the state for garbage collection (non-Javadoc).
     *
     * @see javax.servlet.jsp.tagext.TagSupport#release()
     */
    @Override
    public void release() {
        // Resets attributes for handler reuse; mFlexFields is rebuilt at the start of doStartTag,
        // so clearing it here has no effect on later renders.
        super.release();
        mSearchCriteria = null;
        mLimitNumberCriteria = 0;
        mLimitValueLength = 0;
        mFlexFields = null;
    }

    private boolean shouldWriteValue(String fieldValue) {
        return !StringUtil.isEmpty(fieldValue);
    }

    /**
     * Given a search criterion object returns the criterion values formatted as a display string.
     */
    private String formatFieldValue(HttpServletRequest request, Object[] fieldValueObject,
            ValueMap searchCriteriaValueMap, String fieldName, int limitValueLength, boolean flexField) {
        // Formats one criterion's values. A lone "any" returns an empty string, user-id flex
        // values become usernames, release ids become "Package > Release", and known tokens become
        // bundle labels. The joined result is then cut to limitValueLength.
        String formattedValue;

        // If field has the value any, or if its flex field the value "any", we show nothing
        if ((fieldValueObject.length == 1) && "any".equals(fieldValueObject[0])
                && !"searchText".equals(fieldName)) {
            return "";
        }

        // Only the first value's prefix is checked; if it marks a user id, all values are
        // converted, and any failure falls back to the raw value string.
        if (flexField && ((String) fieldValueObject[0]).startsWith(UserType.getType().getPrefix())) {
            try {
                UserKey[] userKeys = new UserKey[fieldValueObject.length];
                for (int i = 0; i < fieldValueObject.length; i++) {
                    userKeys[i] = new UserKey((String) fieldValueObject[i]);
                }
                String[] usernames = convUserIdToUserName(request, userKeys);
                formattedValue = StringUtil.join(usernames, "; ");
            } catch (Exception e) {
                formattedValue = searchCriteriaValueMap.getValueString(fieldName);
            }
        } else {

            // Arrays.asList gives a fixed-size list backed by the array, so the set and
            // replaceInList calls below write into the array returned by get.
            List<String> list = Arrays.asList((String[]) fieldValueObject);

            if (("reportedInRelease".equals(fieldName)) || ("resolvedInRelease".equals(fieldName))) {
                try {
                    FrsService frs = ServiceUtil.getFrsService();
                    UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
                    Map<String, ReleaseRow> releasesMap = new HashMap<String, ReleaseRow>();
                    try {
                        // Release ids are mapped by guid to rows from the project's releases; a
                        // permission denial leaves the map empty, so every id shows the
                        // unknown-release label.
                        DataList<ReleaseRow> releases = frs.listProjectReleases(RequestUtil.getProjectPath(request), null, true,
                                new UserSessionKey[] { sessionKey });

                        for (ReleaseRow release : releases) {
                            releasesMap.put(release.getId().getGuid(), release);
                        }
                    } catch (RBACPermissionDeniedException e) {
                        // no read access on nay release, use empty releasesMap
                    }
                    for (int i = 0; i < list.size(); i++) {
                        String key = list.get(i);
                        // "any" is left here so that the replacement below turns it into the "any"
                        // label instead of the unknown-release label.
                        if ("any".equals(key)) {
                            continue;
                        }
                        ReleaseRow releaseRow = releasesMap.get(key);
                        // insert converted value
                        String replace;
                        if (releaseRow == null) {
                            replace = MessageUtil.renderStringIfExists(request, "tracker", "artifact.release.unknown");
                        } else {
                            replace = makeFrsHumanReadableValue(releaseRow);
                        }
                        list.set(i, replace);
                    }
                } catch (Exception e) {
                    // keep the raw values
                }
            }

            // replaceInList changes only the first matching entry, so duplicates of a token stay
            // raw.
            replaceInList(list, "any", MessageUtil.renderStringIfExists(request, "common", "filter.value.any"));

            replaceInList(list, "me", MessageUtil.renderStringIfExists(request, "tracker", "tracker.me"));

            if ("assignedTo".equals(fieldName)) {
                replaceInList(list, "nobody", MessageUtil.renderStringIfExists(request, "common", "filter.value.none"));
            } else if ("priorities".equals(fieldName)) {

                // Priority values 0 through 5 are replaced by their labels; any other number is
                // shown as is.
                for (int i = 0; i < 6; i++) {
                    replaceInList(list, String.valueOf(i), MessageUtil.renderStringIfExists(request, "tracker",
                            "artifact.priority.value." + i));
                }

            } else if ("statusTypes".equals(fieldName)) {
                replaceInList(list, "Open",
                        MessageUtil.renderStringIfExists(request, "tracker", "list.artifacts.metaStatus.Open"));
                replaceInList(list, "Close", MessageUtil.renderStringIfExists(request, "tracker",
                        "list.artifacts.metaStatus.Closed"));
            }

            formattedValue = StringUtil.join(list.toArray(new String[list.size()]), "; ");

        }

        // Empty strings mean some filtering criteria was filtered to none and should be rendered
        // none to the user
        if (StringUtil.isEmpty(formattedValue)) {
            return MessageUtil.renderStringIfExists(request, "common", "filter.value.none");
        } else {
            // Example with a limit of 50: a 60-character value is cut to 50 and gets "..", a
            // 30-character value is unchanged, and a value of exactly 50 also gets "..".
            String value = formattedValue.substring(0, Math.min(limitValueLength, formattedValue.length()));
            if (value.length() == limitValueLength) {
                value = value + "..";
            }
            return value;
        }
    }

    /**
     * Shows a release as its package title and release title joined by " > ".
     */
    private String makeFrsHumanReadableValue(ReleaseRow frsFieldValue) {
        return frsFieldValue.getPackageTitle() + " > " + frsFieldValue.getTitle();
    }

    /**
     * Looks up all ids in one call and returns usernames in the order the user service lists them.
     * It throws NoSuchObjectException naming the first id when nothing is found, or naming one of
     * the missing ids when the counts differ; an empty or null input returns an empty array.
     */
    public String[] convUserIdToUserName(HttpServletRequest request, UserKey[] userkeys)
            throws NoSuchObjectException {

        if (userkeys == null || userkeys.length < 1) {
            return new String[0];
        }

        // Map the User Object ids to their String representation.
        String[] userIds = new String[userkeys.length];
        for (int i = 0; i < userIds.length; i++) {
            userIds[i] = userkeys[i].getGuid();
        }

        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());

        // Wrap the client user session object that has been passed in an array
        // of the server user session objects.
        UserSessionKey[] keys = new UserSessionKey[] { sessionKey };

        UserList userList = ServiceUtil.getUserService().listUsersByIds(userIds, keys);

        if (userList == null || userList.size() < 1) {
            // With no users found at all, the first requested id is reported.
            throw new NoSuchObjectException(userIds[0]);
        } else if (userList.size() != userIds.length) {

            // There are users in the array of ids that don't exist in the db.
            // Carefully find out which ones.
            HashSet<String> foundUsers = new HashSet<String>();
            for (Object anUserList : userList) {
                UserRow userRow = (UserRow) anUserList;
                foundUsers.add(userRow.getId().getGuid());
            }

            HashSet<String> badUsers = new HashSet<String>();
            for (String userId : userIds) {
                if (!foundUsers.contains(userId)) {
                    badUsers.add(userId);
                }
            }

            // Throw an exception. Not very friendly but it is expected that
            // there'd be lower levels that should protect the repository from
            // reaching this state.
            throw new NoSuchObjectException((badUsers.toArray(new String[badUsers.size()]))[0]);

        } else {
            // Everything's ok. We found each user by its ID. Return the
            // usernames.
            String[] usernames = new String[userList.size()];
            for (int i = 0; i < userList.size(); i++) {
                UserRow row = (UserRow) userList.get(i);
                usernames[i] = row.getUsername();
            }
            return usernames;
        }
    }

    /**
     * Same markup as writeField, but the value is the escaped option, count and unit joined by
     * single spaces, e.g. "within the last 5 days".
     */
    private void writeRelativeDateField(StringBuffer searchCriteriaString, String fieldLabel, String period,
            String numberOfPeriod, String periodOption) {
        // The escaped label serves as both the id and the text of the label span, and with "_v"
        // appended as the id of the value span.
        String label = StringEscapeUtils.escapeHtml4(fieldLabel);
        searchCriteriaString.append("<span class=\"fieldLabel_gray\" id=\"");
        searchCriteriaString.append(label).append("\">").append(label).append(":</span>&nbsp;");
        searchCriteriaString.append("<span class=\"fieldValue\" id=\"");
        searchCriteriaString.append(label).append("_v\">");
        searchCriteriaString.append(StringEscapeUtils.escapeHtml4(period));
        searchCriteriaString.append(" ");
        searchCriteriaString.append(StringEscapeUtils.escapeHtml4(numberOfPeriod));
        searchCriteriaString.append(" ");
        searchCriteriaString.append(StringEscapeUtils.escapeHtml4(periodOption));
        searchCriteriaString.append("<br/>");
    }

    /**
     * Emits a label span, a non-breaking space and a value span ending in a line break; both label
     * and value are HTML-escaped before they are appended.
     */
    private void writeField(StringBuffer searchCriteriaString, String fieldLabel, String formattedFieldValue) {
        String label = StringEscapeUtils.escapeHtml4(fieldLabel);
        searchCriteriaString.append("<span class=\"fieldLabel_gray\" id=\"");
        searchCriteriaString.append(label).append("\">").append(label).append(":</span>&nbsp;");
        searchCriteriaString.append("<span class=\"fieldValue\" id=\"");
        searchCriteriaString.append(label).append("_v\">");
        searchCriteriaString.append(StringEscapeUtils.escapeHtml4(formattedFieldValue));
        searchCriteriaString.append("<br/>");
    }

    /**
     * Replaces only the first occurrence; a missing token leaves the list unchanged.
     */
    private void replaceInList(List<String> list, String stringToReplace, String newString) {
        int index = list.indexOf(stringToReplace);
        if (index >= 0) {
            list.set(index, newString);
        }
    }

    /**
     * Get the period string from the period option value.
     *
     * @param option a period option
     * @return the string representing the period.
     */
    private String getPeriodString(HttpServletRequest request, String option) {
        // Maps days, weeks, months or years to their labels; any other option returns null.
        String result = null;
        if (option.equals("days")) {
            result = MessageUtil.renderStringIfExists(request, "tracker", "search.tracker.period.days");
        } else if (option.equals("weeks")) {
            result = MessageUtil.renderStringIfExists(request, "tracker", "search.tracker.period.weeks");
        } else if (option.equals("months")) {
            result = MessageUtil.renderStringIfExists(request, "tracker", "search.tracker.period.months");
        } else if (option.equals("years")) {
            result = MessageUtil.renderStringIfExists(request, "tracker", "search.tracker.period.years");
        }
        return result;
    }

    /**
     * Get the period option string from the period option value.
     *
     * @param periodOption a period option
     * @return the string option.
     */
    private String getPeriodOptionString(HttpServletRequest request, String periodOption) {
        // Only withinTheLast and beforeTheLast are mapped; any other option returns null.
        String result = null;
        if (periodOption.equals("withinTheLast")) {
            result = MessageUtil.renderStringIfExists(request, "tracker", "search.tracker.period.option.withinTheLast");
        } else if (periodOption.equals("beforeTheLast")) {
            result = MessageUtil.renderStringIfExists(request, "tracker", "search.tracker.period.option.beforeTheLast");
        }
        return result;
    }

    /**
     * Used by both folder lookups so they share one way of reaching the core service.
     */
    private static CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }
}
