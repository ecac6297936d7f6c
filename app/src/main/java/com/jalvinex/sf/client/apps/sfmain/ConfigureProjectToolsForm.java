/*
 * Form bean holding one on/off flag per project tool, which Struts fills from a submitted
 * configuration page. Project home and project admin start true and have only getters, so they
 * stay on. The tools that have setters are cleared by reset before each population, so one of them
 * reads true only when its box was sent with the request.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Configure Tools Form
 */
public class ConfigureProjectToolsForm extends SfValidatorForm
{
    private static final long serialVersionUID = -2418263271918479118L;
    /**
     * Starts true and has no setter and no reset step, so isProjectHome returns true for every
     * instance.
     */
    private boolean mPprojectHome = true;
    private boolean mTrackers;
    private boolean mDocuments;
    private boolean mTasks;
    private boolean mScm;
    private boolean mDiscussions;
    private boolean mReports;
    private boolean mDatamart;
    private boolean mFrs;
    private boolean mWiki;
    private boolean mBuildAndTest;
    /**
     * Like the project home flag, this is fixed at true: no setter exists and reset leaves it
     * alone.
     */
    private boolean mProjectAdmin = true;

    public boolean isProjectHome()
    {
        return mPprojectHome;
    }

    public boolean isTrackers()
    {
        return mTrackers;
    }

    public void setTrackers(boolean trackers)
    {
        mTrackers = trackers;
    }

    public boolean isDocuments()
    {
        return mDocuments;
    }

    public void setDocuments(boolean documents)
    {
        mDocuments = documents;
    }

    public boolean isTasks()
    {
        return mTasks;
    }

    public void setTasks(boolean tasks)
    {
        mTasks = tasks;
    }

    public boolean isSCM()
    {
        return mScm;
    }

    public void setSCM(boolean scm)
    {
        mScm = scm;
    }

    public boolean isDiscussions()
    {
        return mDiscussions;
    }

    public void setDiscussions(boolean discussions)
    {
        mDiscussions = discussions;
    }

    public boolean isReports()
    {
        return mReports;
    }

    public void setReports(boolean reports)
    {
        mReports = reports;
    }

    public boolean isFRS()
    {
        return mFrs;
    }

    public void setFRS(boolean frs)
    {
        mFrs = frs;
    }

    public boolean isWiki()
    {
        return mWiki;
    }

    public void setWiki(boolean wiki)
    {
        mWiki = wiki;
    }

    public boolean isBuildAndTest()
    {
        return mBuildAndTest;
    }

    public void setBuildAndTest(boolean buildAndTest)
    {
        mBuildAndTest = buildAndTest;
    }

    public boolean isProjectAdmin()
    {
        return mProjectAdmin;
    }

    /**
     * Struts calls reset before copying request parameters into the form. Browsers omit unchecked
     * checkboxes, so without clearing these flags a tool switched off on the page would keep its
     * previous true value.
     */
    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest)
    {
        setTrackers(false);
        setDocuments(false);
        setTasks(false);
        setSCM(false);
        setDiscussions(false);
        setReports(false);
        setFRS(false);
        setWiki(false);
        setBuildAndTest(false);
    }
}
