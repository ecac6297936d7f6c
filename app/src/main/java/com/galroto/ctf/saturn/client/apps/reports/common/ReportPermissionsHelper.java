/*
 * Works out which view operations a user must hold to see a report, and whether their licenses
 * allow its report type. getAssociatedObjectsPermissions gathers operations from three sources: a
 * fixed mapping from report type id, the report category, and the object kinds named in the form
 * config's JSON fields. The two static maps are filled once at class load and only read
 * afterwards. getDatamartViewPermission returns a new one-element set, and
 * hasLicenseTypePermission checks a license list against the report type's required-product flags.
 */
package com.galroto.ctf.saturn.client.apps.reports.common;

import com.galroto.ctf.common.server.report.domain.ReportTypeMetaData;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.common.server.types.ReportCategory;
import com.galroto.ctf.common.server.types.ReportType;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.types.DatamartAppFolderType;
import com.jalvinex.sf.server.types.PackageType;
import com.jalvinex.sf.server.types.PageAppFolderType;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.ReleaseType;
import com.jalvinex.sf.server.types.RepositoryType;
import com.jalvinex.sf.server.types.TaskType;
import com.jalvinex.sf.server.types.TrackerType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ReportPermissionsHelper {
    /**
     * Maps a report type value to the view operation it needs; only tracker and task report types
     * have an entry, so other types add nothing from this map.
     */
    private final static Map<String, Operation> TYPE_PERMISSION_MAP = new HashMap<>();
    static {
        TYPE_PERMISSION_MAP.put(ReportType.Tracker.getValue(), TrackerType.CATEGORY_VIEW.VIEW);
        TYPE_PERMISSION_MAP.put(ReportType.Task.getValue(), TaskType.CATEGORY_VIEW.VIEW);
    }

    /**
     * Keys are the "object" strings found in form config fields. The keys tracker, plan and team
     * share the tracker view operation, and because results go into a Set they collapse to one
     * entry.
     */
    private final static Map<String, Operation> OBJECTS_PERMISSION_MAP;
    static {
        OBJECTS_PERMISSION_MAP = new HashMap<String, Operation>();
        OBJECTS_PERMISSION_MAP.put("tracker", TrackerType.CATEGORY_VIEW.VIEW);
        OBJECTS_PERMISSION_MAP.put("plan", TrackerType.CATEGORY_VIEW.VIEW);
        OBJECTS_PERMISSION_MAP.put("reps", RepositoryType.CATEGORY_VIEW.VIEW);
        OBJECTS_PERMISSION_MAP.put("proj", ProjectType.CATEGORY_VIEW.VIEW);
        OBJECTS_PERMISSION_MAP.put("rel", ReleaseType.CATEGORY_VIEW.VIEW);
        OBJECTS_PERMISSION_MAP.put("pkg", PackageType.CATEGORY_VIEW.VIEW);
        OBJECTS_PERMISSION_MAP.put("team", TrackerType.CATEGORY_VIEW.VIEW);
    }

    private static final String FIELDS = "fields";
    private static final String OBJECT = "object";

    public static Set<Operation> getAssociatedObjectsPermissions(ReportTypeMetaData reportTypeMetaData) {
        Set<Operation> permissions = new HashSet<>();
        String reportTypeId = reportTypeMetaData.getReportType().getId();
        // A type id with no mapping adds nothing, so no null element enters the set.
        if (reportTypeId != null && TYPE_PERMISSION_MAP.get(reportTypeId) != null) {
            permissions.add(TYPE_PERMISSION_MAP.get(reportTypeId));
        }
        String categoryId = reportTypeMetaData.getReportCategory().getId();
        // Every category except activity and table reports also needs the page folder view; a null
        // category id adds nothing.
        if (categoryId != null && !((categoryId.equals(ReportCategory.ActivityReports.getValue())) ||
                (categoryId.equals(ReportCategory.TableReports.getValue())))) {
            permissions.add(PageAppFolderType.CATEGORY_VIEW.VIEW);
        }
        if (reportTypeMetaData.getFormConfig() != null) {
            try {
                // The form config is a JSON string, parsed fresh on each call, and is expected to
                // hold a "fields" array of objects.
                JSONObject formConfig = (JSONObject) new JSONParser().parse(reportTypeMetaData.getFormConfig());
                JSONArray fields = (JSONArray) formConfig.get(FIELDS);
                for (Object fieldEntry : fields) {
                    JSONObject field = (JSONObject) fieldEntry;
                    String fieldObject = (String) field.get(OBJECT);
                    // Fields with no "object" key or an unknown one are ignored. For example,
                    // fields with objects "plan", "team" and "reps" yield two entries: the tracker
                    // view and the repository view.
                    if (fieldObject != null && OBJECTS_PERMISSION_MAP.containsKey(fieldObject)) {
                        permissions.add(OBJECTS_PERMISSION_MAP.get(fieldObject));
                    }
                }
            } catch (ParseException e) {
                // an unparsable form config adds no object permissions
            }
        }
        return permissions;
    }

    public static Set<Operation> getDatamartViewPermission() {
        Set<Operation> permissions = new HashSet<Operation>();
        permissions.add(DatamartAppFolderType.CATEGORY_VIEW.VIEW);
        return permissions;
    }
    
    public static boolean hasLicenseTypePermission(ReportTypeMetaData metaData, List<LicenseType> licenseTypes) {
        com.galroto.ctf.common.server.report.domain.ReportType rType = metaData.getReportType();
        
        // All four product checks must pass together, and a null list fails outright. ALM is
        // satisfied by ALM or TRACKERS, and SCM by SCM, VC or ALM. DevOps and collaboration each
        // need their own license. For example, an SCM-required type passes with [ALM], while a
        // DevOps-required type fails with [ALM, SCM].
        if (licenseTypes != null &&
           (!rType.isAlmRequired() || (licenseTypes.contains(LicenseType.ALM) || licenseTypes.contains(LicenseType.TRACKERS))) &&
           (!rType.isScmRequired() || (licenseTypes.contains(LicenseType.SCM) || licenseTypes.contains(LicenseType.VC) || licenseTypes.contains(LicenseType.ALM))) &&
           (!rType.isDevOpsRequired() || licenseTypes.contains(LicenseType.DEVOPS)) &&
           (!rType.isCollabRequired() || licenseTypes.contains(LicenseType.COLLABORATION))) {
            return true;
        }
        return false;
    }
}
