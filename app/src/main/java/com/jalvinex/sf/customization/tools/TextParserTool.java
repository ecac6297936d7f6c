package com.jalvinex.sf.customization.tools;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.common.util.TagUtils;

import javax.servlet.http.HttpServletRequest;

/**
 * Parses text with helper classes utilizing it.
 *
 */
public class TextParserTool
{
    /** Holds the request for this tool. */
    private HttpServletRequest mRequest;

    /**
     * Creates this tool.
     *
     * @param request the request.
     */
    public TextParserTool(HttpServletRequest request)
    {
        mRequest = request;
    }

    public String parseText(String text)
    {
        // Null or empty text gives "", so templates never receive null. Any other text goes to
        // replaceLinks with this request.
        if (StringUtil.isEmpty(text))
        {
            return "";
        }
        return TagUtils.replaceLinks(text, mRequest);
    }
}
