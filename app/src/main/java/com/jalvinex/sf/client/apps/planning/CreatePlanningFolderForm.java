/*
 * Holds the create-planning-folder form input as plain strings, which CreatePlanningFolderAction
 * reads and converts itself: name, type, dates, capacities, release path and tracker unit. reset
 * clears the name, description, dates, capacity and release path and presets the status to the
 * default value, wrapping lookup failures in a system exception. Points capacity, tracker unit,
 * editor preference, burndown view mode and type are not touched by reset.
 */
package com.jalvinex.sf.client.apps.planning;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.validator.SfValidatorForm;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.server.services.field.FieldException;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class CreatePlanningFolderForm extends SfValidatorForm {

  private static final long serialVersionUID = 3785491495614269033L;

  // values for creating the folder as a child or as a sibling
  public static final String CREATE_AS_CHILD = "child";
  public static final String CREATE_AS_SIBLING = "sibling";

  private String mName;
  private String mDescription;
  private String mStartDate;
  private String mEndDate;
  private String mStatus;
  /**
   * Capacities stay raw text here, so any string is accepted; the action parses them and reports
   * bad values as errors.
   */
  private String mCapacity;
  private String mPointsCapacity;
  /**
   * An empty release path means the folder is created without a release.
   */
  private String mReleasePath;
  private String mTrackerUnitId;
  private String mEditorPref;
  private String mBurndownViewMode;

  /** The type of planning folder. */
  private String mType;

  public String getName() {
    return mName;
  }

  public void setName(String name) {
    this.mName = name;
  }

  public String getDescription() {
    return mDescription;
  }

  public void setDescription(String description) {
    this.mDescription = description;
  }

  public String getStartDate() {
    return mStartDate;
  }

  public void setStartDate(String startDate) {
    this.mStartDate = startDate;
  }

  public String getEndDate() {
    return mEndDate;
  }

  public void setEndDate(String endDate) {
    this.mEndDate = endDate;
  }

  public String getStatus() {
    return mStatus;
  }

  public void setStatus(String status) {
    this.mStatus = status;
  }

  public String getCapacity() {
    return mCapacity;
  }

  public void setCapacity(String capacity) {
    this.mCapacity = capacity;
  }

  public String getPointsCapacity() {
    return mPointsCapacity;
  }

  public void setPointsCapacity(String pointsCapacity) {
    this.mPointsCapacity = pointsCapacity;
  }

  public String getReleasePath() {
    return mReleasePath;
  }

  public void setReleasePath(String releasePath) {
    this.mReleasePath = releasePath;
  }

  public String getBurndownViewMode() {
    return mBurndownViewMode;
  }

  public void setBurndownViewMode(String burndownViewMode) {
    this.mBurndownViewMode = burndownViewMode;
  }

  @Override
  public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
    setName(null);
    setDescription(null);
    setStartDate(null);
    setEndDate(null);

    try {
      // A fresh form shows the default status; when the lookup fails, reset ends with a system
      // exception and the status is left unset.
      setStatus(PlanningFolderUtil.getDefaultStatusValue(httpServletRequest));
    } catch (NoSuchObjectException e) {
      throw new SfSystemException(e);
    } catch (FieldException e) {
      throw new SfSystemException(e);
    }

    setCapacity(null);
    setReleasePath(null);
  }

  public String getTrackerUnitId() {
    return mTrackerUnitId;
  }

  public void setTrackerUnitId(String trackerUnitId) {
    this.mTrackerUnitId = trackerUnitId;
  }

  public String getEditorPref() {
    return mEditorPref;
  }

  public void setEditorPref(String editorPref) {
    this.mEditorPref = editorPref;
  }

  public String getType() {
    return mType;
  }

  /**
   * The action turns this string into an EnumPlanningFolderType with getInstance.
   */
  public void setType(String type) {
    mType = type;
  }
}
