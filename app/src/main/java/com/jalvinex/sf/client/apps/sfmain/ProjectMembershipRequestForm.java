/*
 * Struts form bean that carries one free-text comment for a request to join a project, with
 * validation coming from the SfValidatorForm base class.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form class for Join Project
 */
public class ProjectMembershipRequestForm extends SfValidatorForm {
    private static final long serialVersionUID = -1320767059684361654L;
    private String mComment;

    public ProjectMembershipRequestForm() {
        super();
    }

    /**
     * @return Returns the comment.
     */
    public String getComment() {
        return mComment;
    }

    /**
     * @param comment The comment to set.
     */
    public void setComment(String comment) {
        mComment = comment;
    }

    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        // Struts calls reset before copying request parameters in, so a request with no comment
        // parameter leaves the comment null instead of keeping an earlier value.
        setComment(null);
    }

}
