package com.jalvinex.sf.client.apps.taskmgr;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form holding the task status rollup percentages.
 *
 */
public class TaskStatusRollupPreferenceForm extends SfValidatorForm {

    private static final long serialVersionUID = -2631618703627681015L;

    /**
     * Whole-number percentages, one per rollup status. Nothing in this class bounds them or orders
     * them against each other.
     */
    private int mAlertPercentage;

    private int mWarningPercentage;

    private int mOKPercentage;

    private int mCompletePercentage;

    private int mNotStartedPercentage;

    /**
     * Returns the value of the "Not Started" percentage.
     * @return the "Not Started" percentage.
     */
    public int getNotStartedPercentage() {
        return mNotStartedPercentage;
    }

    public void setNotStartedPercentage(int notStartedPercentage) {
        mNotStartedPercentage = notStartedPercentage;
    }

    /**
     * Returns the value of the "Complete" percentage.
     * @return the "Complete" percentage.
     */
    public int getCompletePercentage() {
        return mCompletePercentage;
    }

    public void setCompletePercentage(int completePercentage) {
        mCompletePercentage = completePercentage;
    }

    /**
     * Returns the value of the "OK" percentage.
     * @return the "OK" percentage.
     */
    public int getOKPercentage() {
        return mOKPercentage;
    }

    public void setOKPercentage(int OKPercentage) {
        mOKPercentage = OKPercentage;
    }

    /**
     * Returns the value of the "Warning" percentage.
     * @return the "Warning" percentage.
     */
    public int getWarningPercentage() {
        return mWarningPercentage;
    }

    public void setWarningPercentage(int warningPercentage) {
        mWarningPercentage = warningPercentage;
    }

    /**
     * Returns the value of the "Alert" percentage.
     * @return the "Alert" percentage.
     */
    public int getAlertPercentage() {
        return mAlertPercentage;
    }

    public void setAlertPercentage(int alertPercentage) {
        mAlertPercentage = alertPercentage;
    }

    /**
     * Zeroes all five percentages. Struts calls reset before it fills the form, so a percentage
     * missing from the request reads 0 rather than a value left over from an earlier request.
     */
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        setAlertPercentage(0);
        setWarningPercentage(0);
        setOKPercentage(0);
        setCompletePercentage(0);
        setNotStartedPercentage(0);
    }
}
