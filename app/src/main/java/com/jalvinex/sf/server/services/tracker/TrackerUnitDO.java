package com.jalvinex.sf.server.services.tracker;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TrackerUnitKey;

/**
 * Data object of a unit of the unit system of a project, in which the efforts of trackers are
 * counted (e.g. hours, days, weeks). Every unit but the base unit converts to another unit: one
 * unit is the conversion unit multiplier times the conversion unit. The base unit multiplier is the
 * size of the unit in base units (1 for the base unit).
 */
public class TrackerUnitDO extends ObjectDO {

    private static final long serialVersionUID = 3704577658648521588L;

    private ProjectKey mProjectId;

    private String mName;

    private int mDisplayOrder;

    private TrackerUnitKey mConversionUnitId;

    private String mConversionUnitName;

    private int mConversionUnitMultiplier;

    private TrackerUnitKey mBaseUnitId;

    private String mBaseUnitName;

    private int mBaseUnitMultiplier;

    /**
     * @return the key of the unit
     */
    @Override
    public TrackerUnitKey key() {
        ObjectKey id = getId();
        return id == null || id instanceof TrackerUnitKey ? (TrackerUnitKey) id
            : new TrackerUnitKey(id.getGuid());
    }

    /**
     * @return the project of the unit system
     */
    public ProjectKey getProjectId() {
        return mProjectId;
    }

    /**
     * @param projectId the project of the unit system
     */
    public void setProjectId(ProjectKey projectId) {
        mProjectId = projectId;
    }

    /**
     * @return the name of the unit
     */
    public String getName() {
        return mName;
    }

    /**
     * @param name the name of the unit
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * @return the position of the unit in the list of units
     */
    public int getDisplayOrder() {
        return mDisplayOrder;
    }

    /**
     * @param displayOrder the position of the unit in the list of units
     */
    public void setDisplayOrder(int displayOrder) {
        mDisplayOrder = displayOrder;
    }

    /**
     * @return the unit this unit converts to, null for the base unit
     */
    public TrackerUnitKey getConversionUnitId() {
        return mConversionUnitId;
    }

    /**
     * @param conversionUnitId the unit this unit converts to, null for the base unit
     */
    public void setConversionUnitId(TrackerUnitKey conversionUnitId) {
        mConversionUnitId = conversionUnitId;
    }

    /**
     * @return the name of the unit this unit converts to, null for the base unit
     */
    public String getConversionUnitName() {
        return mConversionUnitName;
    }

    /**
     * @param conversionUnitName the name of the unit this unit converts to, null for the base unit
     */
    public void setConversionUnitName(String conversionUnitName) {
        mConversionUnitName = conversionUnitName;
    }

    /**
     * @return how many conversion units make one unit
     */
    public int getConversionUnitMultiplier() {
        return mConversionUnitMultiplier;
    }

    /**
     * @param conversionUnitMultiplier how many conversion units make one unit
     */
    public void setConversionUnitMultiplier(int conversionUnitMultiplier) {
        mConversionUnitMultiplier = conversionUnitMultiplier;
    }

    /**
     * @return the base unit of the unit system
     */
    public TrackerUnitKey getBaseUnitId() {
        return mBaseUnitId;
    }

    /**
     * @param baseUnitId the base unit of the unit system
     */
    public void setBaseUnitId(TrackerUnitKey baseUnitId) {
        mBaseUnitId = baseUnitId;
    }

    /**
     * @return the name of the base unit of the unit system
     */
    public String getBaseUnitName() {
        return mBaseUnitName;
    }

    /**
     * @param baseUnitName the name of the base unit of the unit system
     */
    public void setBaseUnitName(String baseUnitName) {
        mBaseUnitName = baseUnitName;
    }

    /**
     * @return how many base units make one unit; 0 while not computed
     */
    public int getBaseUnitMultiplier() {
        return mBaseUnitMultiplier;
    }

    /**
     * @param baseUnitMultiplier how many base units make one unit; 0 while not computed
     */
    public void setBaseUnitMultiplier(int baseUnitMultiplier) {
        mBaseUnitMultiplier = baseUnitMultiplier;
    }
}
