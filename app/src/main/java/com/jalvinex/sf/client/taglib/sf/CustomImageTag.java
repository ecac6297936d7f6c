package com.jalvinex.sf.client.taglib.sf;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.common.customization.Customization;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.struts.util.ResponseUtils;

/**
 * Writes a customized image element, or evaluates the tag body as a fallback when no customization
 * property exists for imageId.
 */
public class CustomImageTag extends TagSupport {
    private static final long serialVersionUID = 309901107962936568L;

    private String mImageId;

    private String mAltText;

    public String getImageId() {
        return mImageId;
    }

    public void setImageId(String imageId) {
        mImageId = imageId;
    }

    public String getAltText() {
        return mAltText;
    }

    public void setAltText(String altText) {
        mAltText = altText;
    }

    public int doStartTag() throws JspException {

        String pageLocation = Customization.getPropertyValue(mImageId);

        // The property only decides whether the image appears; the src is built from the id
        // itself, under /sf/custom/.
        if (StringUtil.isEmpty(pageLocation)) {
            return EVAL_BODY_INCLUDE;
        }
        if (mAltText == null) {
            // The empty default is stored in the field, so it persists for later uses of this tag
            // instance.
            mAltText = "";
        }
        ResponseUtils.write(pageContext, "<img src='/sf/custom/" + mImageId + "' alt='" + mAltText + "'/>");
        return SKIP_BODY;
    }

}
