/*
 * Serves the list of trackers that a project offers for boards, each as a map of display and field
 * data for the client. execute resolves the project from the Mercury path in the request body and
 * loads its trackers. For each tracker it records the id, folder path, title and icon details, its
 * status values, and its enabled effort fields with localized labels. getAllEffortValues builds
 * the effort list, and setDefaultEffortFields then scans it to pick the default effort and points
 * field ids. Empty input yields an empty list, while a missing object or denied permission yields
 * null.
 */
package com.galroto.ctf.saturn.client.apps.tracker;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.field.FieldData;
import com.galroto.ctf.dataobject.field.FieldValueData;
import com.galroto.ctf.dataobject.tracker.TrackerData;
import com.galroto.ctf.saturn.client.apps.common.JSONServlet;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/ctf-api/tracker/getTrackersList")
public class GetTrackersList extends JSONServlet<String, List> {
    private static final long serialVersionUID = -7325107895090935225L;

    /**
     * Image path used when a tracker's icon is null.
     */
    public static final String DEFAULT_IMAGE_PATH =
            "/sf-images/misc/transparent.png";

    /** The base path for tracker icon images. The icon name should be appended
    to this to construct the full icon path. */
    public static final String BASE_IMAGE_PATH = "/sf-images/tracker/icons/";

    @Inject
    private TrackerService trackerService;
    
    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    @Inject
    private CoreService coreService;

    public GetTrackersList() {
        super(String.class);
    }

    @Override
    public List<Object> execute(final HttpServletRequest req,
            final HttpServletResponse resp, String in, Session session) {
        List trackerList = new ArrayList();

        // A null or empty project path returns an empty list without calling any service.
        if (in == null || in.isEmpty()) {
            return trackerList;
        }
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(req);
        try {
        	ConfigurationDO configuration = configurationHelperBean.getConfiguration();
        	// The locale is taken from the request and the system configuration and is used only
        	// to localize effort field labels.
        	Locale locale = RequestUtil.getLocale(req, configuration);
            List<TrackerData> trackersList = trackerService
                    .getTrackersForBoards(coreService.getProjectKey(
                                          ProjectPath.fromMercury(in), 
                                          new UserSessionKey[] {sessionKey}),
                                          true,
                                          new UserSessionKey[] { sessionKey });
            for (TrackerData trackerData : trackersList) {

                Map trackerMap = new HashMap();
                // The keys id, value and text hold the tracker id, its folder path and its title.
                trackerMap.put("id", trackerData.getId());
                trackerMap.put("value", trackerData.getFolderPathString());
                trackerMap.put("text", trackerData.getTitle());
                String trackerIcon = trackerData.getIcon();
                trackerMap.put("icon", trackerIcon);
                if (!StringUtil.isEmpty(trackerIcon)) {
                    // iconText turns the icon file name into readable text by cutting at the first
                    // dot and replacing underscores, so "red_bug.png" becomes "red bug".
                    trackerIcon = trackerIcon.substring(0, trackerIcon.indexOf('.'));
                    trackerIcon = trackerIcon.replace('_', ' ');
                }
                trackerMap.put("iconText", trackerIcon);
                // Reloaded because trackerIcon was rewritten above, and iconPath needs the raw
                // file name.
                trackerIcon = trackerData.getIcon();
                // Only a null icon falls back to the default image; "red_bug.png" gives
                // "/sf-images/tracker/icons/red_bug.png".
                trackerMap.put("iconPath", (trackerIcon != null) ? BASE_IMAGE_PATH + trackerIcon : DEFAULT_IMAGE_PATH);
                //set status field details
                SimpleField statusField = new SimpleField();
                statusField.setName("status");
                statusField.setFieldValues(getAllStatuses(trackerData.getStatusValues()));
                trackerMap.put("statusDetails", statusField);
                //set effort field details
                trackerMap.put("effortDetails", getAllEffortValues(trackerData.getEffortFields(), locale));
                // Must follow the put above, since it reads the effort list back from the map; it
                // adds the default id keys only when matching fields exist.
                setDefaultEffortFields(trackerMap, (List<SimpleField>) trackerMap.get("effortDetails"));
                trackerList.add(trackerMap);
            }
        } catch (NoSuchObjectException e) {
            // Each of these failures returns null rather than the partial list, so null and an
            // empty list mean different outcomes.
            return null;
        } catch (RBACPermissionDeniedException e) {
            return null;
        } catch (PermissionDeniedException e){ 
        	return null;
        }

        return trackerList;
    }
    
    private List<SimpleFieldValue> getAllStatuses(List<FieldValueData> statusValues) {
        List<SimpleFieldValue> statusList = new ArrayList<SimpleFieldValue>();
        SimpleFieldValue statusField = null;
        // Copies each status's id and value in the given order, without filtering out empty
        // values.
        for (FieldValueData statusValue : statusValues) {
            statusField = new SimpleFieldValue();
            statusField.setFieldValueId(statusValue.getId());
            statusField.setValue(statusValue.getValue());
            statusList.add(statusField);
        }
        return statusList;
    }       

    private void setDefaultEffortFields(Map<String, String> trackerMap, List<SimpleField> effortFields) {
        for (SimpleField effortField : effortFields) {
            // Only the names "estimatedEffort" and "points" set defaults; if either name appears
            // twice, the later field wins, and the "none" entry's empty name never matches.
            if (effortField.getName().equals("estimatedEffort")) {
                trackerMap.put("defaultEffortFieldId", effortField.getFieldId());
            } else if (effortField.getName().equals("points")) {
                trackerMap.put("defaultPointsFieldId", effortField.getFieldId());
            }
        }
    }
    
    /**
     * Get set of effort fields for the tracker
     * @param effortFields
     * @param locale
     * @return enabled effort fields plus a "none" entry, sorted by name
     */
    private List<SimpleField> getAllEffortValues(List<FieldData> effortFields, Locale locale) {
        // Maps each known effort field name to its message key for localization.
        Map<String, String> efforti18nKey = new HashMap<String, String>();
        String defaultNoneFieldText = Localizer.getLocalizedCommonString("common.none", locale);
        efforti18nKey.put("actualEffort", "Artifact.actualEffort");
        efforti18nKey.put("estimatedEffort", "Artifact.estimatedEffort");
        efforti18nKey.put("remainingEffort", "Artifact.remainingEffort");
        efforti18nKey.put("points", "Artifact.points");
        List<SimpleField> effortList = new ArrayList<SimpleField>();
        SimpleField simpleField = null;
        // A "none" choice with empty id and name and a localized description is always included,
        // even when every effort field is disabled.
        SimpleField noneEffortField = new SimpleField();
        noneEffortField.setFieldId("");
        noneEffortField.setName("");
        noneEffortField.setDescription(defaultNoneFieldText);
        effortList.add(noneEffortField);
        for (FieldData field : effortFields) {
            // Disabled effort fields are left out of the choices.
            if (!field.isDisabled()) {
                simpleField = new SimpleField();
                simpleField.setFieldId(field.getId());
                simpleField.setName(field.getName());
                // The description is looked up among the tracker application's strings, using the
                // key mapped from the field name.
                simpleField.setDescription(Localizer.getLocalizedApplicationString(efforti18nKey.get(field.getName()), null, "tracker", locale) );
                effortList.add(simpleField);
            }
        }
        Comparator<SimpleField> simpleFieldComparator = new Comparator<SimpleField>() {

            @Override
            public int compare(SimpleField o1, SimpleField o2) {
                // Sorting by name with String.compareTo puts the empty-named "none" entry first,
                // giving for example "", "actualEffort", "estimatedEffort", "points",
                // "remainingEffort".
                return o1.getName().compareTo(o2.getName());
            }           
        };
        Collections.sort(effortList, simpleFieldComparator);
        return effortList;
    }
}
