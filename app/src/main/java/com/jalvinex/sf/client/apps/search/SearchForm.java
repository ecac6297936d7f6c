/*
 * Holds the criteria of a search submission: the term, selected applications and projects, a code
 * language and three boolean switches. reset first restores the defaults and then, if the request
 * carries a Map under FORM_STATE_ATTRIBUTE, overlays it through setState. getState and setState
 * use the same seven keys, so a map produced by getState can be passed back to setState to restore
 * the form. Arrays go into and come out of the map by reference, not as copies.
 */
package com.jalvinex.sf.client.apps.search;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class SearchForm extends SfValidatorForm {

    private static final long serialVersionUID = -8433259845204715215L;

    private String mTerm;

    private String[] mApplications;

    private String[] mProjects;
    
    private String mCodeLanguage;

    private boolean mSearchComments;

    private boolean mSearchAttachments;

    private boolean mCurrentVersionsOnly;

    /**
     * Request attribute name under which reset looks for a previously captured state map.
     */
    public static final String FORM_STATE_ATTRIBUTE = "searchFormState";

    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        // The defaults must be set before the state overlay below, otherwise the saved values
        // would be overwritten. Only currentVersionsOnly defaults to true; the other switches
        // default to false and the text and array fields to null.
        super.reset(mapping, request);
        setTerm(null);
        setApplications(null);
        setProjects(null);
        setCodeLanguage(null);
        setSearchAttachments(false);
        setSearchComments(false);
        setCurrentVersionsOnly(true);

        // The instanceof test also rejects null. Any other type of attribute is ignored and the
        // form keeps its defaults.
        if (request.getAttribute(FORM_STATE_ATTRIBUTE) != null
                && request.getAttribute(FORM_STATE_ATTRIBUTE) instanceof Map) {
            setState((Map) request.getAttribute(FORM_STATE_ATTRIBUTE));
        }
    }

    /**
     * The map must hold a Boolean under each of the three switch keys. A missing switch key fails
     * with a NullPointerException when it is unboxed, and a value of the wrong type fails with a
     * ClassCastException. Missing text or array keys only set those fields to null.
     */
    public void setState(Map state) {
        setTerm((String) state.get("term"));
        setApplications((String[]) state.get("applications"));
        setProjects((String[]) state.get("projects"));
        setCodeLanguage((String) state.get("codeLanguage"));
        setSearchAttachments((Boolean) state.get("searchAttachments"));
        setSearchComments((Boolean) state.get("searchComments"));
        setCurrentVersionsOnly((Boolean) state.get("currentVersionsOnly"));
    }

    /**
     * The booleans are autoboxed to Boolean here, which is the type setState casts back to, so the
     * round trip works without conversion.
     */
    public Map getState() {
        Map state = new HashMap();
        state.put("term", getTerm());
        state.put("applications", getApplications());
        state.put("projects", getProjects());
        state.put("codeLanguage", getCodeLanguage());
        state.put("searchAttachments", isSearchAttachments());
        state.put("searchComments", isSearchComments());
        state.put("currentVersionsOnly", isCurrentVersionsOnly());
        return state;
    }

    /**
     * @return Returns the term.
     */
    public String getTerm() {
        return mTerm;
    }

    /**
     * @param term
     *            The term to set.
     */
    public void setTerm(String term) {
        mTerm = term;
    }

    /**
     * @return Returns the applications.
     */
    public String[] getApplications() {
        return mApplications;
    }

    /**
     * @param applications
     *            The applications to set.
     */
    public void setApplications(String[] applications) {
        mApplications = applications;
    }

    /**
     * @return Returns the projects.
     */
    public String[] getProjects() {
        return mProjects;
    }

    /**
     * @param projects
     *            The projects to set.
     */
    public void setProjects(String[] projects) {
        mProjects = projects;
    }

    /**
     * @return Returns the codeLanguage.
     */
    public String getCodeLanguage() {
        return mCodeLanguage;
    }

    /**
     * @param codeLanguage
     *            The codeLanguage to set.
     */
    public void setCodeLanguage(String codeLanguage) {
        mCodeLanguage = codeLanguage;
    }

    /**
     * @return Returns the searchComments.
     */
    public boolean isSearchComments() {
        return mSearchComments;
    }

    /**
     * @param searchComments
     *            The searchComments to set.
     */
    public void setSearchComments(boolean searchComments) {
        mSearchComments = searchComments;
    }

    /**
     * @return Returns the searchAttachments.
     */
    public boolean isSearchAttachments() {
        return mSearchAttachments;
    }

    /**
     * @param searchAttachments
     *            The searchAttachments to set.
     */
    public void setSearchAttachments(boolean searchAttachments) {
        mSearchAttachments = searchAttachments;
    }

    /**
     * @return Returns the currentVersionsOnly.
     */
    public boolean isCurrentVersionsOnly() {
        return mCurrentVersionsOnly;
    }

    /**
     * @param currentVersionsOnly
     *            The currentVersionsOnly to set.
     */
    public void setCurrentVersionsOnly(boolean currentVersionsOnly) {
        mCurrentVersionsOnly = currentVersionsOnly;
    }
}
