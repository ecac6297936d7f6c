/*
 * Renders one cell of an artifact list. A caller sets the row, the column name and optionally the
 * disabled-field map, calls computeColumnDisabled, and then reads getRenderedColumn for display
 * text or getFlexUserColumnValues for ids and flags. Display text is built from comma-joined user
 * or multiselect flex values, or from an ArtifactDetailRow getter found by reflection. Dates are
 * formatted with the request's pattern and time zone. Disabled columns and rendering failures
 * inside the reflection step give an empty string.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.struts.SfActionServlet;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.server.services.field.UserValueDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailListFilter;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.services.tracker.ArtifactRow;
import com.jalvinex.sf.server.types.ValueMap;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class ArtifactColumnRenderer {
    private static final String EMPTY = "";
    private ArtifactRow mRow;
    private String mColumnName;
    /**
     * Keyed by folder GUID; each value is the set of column names disabled for rows in that
     * folder.
     */
    private Map mDisabledFieldMap;
    /**
     * This value defaults to false when field is first rendered. This boolean
     * will be set to true in computeColumnDisabled() if the field is
     * permission-disabled.
     */
    private boolean mIsDisabled = false;

    public void setDisabledColumnsMap(Map disabledColumnsMap) {
        mDisabledFieldMap = disabledColumnsMap;
    }

    /**
     * Looks up, based on the artifact folder id of the row, if this field
     * should be permission-disabled or not.
     */
    public void computeColumnDisabled() {
        // Any missing input leaves the field enabled; the flag is only updated here, so this must
        // run after setRow and setColumnName.
        if (mRow == null || mColumnName == null || mDisabledFieldMap == null) {
            mIsDisabled = false;
            return;
        }
        Set<String> disabledFieldSet = (Set<String>) mDisabledFieldMap.get(mRow
                .getFolderId().getGuid());
        // When the row's folder has no entry, the field is not disabled.
        mIsDisabled = disabledFieldSet != null && disabledFieldSet.contains(mColumnName);
    }

    public boolean getIsDisabled() {
        return mIsDisabled;
    }

    public String getColumnName() {
        return mColumnName;
    }

    public void setColumnName(String columnName) {
        mColumnName = columnName;
    }

    public ArtifactRow getRow() {
        return mRow;
    }

    public void setRow(ArtifactRow row) {
        mRow = row;
    }

    public String getRenderedColumn() {
        String result = EMPTY;
        ArtifactDetailListFilter filterable = new ArtifactDetailListFilter();

        // Checked first, so a disabled column renders empty even when the row holds a value.
        if (getIsDisabled() || mColumnName == null || mRow == null) {
            // return the empty string
        } else if (mColumnName.startsWith("user-")) {
            // The text after user- names the flex field; for example, user-reviewer reads reviewer
            // from the row's user values.
            String fieldUser = mColumnName.substring("user-".length());

            // User and multiselect columns need an ArtifactDetailRow; any other ArtifactRow throws
            // ClassCastException, which these branches do not catch.
            ValueMap vm = ((ArtifactDetailRow) mRow).getUser();
            StringBuffer usersValue = new StringBuffer();
            if (vm != null && !vm.isEmpty()) {
                Object[] users = vm.get(fieldUser);
                for (int i = 0; users != null && i < users.length; i++) {
                    if (i != 0) {
                        usersValue.append(",");
                    }
                    // Full names are joined with commas and no spaces, so two users give
                    // name1,name2; a missing field gives an empty string.
                    usersValue.append(((UserValueDO) users[i]).getFullName());
                }
            }
            result = usersValue.toString();
        } else if (mColumnName.startsWith("multiselect-")) {
            String fieldMulti = mColumnName.substring("multiselect-".length());

            ValueMap vm = ((ArtifactDetailRow) mRow).getMultiselect();
            StringBuffer valuesText = new StringBuffer();
            if (vm != null && !vm.isEmpty()) {
                Object[] values = vm.get(fieldMulti);
                for (int i = 0; values != null && i < values.length; i++) {
                    if (i != 0) {
                        valuesText.append(",");
                    }
                    valuesText.append(values[i]);
                }
            }
            result = valuesText.toString();
        } else {
            // Column names map to getters by capitalizing the first letter, so submittedDate
            // becomes getSubmittedDate; an empty name throws here, outside the try.
            String methodName = "get" + Character.toUpperCase(mColumnName.charAt(0))
                    + mColumnName.substring(1);

            Class artifactClass = ArtifactDetailRow.class;
            try {
                // A missing getter, a row that is not an ArtifactDetailRow, or a null return all
                // end in the catch below and render empty.
                Method method = artifactClass.getMethod(methodName, (Class[]) null);
                Object methodResult = method.invoke(mRow, (Object[]) null);
                result = methodResult.toString();
                // Tag names from the map's values are joined with commas and the trailing comma is
                // removed, so tags a and b give a,b; an empty map makes the delete throw and the
                // cell renders empty.
                if ("tags".equals(mColumnName)) {
                    Map<String, String> tagsMap = (Map<String, String>) methodResult;
                    StringBuffer tagBuffer = new StringBuffer();
                    tagsMap.values().forEach(tagName -> {
                        tagBuffer.append(tagName+",");
                    });
                    tagBuffer.delete(tagBuffer.length()-1,tagBuffer.length());
                    result = tagBuffer.toString();
                }
                // Flex date fields use DateUtil.formatDisplayDate, and other date-filterable
                // columns use the local formatter; both take the current request from
                // SfActionServlet.
                if (filterable.isDateFlexField(mColumnName)) {
                    result = DateUtil.formatDisplayDate(((Date) methodResult),
                            SfActionServlet.getRequest());
                } else if (filterable.isDateFilterable(mColumnName)) {
                    result = formatDisplayDate(((Date) methodResult),
                            SfActionServlet.getRequest());
                }
            } catch (Exception e) {
                result = EMPTY;
            }
        }
        return result;
    }

    /**
     * Returns stored values rather than display text: user GUIDs for user flex columns, planning
     * folder and team GUIDs, and autosumming flags for effort and points columns; other columns
     * give an empty string. Neither the column name nor the row is checked for null here.
     */
    public String getFlexUserColumnValues() {
        if (mColumnName.startsWith("user-")) {
            String fieldUser = mColumnName.substring("user-".length());

            ValueMap vm = ((ArtifactDetailRow) mRow).getUser();
            StringBuffer usersValue = new StringBuffer();
            if (vm != null && !vm.isEmpty()) {
                Object[] users = vm.get(fieldUser);
                for (int i = 0; users != null && i < users.length; i++) {
                    if (i != 0) {
                        usersValue.append(",");
                    }
                    usersValue.append(((UserValueDO) users[i]).getUserKey().getGuid());
                }
            }
            return usersValue.toString();
        } else if (mColumnName.equalsIgnoreCase("planningFolderTitle")) {
            String planningFolderId = "";
            if (mRow.getPlanningFolderId() != null)
                planningFolderId = mRow.getPlanningFolderId().getGuid();
            return planningFolderId;
        } else if (mColumnName.equalsIgnoreCase("actualEffort") || mColumnName.equalsIgnoreCase("estimatedEffort")
                || mColumnName.equalsIgnoreCase("remainingEffort")) {

            // A null autosumming value counts as false.
            boolean autoSummingValue;
            if (mRow.getAutosumming() != null)
                autoSummingValue = mRow.getAutosumming();
            else
                autoSummingValue = false;
            if (autoSummingValue)
                return "true";
            else
                return "false";
        } else if (mColumnName.equalsIgnoreCase("teamTitle")) {
            String teamId = "";
            if (mRow.getTeamId() != null)
                teamId = mRow.getTeamId().getGuid();
            return teamId;
        } else if ("points".equalsIgnoreCase(mColumnName)) {
            // Points return the autosumming points value as text, or false when it is null.
            return (mRow.getAutoSummingPoints() != null) ? mRow.getAutoSummingPoints().toString() : "false";
        } else {
            return "";
        }
    }

    /**
     * Ignores its argument; the cell text always comes from getRenderedColumn.
     */
    public void setRenderedColumn(String dummy) {
        // do nothing
    }

    /**
     * A new SimpleDateFormat is built on each call from the request's date pattern and display
     * time zone, so no formatter instance is shared between calls.
     */
    private static String formatDisplayDate(Date date, HttpServletRequest request) {
        if (date == null) {
            return EMPTY;
        }

        String datePattern = DateUtil.getDatePattern(request, null);
        DateFormat formatter = new SimpleDateFormat(datePattern);
        formatter.setTimeZone(DateUtil.getDisplayTimezone(request));
        return formatter.format(date);
    }
}
