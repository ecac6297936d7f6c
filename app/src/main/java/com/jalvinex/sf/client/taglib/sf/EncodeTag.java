/*
 * Tag that writes its value attribute to the page after encoding it for one output context: URL
 * parameter, HTML text, HTML attribute or JavaScript string. The type attribute picks the context,
 * and each enum constant hands off to the matching Encoder method. Type defaults to htmlAttribute,
 * and the body is skipped.
 */
package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.client.taglib.html.BaseHandlerTag;
import com.jalvinex.sf.client.util.Encoder;

import javax.servlet.jsp.JspException;

import org.apache.struts.util.ResponseUtils;

public class EncodeTag extends BaseHandlerTag
{
    public String getValue()
    {
        return mValue;
    }

    public void setValue( String value )
    {
        mValue = value;
    }

    public String getType()
    {
        return mType;
    }

    public void setType( String type )
    {
        mType = type;
    }

    public int doStartTag()
        throws JspException
    {
        String value = getValue();
        if( value == null )
        {
            // A missing value is an error rather than empty output.
            throw new JspException( "value should be set" );
        }

        String type = getType();
        if( type == null )
        {
            type = EncodeType.htmlAttribute.toString();
        }
        // The type must match a constant name exactly, for example "javaScript"; any other string
        // makes valueOf throw IllegalArgumentException.
        value = EncodeType.valueOf( type ).encode( value );
        ResponseUtils.write( pageContext, value );
        return SKIP_BODY;
    }

    /**
     * The constant names double as the accepted values of the type attribute.
     */
    private enum EncodeType
    {
        urlParam
        {
            public String encode( String toEncode )
            {
                return Encoder.encodeUrlParam( toEncode );
            }
        },
        html
        {
            public String encode( String toEncode )
            {
                return Encoder.encodeHtml( toEncode );
            }
        },
        htmlAttribute
        {
            public String encode( String toEncode )
            {
                return Encoder.encodeHtmlAttribute( toEncode );
            }
        },
        javaScript
        {
            public String encode( String toEncode )
            {
                return Encoder.encodeJsString( toEncode );
            }
        };

        public abstract String encode( String toEncode );
    }


    private String mValue;
    private String mType;
    private static final long serialVersionUID = 1L;

    @Override
    public void release()
    {
        super.release();
        // Resets to an empty value and the htmlAttribute type, the same default a null type gets
        // in doStartTag.
        setValue( "" );
        setType( EncodeType.htmlAttribute.toString() );
    }
}
