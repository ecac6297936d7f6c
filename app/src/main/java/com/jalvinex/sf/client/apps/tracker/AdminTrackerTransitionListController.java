/*
 * Builds the model for the tracker's status-transition list page. It loads the tracker's "status"
 * field and its transitions, gives any transition without a display order the largest integer, and
 * sorts the list. Each transition then adds to several maps: the from value, mapped to an ordered
 * map from each to value to its comma-joined role labels; value ids mapped to display names; and
 * required and hidden field names keyed by "from:to". Finally it reorders the outer map so New
 * comes first, followed by status values in field order, publishes everything as request
 * attributes and disables filtering. A TrackerDO must already be stored under the "trackerData"
 * request attribute.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.field.service.FieldService;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.util.FieldUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.listing.DataListSortOrder;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.TransitionConstants;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.NamedValue;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class AdminTrackerTransitionListController implements Controller
{
    public static final String TRANSITION_LIST = "transitionList";

    /**
     * Display order given to transitions that have none before sorting.
     */
    public static final Integer MAX_INTEGER_VALUE = new Integer(Integer.MAX_VALUE);

    public void perform(ComponentContext tileContext, HttpServletRequest request,
                        HttpServletResponse response, ServletContext servletContext)
            throws ServletException, IOException
    {
        // The controller cannot run without a tile context, so it fails at once with a system
        // exception.
        if (tileContext == null)
        {
            throw new SfSystemException();
        }

        final UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
        // This is placed by earlier request handling. If the attribute is missing, the first
        // trackerDO.key() call fails.
        final TrackerDO trackerDO = (TrackerDO)request.getAttribute("trackerData");

        FieldService fieldService = ServiceUtil.getFieldService();

        // Get status field data.
        final FieldDO statusField;
        try
        {
            statusField =
                fieldService.getFieldData(trackerDO.key(), "status", new UserSessionKey[]{sessionKey});
        }
        catch (NoSuchObjectException e)
        {
            // A tracker without a status field cannot show transitions, so this is reported as a
            // system error that carries the tracker's guid.
            throw new SfSystemException("Status field not found in tracker " +
                                        trackerDO.getId().getGuid());
        }

        List<TransitionData> transitionList =
            fieldService.listTransitions(statusField.getId(), new UserSessionKey[]{sessionKey});

        /**
         * Transitions without a display order get the largest possible value.
         */
        for (Iterator itr = transitionList.iterator(); itr.hasNext();)
        {
            TransitionData transitionRow = (TransitionData) itr.next();
            // Replacing null with Integer.MAX_VALUE means the sort below never sees a null order.
            // For example, orders 2, null and 1 become 2, MAX_VALUE and 1.
            if (transitionRow.getDisplayOrder() == null)
            {
                transitionRow.setDisplayOrder(MAX_INTEGER_VALUE);
            }
        }
        
        // The sort has to happen before the maps are built, because the LinkedHashMaps keep
        // insertion order and so record the to values in this sorted order.
        FieldUtil.sortTransitionList(transitionList);

        /**
         * This is an ordered hash of hashes!
         * <Map>
         *     <Key value=FROM>
         *         <Entry><Key value=TO/><value value='ROLE, ROLE2'</value</Entry>
         *         <Entry><Key value=TO2/><value value='ROLE3, ROLE4'</value</Entry>
         *     </Key>
         * </Map>
         * 
         */
        Map transitionMap = new LinkedHashMap();

        /**
         * This a map of native value keys to their display names. 
         */
        Map valueId2NameMap = new HashMap();

        // put in the display names for the wild cards.
        valueId2NameMap.put(TransitionConstants.WILDCARD_VALUE_ANY.getGuid(),
                            MessageUtil.renderString(request, TrackerApplication.getName(),
                                                     "transition.value.any"));

        /**
         * Roles Map, with labels (human readable)
         */
        Map roleId2NameMap = new HashMap();

        // The special role ids "*", "*1" and "0" are seeded with message labels first. The loop
        // below only adds a role name when the id is absent, so these labels are never overwritten
        // by names from a transition.
        roleId2NameMap.put("*",
                            MessageUtil.renderString(request, TrackerApplication.getName(),
                                                     "transition.role.all"));
        roleId2NameMap.put("*1",
                            MessageUtil.renderString(request, TrackerApplication.getName(),
                                                     "transition.role.editpermission"));
        roleId2NameMap.put("0",
                            MessageUtil.renderString(request, TrackerApplication.getName(),
                                                     "transition.role.none"));

        Map possibleReqFieldIdToNameMap = new HashMap();

        NamedValue[] possibleReqFields = new NamedValue[0];
        try
        {
            // Asks the service to include a "none" entry in the list of possible required fields.
            boolean includeNone = true;
            possibleReqFields =
                fieldService.listPossibleTransitionRequiredFields(trackerDO.key(), includeNone,
                                  new UserSessionKey[]{sessionKey});
        }
        catch (NoSuchObjectException e)
        {
            throw new SfSystemException(e);
        }
        
        for (int i = 0; i < possibleReqFields.length; i++)
        {
            NamedValue possibleReqField = possibleReqFields[i];

            // The planning folder field is shown under the "plannedFor" message key.
            if ("planningFolder".equals(possibleReqField
                    .getValue())) {
                possibleReqField.setValue("plannedFor");
            }

            // This yields null when no message exists for the key. The raw field value is then
            // used as the display name.
            String converted = MessageUtil.renderStringIfExists(request, TrackerApplication.getName(),
                    "Artifact." + possibleReqField.getValue());
            if (converted == null)
                possibleReqFieldIdToNameMap.put(possibleReqField.getName(), possibleReqField.getValue());
            else
                possibleReqFieldIdToNameMap.put(possibleReqField.getName(), converted);
        }

        // Map of transition keys to comma separated values
        Map requiredFieldsMap = new HashMap();
        Map hiddenFieldsMap = new HashMap();

	    try
        {
            // create roles map
            for (int i = 0; i < transitionList.size(); i++)
            {
                TransitionData transitionRow = transitionList.get(i);

                // Map the native keys to the display names
                if (!valueId2NameMap.containsKey(transitionRow.getToValue()))
                    valueId2NameMap.put(transitionRow.getToValue(), transitionRow.getToValueName());

                if (!valueId2NameMap.containsKey(transitionRow.getFromValue()))
                {
                    // the wildcard values don't have display names
                    if (TransitionConstants.isWildcard(transitionRow.getFromValue()))
                    {
                        // Add the name from the message file
                        if (TransitionConstants.WILDCARD_VALUE_NEW.getGuid().equals(transitionRow.getFromValue()))
                        {
                            valueId2NameMap.put(transitionRow.getFromValue(),
                                                MessageUtil.renderString(request, TrackerApplication.getName(),
                                                                         "transition.value.new"));
                        }
                        else
                        {
                            valueId2NameMap.put(transitionRow.getFromValue(), transitionRow.getFromValue());
                        }
                    }
                    else
                    {
                        // Resolves a real from value through the service and keys its name by the
                        // value's guid. If the value is not found, NoSuchObjectException leads to
                        // the SfSystemException thrown at the end of this try block.
                        FieldValueDO fieldValueDO = fieldService.getFieldValueData(new FieldValueKey(transitionRow.getFromValue()), new UserSessionKey[]{sessionKey} );
                        valueId2NameMap.put(fieldValueDO.getId().getGuid(), fieldValueDO.getValue());
                    }
                }

                /**
                 * This is a hash of value id to a linked hash of value id to list of required roles to make the transition
                 * from the value id to the value id.
                 */
                Map toValue2RolesMap = (Map)transitionMap.get(transitionRow.getFromValue());
                // A from value seen for the first time gets a new ordered map. The map is stored,
                // or stored again, in transitionMap after the roles are added.
                if (toValue2RolesMap == null)
                    toValue2RolesMap = new LinkedHashMap(); // we need an ordered set!

                // When several rows share the same from and to pair, their roles are appended to
                // the string already stored instead of replacing it.
                String roles = (String)toValue2RolesMap.get(transitionRow.getToValue());
                if (roles == null)
                    roles = "";

                // Create a string of the role labels that are needed for the transition,
                // joined with a comma space.
                com.galroto.ctf.dataobject.field.NamedValue[] namedRoles = transitionRow.getRoles();
                for (int j = 0; j < namedRoles.length; j++)
                {
                    com.galroto.ctf.dataobject.field.NamedValue namedRole = namedRoles[j];

                    if (!roleId2NameMap.containsKey(namedRole.getName()))
                        roleId2NameMap.put(namedRole.getName(), namedRole.getValue());

                    // Adds a separator before every role except the first. Roles A and then B
                    // build "" to "A" to "A, B".
                    if (roles.length() > 0)
                        roles += ", ";

                    String role;
                    // For the edit-permission role "*1", transitions out of New show the
                    // create-permission label instead.
                    if (transitionRow.getFromValue().equals(TransitionConstants.WILDCARD_VALUE_NEW.getGuid()) &&
                        "*1".equals(namedRole.getName()))
                    {
                        // Transitions from New require the create permission instead of the edit permission
                        role = MessageUtil.renderString(request, TrackerApplication.getName(),
                                                         "transition.role.createpermission");
                    }
                    else
                        role = (String)roleId2NameMap.get(namedRole.getName());

                    roles += role;
                }

                toValue2RolesMap.put(transitionRow.getToValue(), roles);
                transitionMap.put(transitionRow.getFromValue(), toValue2RolesMap);

                // This key links the field maps to one transition. For from id "a" and to id "b",
                // the key is "a:b".
                String key = transitionRow.getFromValue() + ":" + transitionRow.getToValue();

                String[] reqFields = transitionRow.getRequiredFields();

                /**
                 * Replace the field IDs with their human readable names.
                 */
                List reqFieldDisplayNameList = new ArrayList();
                for (int j = 0; j < reqFields.length; j++)
                {
                    String reqFieldName = reqFields[j];
                    // Swaps the field id for its display name. An id that is not among the
                    // possible required fields gives null here, so the check below drops it.
                    reqFieldName = (String)possibleReqFieldIdToNameMap.get(reqFieldName);

                    // fields without a display name are left out of the list and not displayed
                    if (!StringUtil.isEmpty(reqFieldName))
                    {
                        reqFieldDisplayNameList.add(reqFieldName);                        
                    }
                }

                String[] reqFieldDisplayNames = (String[])reqFieldDisplayNameList.toArray(new String[0]);
                // Names are sorted by natural String order, which is case-sensitive, before being
                // joined with ", ". For example, "Priority" and "Assigned To" become "Assigned To,
                // Priority".
                Arrays.sort(reqFieldDisplayNames);

                // Every transition gets an entry here. If no required field has a name, the joined
                // list is empty.
                requiredFieldsMap.put(key, StringUtil.join(reqFieldDisplayNames, ", "));

                String[] hiddenFields = transitionRow.getHiddenFields();
                // A null hidden-field array means no hiddenFieldsMap entry is added for this key.
                // An empty array still adds an entry.
                if (hiddenFields != null)
                {
                    List hiddenFieldDisplayNamedList = new ArrayList();
                    for (String hiddenFieldId : hiddenFields)
                    {
                        String hiddenFieldDisplayName = (String) possibleReqFieldIdToNameMap.get(hiddenFieldId);

                        // fields without a display name are left out, as above
                        if (!StringUtil.isEmpty(hiddenFieldDisplayName))
                        {
                            hiddenFieldDisplayNamedList.add(hiddenFieldDisplayName);
                        }
                    }
                    String[] hiddenFieldDisplayNames =
                            (String[])hiddenFieldDisplayNamedList.toArray(new String[hiddenFieldDisplayNamedList.size()]);
                    Arrays.sort(hiddenFieldDisplayNames);
                    hiddenFieldsMap.put(key, StringUtil.join(hiddenFieldDisplayNames, ", "));
                }
            }

            // Create a status map based on the status field values.  It will be used to display
            // the starting value list, in the order defined by the status options.
            Map sortedTransitionMap = new LinkedHashMap();
            // New is always put first. If no transition starts from New, its entry is stored with
            // a null value.
            sortedTransitionMap.put(TransitionConstants.WILDCARD_VALUE_NEW.getGuid(), transitionMap.get(TransitionConstants.WILDCARD_VALUE_NEW.getGuid()));

            FieldValueDO[] fieldValues = statusField.getFieldValues();
            // Walks the status values in the order the field defines them. Any from value that is
            // neither New nor a status value id, such as another wildcard, is left out of the
            // sorted map.
            for (int i = 0; i < fieldValues.length; i++)
            {
                FieldValueDO fieldValue = fieldValues[i];
                String id = fieldValue.getId().getGuid();

                if (transitionMap.containsKey(id))
                {
                    sortedTransitionMap.put(id, transitionMap.get(id));
                }
            }
            // From here on, the page sees only the reordered map.
            transitionMap = sortedTransitionMap;
        }
        catch (NoSuchObjectException e)
        {
            throw new SfSystemException(e);
        }

        // These attribute names are what the page reads. valueNameMap turns the ids in the other
        // maps into labels.
        request.setAttribute("requiredFieldsMap", requiredFieldsMap);
        request.setAttribute("hiddenFieldsMap", hiddenFieldsMap);
        request.setAttribute("transitionMap", transitionMap);
        request.setAttribute("valueNameMap", valueId2NameMap);
        request.setAttribute("statusFieldId", statusField.getId());

        // Prevent filtering
        FilterManager.disableFiltering(request);
    }


    /**
     * Compares column strings with String.compareTo, which is case-sensitive. The arguments are
     * swapped when the sort order is not ASCENDING.
     */
    public static class TransitionColumnComparator extends ColumnComparator
    {
        public TransitionColumnComparator(String columnName, DataListSortOrder sortOrder) {
            super(columnName, sortOrder);
        }

        protected int compareStrings(String c1, String c2) {
            return (mSortOrder == DataListSortOrder.ASCENDING) ? c1.compareTo(c2) : c2.compareTo(c1);
        }
    }
}
