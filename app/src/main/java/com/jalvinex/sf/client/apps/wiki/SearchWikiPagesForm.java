/*
 * Holds the criteria of a wiki page search as a Struts form bean: a keyword query, an all-versions
 * scope, a context, an editor name, and created and modified date ranges, all as request strings,
 * plus an attachments flag. Struts fills the fields through the setters after reset has cleared
 * them. containsData tells whether any text criterion is set, and loadFromForm copies every
 * criterion from another instance of this form. No field is parsed or validated here, so each
 * string is kept exactly as given.
 */
package com.jalvinex.sf.client.apps.wiki;

import com.jalvinex.sf.client.struts.AbstractSearchForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form used to search for wiki pages.
 */
public class SearchWikiPagesForm extends AbstractSearchForm {
    /**
     * Fixed version number for Java serialization of this form; changing it makes previously
     * serialized instances of this class fail to deserialize.
     */
    private static final long serialVersionUID = 7027837470788598324L;

    private String mKeywordQuery;

    private String mAllVersionsScope;

    private String mContext;

    private String mEditor;

    /**
     * The four date bounds stay unparsed strings, and this class never checks their format or that
     * a start date comes before its end date.
     */
    private String mCreatedStartDate;

    private String mCreatedEndDate;

    private String mModifiedStartDate;

    private String mModifiedEndDate;

    /**
     * Being a primitive, this flag starts as false and can never hold null, unlike the string
     * criteria.
     */
    private boolean mInAttachments;

    /* (non-Javadoc)
     * @see org.apache.struts.action.ActionForm#reset(org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest)
     */
    public void
    reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        // Struts calls reset before populating the form. A checkbox missing from the request
        // therefore ends up null or false instead of keeping its old value.
        setKeywordQuery(null);
        setAllVersionsScope(null);
        setInAttachments(false);
        setContext(null);
        setEditor(null);
        setCreatedStartDate(null);
        setCreatedEndDate(null);
        setModifiedStartDate(null);
        setModifiedEndDate(null);
    }

    public String
    getKeywordQuery() {
        return mKeywordQuery;
    }

    public void
    setKeywordQuery(String keywordQuery) {
        mKeywordQuery = keywordQuery;
    }

    public String
    getAllVersionsScope() {
        return mAllVersionsScope;
    }

    public void
    setAllVersionsScope(String allVersionsScope) {
        mAllVersionsScope = allVersionsScope;
    }

    public boolean
    isInAttachments() {
        return mInAttachments;
    }

    public void
    setInAttachments(boolean inAttachments) {
        mInAttachments = inAttachments;
    }

    public String
    getContext() {
        return mContext;
    }

    public void
    setContext(String context) {
        mContext = context;
    }

    public String
    getEditor() {
        return mEditor;
    }

    public void
    setEditor(String editor) {
        mEditor = editor;
    }

    public String
    getCreatedStartDate() {
        return mCreatedStartDate;
    }

    public void
    setCreatedStartDate(String createdStartDate) {
        mCreatedStartDate = createdStartDate;
    }

    public String
    getCreatedEndDate() {
        return mCreatedEndDate;
    }

    public void
    setCreatedEndDate(String createdEndDate) {
        mCreatedEndDate = createdEndDate;
    }

    public String
    getModifiedStartDate() {
        return mModifiedStartDate;
    }

    public void
    setModifiedStartDate(String modifiedStartDate) {
        mModifiedStartDate = modifiedStartDate;
    }

    public String
    getModifiedEndDate() {
        return mModifiedEndDate;
    }

    public void
    setModifiedEndDate(String modifiedEndDate) {
        mModifiedEndDate = modifiedEndDate;
    }

    /**
     * The context is left out as well, so a form whose only value is a context of "x" returns
     * false.
     */
    protected boolean
    containsData() {
        // True if any text criterion is non-empty. The all-versions scope and the attachments flag
        // are not counted, so they alone never start a search.
        return
        !(empty(getEditor()))
        || !(empty(getCreatedStartDate()))
        || !(empty(getCreatedEndDate()))
        || !(empty(getModifiedStartDate()))
        || !(empty(getModifiedEndDate()))
        || !(empty(getKeywordQuery()));
    }

    /**
     * Copies all nine criteria, including the scope, context and attachments flag that
     * containsData ignores, so the copy matches the source field for field. Passing this form
     * itself leaves every value unchanged.
     */
    protected void
    loadFromForm(AbstractSearchForm abstractForm) {
        // The argument must be a SearchWikiPagesForm, or the cast throws ClassCastException.
        SearchWikiPagesForm form = (SearchWikiPagesForm)abstractForm;
        setAllVersionsScope(form.getAllVersionsScope());
        setInAttachments(form.isInAttachments());
        setContext(form.getContext());
        setEditor(form.getEditor());
        setKeywordQuery(form.getKeywordQuery());
        setCreatedStartDate(form.getCreatedStartDate());
        setCreatedEndDate(form.getCreatedEndDate());
        setModifiedStartDate(form.getModifiedStartDate());
        setModifiedEndDate(form.getModifiedEndDate());
    }
}
