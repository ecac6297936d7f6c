package com.jalvinex.sf.server.services.page;

import com.galroto.ctf.dataobject.planning.PlanningFolderSummaryData;
import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.types.FolderPath;

/**
 * Row of a {@link PageComponentChartList}: one chart of a chart page component, with the data of
 * the tracker or planning folder it charts.
 */
public class PageComponentChartRow extends CustomDataRow {

    private static final long serialVersionUID = -3590707786813521906L;

    private String mUniqueName;

    private String mModule;

    private String mChartSourceId;

    private String mChartType;

    private String mChartTitle;

    private String mChartTdWidth;

    private FolderPath mFolderPath;

    private PlanningFolderSummaryData mPlanningFolderSummaryData;

    private DataRow mSummaryRow;

    /**
     * @return the name of the chart in the page
     */
    public String getUniqueName() {
        return mUniqueName;
    }

    public void setUniqueName(String uniqueName) {
        mUniqueName = uniqueName;
    }

    /**
     * @return what is charted: "tracker" or "planning"
     */
    public String getModule() {
        return mModule;
    }

    public void setModule(String module) {
        mModule = module;
    }

    /**
     * @return the id of the tracker or planning folder charted, empty if it is not available
     */
    public String getChartSourceId() {
        return mChartSourceId;
    }

    public void setChartSourceId(String chartSourceId) {
        mChartSourceId = chartSourceId;
    }

    public String getChartType() {
        return mChartType;
    }

    public void setChartType(String chartType) {
        mChartType = chartType;
    }

    public String getChartTitle() {
        return mChartTitle;
    }

    public void setChartTitle(String chartTitle) {
        mChartTitle = chartTitle;
    }

    /**
     * @return the width of the chart's cell in the page (for example "50%")
     */
    public String getChartTdWidth() {
        return mChartTdWidth;
    }

    public void setChartTdWidth(String chartTdWidth) {
        mChartTdWidth = chartTdWidth;
    }

    /**
     * @return the path of the tracker or planning folder charted
     */
    public FolderPath getFolderPath() {
        return mFolderPath;
    }

    public void setFolderPath(FolderPath folderPath) {
        mFolderPath = folderPath;
    }

    /**
     * @return the counts of a charted planning folder
     */
    public PlanningFolderSummaryData getPlanningFolderSummaryData() {
        return mPlanningFolderSummaryData;
    }

    public void setPlanningFolderSummaryData(PlanningFolderSummaryData planningFolderSummaryData) {
        mPlanningFolderSummaryData = planningFolderSummaryData;
    }

    /**
     * @return the summary of a charted tracker
     */
    public DataRow getSummaryRow() {
        return mSummaryRow;
    }

    public void setSummaryRow(DataRow summaryRow) {
        mSummaryRow = summaryRow;
    }
}
