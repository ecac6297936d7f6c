/*
 * Attaches multi-select field values and user-field values to each artifact report row. The data
 * comes from lookups that ArtifactDetailListPostProcessor builds once, in the constructor, from
 * the given folder ids. Both lookups are keyed by artifact guid and map field names to lists.
 * protectedProcessRow turns those lists into arrays and stores them on the row as ValueMaps.
 */
package com.jalvinex.sf.server.apps.reporting;

import com.jalvinex.sf.server.apps.tracker.ArtifactDetailListPostProcessor;
import com.jalvinex.sf.server.common.querygenerator.AbstractPostProcessor;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.field.UserValueDO;
import com.jalvinex.sf.server.services.reporting.ArtifactReportRow;
import com.jalvinex.sf.server.types.ValueMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TrackerReportListPostProcessor extends AbstractPostProcessor {

  /**
   * Maps an artifact guid to a map from field name to a List of String values; the constructor
   * replaces this initial empty map.
   */
  private Map mMultiSelectValues = new HashMap();
  /**
   * Same shape as mMultiSelectValues, but the lists hold UserValueDO objects.
   */
  private Map mMultiSelectUsers = new HashMap();

  public TrackerReportListPostProcessor(String[] folderIds) {
    super();
    // Both lookups are computed once here, so rows processed later see the data as it stood at
    // construction.
    mMultiSelectValues = ArtifactDetailListPostProcessor.populateMultiselectValues(folderIds);
    mMultiSelectUsers = ArtifactDetailListPostProcessor.populateMultiselectUsers(folderIds);
  }

  public boolean protectedProcessRow(DataRow dataRow) {
    // Rows of any other type fail this cast with ClassCastException.
    ArtifactReportRow reportRow = (ArtifactReportRow) dataRow;
    Map valuesMap = (Map) mMultiSelectValues.get(reportRow.getId().getGuid());
    ValueMap resultingMap = new ValueMap();
    // An artifact with no entry still gets an empty ValueMap, because setMultiselect below runs in
    // every case.
    if(valuesMap != null) {
      Iterator iterator = valuesMap.keySet().iterator();
      while(iterator.hasNext()){
        String fieldName = (String)iterator.next();
        List fieldValues = (List)valuesMap.get(fieldName);
        // For example, a field whose list holds "A" and "B" becomes a two-element array stored
        // under that field name.
        String[] valueArray = (String[]) fieldValues.toArray(new String[0]);
        resultingMap.putValues(fieldName, valueArray);
      }
    }
    reportRow.setMultiselect(resultingMap);
    Map userValuesMap = (Map) mMultiSelectUsers.get(reportRow.getId().getGuid());
    ValueMap userResultingMap = new ValueMap();
    if(userValuesMap != null) {
      Iterator iterator = userValuesMap.keySet().iterator();
      while(iterator.hasNext()){
        String fieldName = (String)iterator.next();
        List fieldValues = (List)userValuesMap.get(fieldName);
        UserValueDO[] valueArray = (UserValueDO[]) fieldValues.toArray(new UserValueDO[0]);
        userResultingMap.putUserValueDOs(fieldName, valueArray);
      }
    }
    reportRow.setUser(userResultingMap);
    // Returns true for every row, whether or not it had any entries.
    return true;
  }
}
