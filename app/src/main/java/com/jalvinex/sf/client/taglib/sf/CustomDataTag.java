/*
 * Streams a classpath resource, chosen by customization property, into the page in place of the
 * tag body. The pageId attribute is looked up with Customization.getPropertyValue. When no
 * location is configured or the resource is missing, the body is evaluated as the fallback.
 * Otherwise the resource is copied out and the body skipped.
 */
package com.jalvinex.sf.client.taglib.sf;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.common.customization.Customization;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.struts.util.ResponseUtils;

public class CustomDataTag extends TagSupport {

    private static final long serialVersionUID = -683874805190684236L;

    private String mPageId;

    public String getPageId() {
        return mPageId;
    }

    public void setPageId(String pageId) {
        mPageId = pageId;
    }

    public int doStartTag() throws JspException {

        String pageLocation = Customization.getPropertyValue(mPageId);

        if (StringUtil.isEmpty(pageLocation)) {
            return EVAL_BODY_INCLUDE;
        }

        try {
            // Class.getResourceAsStream resolves a location without a leading "/" relative to this
            // class's package.
            InputStream inputStream = CustomDataTag.class.getResourceAsStream(pageLocation);
            if (inputStream == null) {
                return EVAL_BODY_INCLUDE;
            }
            try {
                Reader reader = new InputStreamReader(inputStream, "UTF-8");
                char[] bf = new char[512];
                int len;
                // Copies in 512-character chunks decoded as UTF-8; a read error after some output
                // propagates as JspException, leaving the partial content written.
                while ((len = reader.read(bf)) > 0) {
                    ResponseUtils.write(pageContext, new String(bf, 0, len));
                }
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            throw new JspException("CustomDataTag: IO error", e);
        }
        return SKIP_BODY;
    }

}
