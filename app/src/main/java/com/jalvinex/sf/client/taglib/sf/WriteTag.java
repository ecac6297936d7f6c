package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.SfKey;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

/**
 *
 * Extended version of the Struts WriteTag. This class gets around the limitation that the system
 * can only handle type java.lang.String objects.
 * <p/>
 * For specific details on every tag and its attributes, please see the original documentation of the Struts
 * WriteTag.
 *
 */
public class WriteTag extends org.apache.struts.taglib.bean.WriteTag {

    private static final long serialVersionUID = -1688679902311459511L;

    /**
     * Our own function for formatting SfKey, Path and Date values to be displayed in the screen.
     * For any other value it calls the superClass to do the formatting.
     */
    @Override
    protected String formatValue(Object valueToFormat) throws JspException {
        // Checks run in order SfKey, Path, Date. The first match wins, and any other type falls
        // through to the Struts formatter.
        if (valueToFormat instanceof SfKey) {
            return ((SfKey) valueToFormat).getGuid();
        }
        if (valueToFormat instanceof Path) {
            return ((Path) valueToFormat).getPathString();
        }
        // Dates are formatted against the current request, so this needs a page context that holds
        // an HTTP request.
        if (valueToFormat instanceof Date) {
            return DateUtil.formatDisplayDateTime((Date) valueToFormat, (HttpServletRequest) pageContext.getRequest());
        }
        return super.formatValue(valueToFormat);
    }

}
