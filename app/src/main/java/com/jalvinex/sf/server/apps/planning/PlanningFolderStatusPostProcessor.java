/*
 * Fills in display status text and status class on planning folder rows produced by the query
 * generator. The constructor finds the project's planning application folder and calls
 * populatePlanningFolderStatusMap. That method loads the status field's values into two maps keyed
 * by field-value guid and records the value whose text is "---". protectedProcessRow reads those
 * maps for each PlanningFolderRow, and ids it cannot find fall back to the "---" entry.
 */
package com.jalvinex.sf.server.apps.planning;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.field.service.FieldService;
import com.jalvinex.sf.common.planning.PlanningFolderUtils;
import com.jalvinex.sf.server.common.querygenerator.AbstractPostProcessor;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.planning.PlanningFolderRow;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

public class PlanningFolderStatusPostProcessor extends AbstractPostProcessor {
  /**
   * Maps a status field-value guid to its display text.
   */
  private Map<String,String> mStatusMap = new HashMap<String,String>();
  /**
   * Maps the same guid to the value's class string.
   */
  private Map<String,String> mStatusClassMap = new HashMap<String,String>();
  private FolderKey mPlanningFolderKey;
  /**
   * Holds the id of the "---" status value, or null if the status field has none.
   */
  private FieldValueKey mNullStatusId;

  public PlanningFolderStatusPostProcessor(FolderPath folderPath) {
    CoreService coreService = ServiceUtil.getCoreService();
    FolderPath appFolderPath = PlanningApplication.getApplicationFolder(folderPath.getProjectPath());
    mPlanningFolderKey = coreService.getFolderKey(appFolderPath, new UserSessionKey[0]);
    populatePlanningFolderStatusMap();
  }

  public void populatePlanningFolderStatusMap() {
    FieldService fieldService = ServiceUtil.getFieldService();
    FieldDO[] planningFolderFields = null;
    try {
      // NoSuchObjectException is rethrown as SfSystemException, so neither this method nor the
      // constructor declares a checked exception.
      planningFolderFields = fieldService.getAllFields(mPlanningFolderKey, true, new UserSessionKey[0]);
    } catch (NoSuchObjectException e) {
      throw new SfSystemException(e);
    }
    FieldDO statusFields = PlanningFolderUtils.getStatusField(planningFolderFields);
    for (FieldValueDO fieldValueDO : statusFields.getFieldValues()) {
      mStatusMap.put(fieldValueDO.getId().getGuid(), fieldValueDO.getValue());
      mStatusClassMap.put(fieldValueDO.getId().getGuid(), fieldValueDO.getValueClass());
      if ("---".equals(fieldValueDO.getValue())) {
        mNullStatusId = (FieldValueKey)fieldValueDO.getId();
      }
    }
  }

  /**
   * Returns true for every row. Rows that are not PlanningFolderRow instances pass through
   * untouched.
   */
  public boolean protectedProcessRow(DataRow dataRow) {
    if (dataRow instanceof PlanningFolderRow) {
      PlanningFolderRow row = (PlanningFolderRow)dataRow;
      String status = mStatusMap.get(row.getStatusId().getGuid());
      String statusClass = mStatusClassMap.get(row.getStatusId().getGuid());
      // An unknown status guid leaves the status text empty and takes the class of the "---"
      // value, or "" if there is none. The row's status id is also replaced by the "---" id, which
      // may itself be null.
      if (status == null) {
        status = "";
        statusClass = mNullStatusId == null ? "" : mStatusClassMap.get(mNullStatusId.getGuid());
        row.setStatusId(mNullStatusId);
      }
      row.setStatus(status);
      row.setStatusClass(statusClass);
    }
    return true;
  }
}
