/*
 * Form bean for the adhoc query page, holding the SQL text the user typed and the data store it
 * should run against.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

/**
 * AdhocQueryForm.
 */
public class AdhocQueryForm extends SfValidatorForm {

  private static final long serialVersionUID = -3349371599869635761L;

  private String            mAdhocQuery;
  /**
   * AdhocQueryAction compares this with "datamart" and writes "ods" back when nothing was
   * submitted.
   */
  private String            mDataStore;

  public String getQuery() {
    return mAdhocQuery;
  }

  public void setQuery(String adhocQuery) {
    mAdhocQuery = adhocQuery;
  }

  public String getDataStore() {
    return mDataStore;
  }

  public void setDataStore(String dataStore) {
    mDataStore = dataStore;
  }

}
