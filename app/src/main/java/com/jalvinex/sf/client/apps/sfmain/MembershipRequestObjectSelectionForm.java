/*
 * Adds comment, project request, return target and keep-project fields to ObjectSelectionForm;
 * reset gives each a default before Struts fills the form.
 */
package com.jalvinex.sf.client.apps.sfmain;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class MembershipRequestObjectSelectionForm extends ObjectSelectionForm {
    private static final long serialVersionUID = 5723717514390129447L;

    private String mComment;
    private String mProjectRequest;
    private String mReturnTo;
    private String mKeepProject;

    public String getComment() {
        return mComment;
    }

    public void setComment(String value) {
        mComment = value;
    }

    public String getProjectRequest() {
        return mProjectRequest;
    }

    public void setProjectRequest(String value) {
        mProjectRequest = value;
    }

    public String getReturnTo() {
        return mReturnTo;
    }

    public void setReturnTo(String value) {
        mReturnTo = value;
    }

    public String getKeepProject() {
        return mKeepProject;
    }

    public void setKeepProject(String value) {
        // Any non-null value, even "false", stores "true". A null leaves the flag as it was, so
        // only reset clears it.
        if (null != value) {
            mKeepProject = new String("true");
        }
    }

    public void reset(ActionMapping mapping, HttpServletRequest request) {
        setComment(null);
        // approveRequest stays as projectRequest when the request sends none.
        setProjectRequest("approveRequest");
        setReturnTo(null);
        mKeepProject = null;
    }
}
