/*
 * Maps a folder's field definitions to column keys and builds document filters over them. Column
 * keys are a field's member name, or "memberName-name" for multiselect and user fields. getField
 * reverses this by matching the text after the first dash, and getAllFields uses it to give every
 * column key a field, making a bare one when none matches. The filter builders look up a
 * multiselect filterable by member name.
 */
package com.galroto.ctf.document.util;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.field.service.FieldService;
import com.jalvinex.sf.common.filter.DocumentMultiselectFilter;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.filter.MultiselectFilterable;
import com.jalvinex.sf.common.filter.NoSuchFilterException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DocumentFieldUtil {
  private static final Logger smLogger =
    Logger.getLogger(DocumentFieldUtil.class);
  /**
   * Filter value asking for documents with no value in the field; generateMultiselectTypeFilter
   * replaces it with NONE_WITH_FIELD_ID followed by the field's GUID.
   */
  public static final String FILTER_NONE_VALUE = "_none_";
  public static final String NONE_WITH_FIELD_ID = "-noneID-";

  public static Map<String, String> getColumnMap(final FieldDO[] fields) {
    Map<String, String> columnMap = new HashMap<>();
    for (int j = 0; j < fields.length; j++) {
      final FieldDO field = fields[j];
      if (field.getIsDisabled() || field.getMemberName() == null || (field.getDeleted())) {
        continue;
      }

      // Multiselect and user fields are keyed through getFlexFieldName: member "user" with name
      // "Owner" gives "user-Owner", while other fields use the member name alone. When keys
      // repeat, the last field's name is kept.
      if (field.getMemberName().equals("multiselect") ||
        field.getMemberName().equals("user")) {
        columnMap.put(getFlexFieldName(field), field.getName());
      } else {
        columnMap.put(field.getMemberName(), field.getName());
      }
    }

    return columnMap;
  }

  public static String getFlexFieldName(FieldDO field) {
    return field.getMemberName() + "-" + field.getName();
  }

  public static Filter generateMultiselectTypeFilter(final FilterableCollection filterables,
                                                     final FieldDO fieldDO,
                                                     final String[] filterValues)
    throws NoSuchFilterException {

    String[] values = new String[filterValues.length];
    for (int i = 0; i < filterValues.length; i++) {
      values[i] = filterValues[i];
      //if user want to filter to show nothing
      if (FILTER_NONE_VALUE.equals(filterValues[i])) {
        // Example: "_none_" on a field with GUID g becomes "-noneID-g"; all other values are
        // copied unchanged.
        values[i] = NONE_WITH_FIELD_ID + fieldDO.getId().getGuid();
      }
    }
    smLogger.debug("Filter values " + Arrays.toString(values));
    return DocumentMultiselectFilter.newInFilter(filterables.getMultiselectFilterable(fieldDO.getMemberName()), values);
  }

  public static FieldDO getField(FieldDO[] fields, String name) {
    String fieldName = name;
    // Only a dash after the first character splits the text: "user-Owner" is searched as "Owner",
    // while "-x" or "Owner" is searched whole.
    int pos = name.indexOf('-');
    if (pos > 0) {
      fieldName = name.substring(pos + 1);
    }
    for (int i = 0; i < fields.length; i++) {
      // The first enabled field whose name or member name equals the searched text is returned;
      // null means none matched.
      if ((fields[i].getName().equals(fieldName) ||
        fieldName.equals(fields[i].getMemberName())) &&
        !fields[i].getIsDisabled()) {
        return fields[i];
      }
    }

    return null;
  }

  public static Filter generateUserFilter(final FilterableCollection filterables,
                                          final FieldDO fieldDO,
                                          final String[] filterValues)
    throws NoSuchFilterException {

    MultiselectFilterable multiselectFilterable=filterables.getMultiselectFilterable(fieldDO.getMemberName());
    // When there is no filterable for the field's member name, null is returned and the caller has
    // to skip the filter.
    if(multiselectFilterable!=null){
      return DocumentMultiselectFilter.getMultiSelectUserFieldFilter(multiselectFilterable,filterValues,fieldDO.getId());
    }
    return null;
  }

  public static FieldDO[] getAllFields(FieldDO[] fields, Map allColumns) {
    // The array has one slot per column key and is filled in the map's iteration order.
    FieldDO[] result = new FieldDO[allColumns.keySet().size()];
    int i = 0;
    for (Iterator iterator = allColumns.keySet().iterator(); iterator.hasNext(); ) {
      String columnName = (String) iterator.next();
      FieldDO fieldOrNull = DocumentFieldUtil.getField(fields, columnName);
      if (fieldOrNull != null) {
        result[i] = fieldOrNull;
      } else {
        // A column with no matching field gets a FieldDO whose name and member name are both the
        // column key, so no slot stays null.
        FieldDO fakeFieldDO = new FieldDO();
        fakeFieldDO.setName(columnName);
        fakeFieldDO.setMemberName(columnName);
        result[i] = fakeFieldDO;
      }
      i++;
    }
    return result;
  }

  public static Map<String, String> getColumnMap(FolderPath folderPath,UserSessionKey... sessionKey) {
    final FieldService fieldService = ServiceUtil.getFieldService();
    // The folder key is resolved first, and the same session keys are passed on to every service
    // call.
    FolderKey folderKey = ServiceUtil.getCoreService().getFolderKey(folderPath,sessionKey);

    try {
      FieldDO[] fields = fieldService.getAllFields(folderKey,sessionKey);
      Map<String, String> allColumnMap = DocumentFieldUtil.getColumnMap(fields);
      FieldDO[] allFieldsWithNull = fieldService.getAllFieldsWithNulls(folderKey,sessionKey);
      getAllFields(allFieldsWithNull, allColumnMap);
      return allColumnMap;
    } catch (NoSuchObjectException e) {
      // NoSuchObjectException from the field service is rethrown wrapped in SfSystemException.
      throw new SfSystemException(e);
    }
  }
}
