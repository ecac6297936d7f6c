package com.jalvinex.sf.client.apps.discussion;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form holding the posts to reject and the rejection comment
 */
public class RejectCommentForm extends SfValidatorForm
{
    private static final long serialVersionUID = -1361228523827138899L;

    /**
     * Colon-separated ids of the posts to reject.
     */
    private String mTopicIds;
    private String mComment;

    /**
     * Clear the comment and topic id fields
     *
     * @param actionMapping    the action mapping
     * @param httpServletRequest the request
     */
    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest)
    {
        // Clears both fields before Struts fills the form, so values from an earlier request never
        // carry over.
        setComment(null);
        setTopicIds(null);
    }

    public String getTopicIds()
    {
        return mTopicIds;
    }

    public void setTopicIds(String topicIds)
    {
        mTopicIds = topicIds;
    }

    public void setComment(String comment)
    {
        mComment = comment;
    }

    public String getComment()
    {
        return mComment;
    }
}
