/*
 * Works out which fields of a tracker's layout a status transition hides and which stay visible,
 * and returns them as JSON with an alert text. The tracker comes from the request's folder path.
 * The starting status is the artifact's current status, or the new-artifact wildcard when no
 * `artifactId` is given. The target is the `toStatus` parameter, or the any-value wildcard. If no
 * transition with an id exists for that exact pair, the lookup is retried with the any-value
 * target. `getJson` then matches each layout entry by guid or by name against the transition's
 * hidden list.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.field.service.FolderLayoutService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FolderLayoutDO;
import com.jalvinex.sf.server.services.field.TransitionConstants;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class GetHiddenFieldsAction extends AbstractAction {

    @Override
    public ActionForward protectedExecute(
            ActionMapping actionMapping,
            ActionForm actionForm,
            HttpServletRequest request,
            HttpServletResponse httpServletResponse) throws Exception {

        UserSessionKey sessionKey = getSessionKey();
        FolderPath folderPath = RequestUtil.getFolderPath( request );
        TrackerService trackerService = ServiceUtil.getTrackerService();
        FieldService fieldService = ServiceUtil.getFieldService();
        FolderLayoutService folderLayoutService = ServiceUtil.getFolderLayoutService();
        CoreService coreService = ServiceUtil.getCoreService();
        // The folder key resolved from the request path serves as the tracker key for both the
        // layout and the status-field lookups.
        FolderKey trackerKey = coreService.getFolderKey(folderPath,
                new UserSessionKey[] { getSessionKey() } );
        List<FolderLayoutDO> folderLayoutDOS =
                folderLayoutService.getFolderLayout(trackerKey, new UserSessionKey[] {sessionKey});
        FieldDO statusField = fieldService.getFieldData(
                trackerKey, "status",
                new UserSessionKey[] { getSessionKey() } );
        // Status value names map to their keys, so names from the request and the artifact can be
        // turned into transition endpoints. A name that is not in the map yields a null key.
        Map<String, FieldValueKey> statusFieldIdMap = getStatusFieldIdMap(statusField.getFieldValues());
        String toStatus = request.getParameter( "toStatus" );
        String artifactId = request.getParameter( "artifactId" );
        String fromStatus = null;

        // An empty or missing `artifactId` means the artifact is being created, so `fromStatus`
        // stays null.
        if(!StringUtil.isEmpty(artifactId)){
            ArtifactDO artifact = trackerService.getArtifactData( new ArtifactKey( artifactId ),
                    false, new UserSessionKey[] { getSessionKey() } );
            fromStatus = artifact.getStatus();
        }

        FieldValueKey fromStatusKey = (fromStatus==null)?
                TransitionConstants.WILDCARD_VALUE_NEW:statusFieldIdMap.get( fromStatus );
        FieldValueKey toStatusKey = (toStatus==null)?
                TransitionConstants.WILDCARD_VALUE_ANY:statusFieldIdMap.get( toStatus );

        TransitionData transition = fieldService.getTransition(
                statusField.key(), fromStatusKey, toStatusKey, new UserSessionKey[]{getSessionKey()});

        // An empty id means no transition exists for this pair. For example, `Open` to `Closed`
        // with no such transition is retried as `Open` to any. The `!=` compares key references,
        // so the retry is skipped only when both keys are the same object, such as both null.
        if ( StringUtil.isEmpty(transition.getId() ) && fromStatusKey != toStatusKey ) {
            transition = fieldService.getTransition(
                    statusField.key(), fromStatusKey, TransitionConstants.WILDCARD_VALUE_ANY,
                    new UserSessionKey[]{getSessionKey()});
        }

        request.setAttribute( "json", getJson(folderLayoutDOS, transition, request)  );
        return findForward( actionMapping, "json" );
    }

    /**
     * Duplicate value names leave the last key seen in the map. The raw `Map` return type is what
     * lets the caller assign it to a typed map.
     */
    private Map getStatusFieldIdMap(FieldValueDO[] statusFieldValues) {
        Map<String, FieldValueKey> statusFieldIdMap = new HashMap<String, FieldValueKey>();
        for (FieldValueDO fieldValue : statusFieldValues) {
            statusFieldIdMap.put(fieldValue.getValue(), fieldValue.key() );
        }
        return statusFieldIdMap;
    }

    private String getJson(List<FolderLayoutDO> folderLayoutDOS, TransitionData transition, HttpServletRequest request) {
        JSONObject jsonObject = new JSONObject();
        JSONArray hiddenFieldArray = new JSONArray();
        List<String> hiddenFieldList;
        // Hidden entries may be field guids or, for new artifacts, field names. The matching below
        // therefore checks both forms.
        String[] hiddenFields = transition.getHiddenFields();

        // A null or empty hidden list becomes an empty list, so the `contains` checks below work
        // without null tests.
        if (hiddenFields != null && hiddenFields.length > 0) {
            hiddenFieldList = Arrays.asList(hiddenFields);
            for (String hiddenField : hiddenFields) {
                hiddenFieldArray.add(hiddenField);
            }
        } else {
            hiddenFieldList = new ArrayList<String>();
        }

        JSONArray visibleFieldArray = new JSONArray();
        // Each layout entry is identified by guid when it has a field id and by name otherwise. It
        // counts as visible when that identifier is not in the hidden list.
        for (FolderLayoutDO field : folderLayoutDOS) {
            if(field.getFieldId() != null){
                if (!hiddenFieldList.contains(field.getFieldId().getGuid())) {
                    visibleFieldArray.add(field.getFieldId().getGuid());// visible fields
                }
            }else {
                if (!hiddenFieldList.contains(field.getFieldName())) {
                    visibleFieldArray.add(field.getFieldName());// visible fields
                }
            }
        }

        List<String> hiddenFieldValues = new ArrayList<String>();
        for (FolderLayoutDO field : folderLayoutDOS) {
            // The name is tested even when a field id exists, so a field hidden by either form is
            // caught. Its label comes from `getFieldValueFromProperty`.
            if ((field.getFieldId() != null && hiddenFieldList.contains(field.getFieldId().getGuid())) ||
                    hiddenFieldList.contains(field.getFieldName())) {  //for add artifacts, input will be fieldName instead of fieldId !
                hiddenFieldValues.add(getFieldValueFromProperty(field.getFieldName(), request));//hiddenFields
            }
        }

        // The alert is a localized prefix, then ` : ` and a newline, then the labels joined by
        // commas. For example, labels `Priority` and `Owner` give the prefix followed by
        // `Priority, Owner`. With nothing hidden, only the prefix and separator remain.
        final String hiddenField = MessageUtil.renderString(
                request, "tracker","warning.list.artifacts.hiddenFields_hide" ) +
                        " : \n" + StringUtils.join(hiddenFieldValues,", ");
        // Because `JSONArray` is a `List`, the variable can be reused to wrap the alert as a
        // one-element array.
        hiddenFieldValues = new JSONArray();
        hiddenFieldValues.add(hiddenField);
        jsonObject.put("hiddenFields", hiddenFieldArray);
        jsonObject.put("visibleFields", visibleFieldArray);
        jsonObject.put("hiddenFieldAlertMsg", hiddenFieldValues);
        return jsonObject.toJSONString();
    }

    private String getFieldValueFromProperty(String name, HttpServletRequest request) {
        // Looks up the message key `Artifact.` plus the field name in the tracker application's
        // messages. When no such entry exists, the raw field name is returned.
        final String fieldName = MessageUtil.renderStringIfExists(request,
                TrackerApplication.getName(), "Artifact." + name );
        return (fieldName == null)?name:fieldName;
    }
}
