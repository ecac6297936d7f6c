/*
 * Tag that writes a file size, formatted by FileUtil for the user's locale, to the page.
 * evaluateExpressions copies the fileSize attribute into fileSizeBytes when it is an Integer or
 * Long and throws otherwise. When fileSize is null, whatever fileSizeBytes currently holds is
 * formatted. The body is included.
 */
package com.jalvinex.sf.client.taglib.sf;

import com.galroto.ctf.base.util.FileUtil;
import com.jalvinex.sf.client.taglib.html.BaseHandlerTag;
import com.jalvinex.sf.common.util.RequestUtil;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.struts.util.ResponseUtils;

public class FileSizeTag extends BaseHandlerTag
{
    public Object getFileSize()
    {
        return this.mFileSize;
    }

    public void setFileSize( Object fileSize )
    {
        this.mFileSize = fileSize;
    }

    public long getFileSizeBytes()
    {
        return this.mFileSizeBytes;
    }

    public void setFileSizeBytes( long fileSizeBytes )
    {
        this.mFileSizeBytes = fileSizeBytes;
    }

    // STATE
    private Object mFileSize;
    /**
     * Starts at 0 and can be set directly or filled from fileSize.
     */
    private long mFileSizeBytes;
    private static final long serialVersionUID = 121615390053863760L;

    public int doStartTag()
        throws JspException
    {
        evaluateExpressions();
        Locale locale = RequestUtil.getUserLocale( (HttpServletRequest) pageContext.getRequest() );
        String fileSize = FileUtil.formatFileSize( getFileSizeBytes(), locale );
        ResponseUtils.write( pageContext, fileSize );
        return EVAL_BODY_INCLUDE;
    }

    private void evaluateExpressions()
        throws JspException
    {
        if( getFileSize() != null )
        {
            Object fileSizeValue = getFileSize();
            // Other Number types such as Short or Double are rejected even though the cast below
            // could read them.
            if( !( fileSizeValue instanceof Integer ) && !( fileSizeValue instanceof Long ) )
            {
                throw new JspException( "File size should be an represented as Integer, Long, int or long" );
            }
            Number number = (Number) fileSizeValue;
            // A widening conversion: an Integer 1024 becomes the long 1024.
            setFileSizeBytes( number.longValue() );
        }
    }
}
