/*
 * Fills a Velocity context with the tools that templates use, each under a fixed name. The date,
 * number and array tools are built once in a static map, and those same instances go into every
 * context. The other tools are created on each addTools call because they hold the request, its
 * URI or the user's locale.
 */
package com.jalvinex.sf.customization.tools;

import com.jalvinex.sf.common.tools.StringTool;
import com.jalvinex.sf.common.util.RequestUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.context.Context;
import org.apache.velocity.tools.generic.DateTool;
import org.apache.velocity.tools.generic.NumberTool;

/**
 * Add tools to the Velocity Context.
 *
 */
public class ToolManager
{
    private final static Map smTools = new HashMap();
    /**
     * The name constants below are compile-time string constants, so this earlier static block
     * reads their values and not null.
     */
    static
    {
        smTools.put(ToolManager.DATE, new DateTool());
        smTools.put(ToolManager.NUMBER, new NumberTool());
        smTools.put(ToolManager.ARRAY, new ArrayTool());
    }

    public static final String GLOBAL = "GLOBAL";
    public static final String TEXTPARSER="TEXTPARSER";
    public static final String MESSAGE="MESSAGE";
    public static final String DATE="DATE";
    public static final String NUMBER="NUMBER";
    public static final String ARRAY="ARRAY";
    public static final String STRING = "STRING";
    public static final String LINK="LINK";
    public static final String FORM="FORM";
    public static final String PAGE_INFORMATION = "PAGE_INFO";
    public static final String API50 = "API50";
    public static final String API60 = "API60";
    

    /**
     * Add all the tools to the context.
     *
     * @param context to add the tools.
     * @param request to pass to the tools.
     * @param requestURI for the currently processed page.
     */
    public static void addTools(Context context, HttpServletRequest request, String requestURI)
    {
        // Copies every shared tool into the context under its map key; no per-request state is
        // attached to these instances.
        Set toolNames = smTools.keySet();
        for (Iterator iterator = toolNames.iterator(); iterator.hasNext();)
        {
            String toolName = (String) iterator.next();
            context.put(toolName, smTools.get(toolName));
        }
        // None of the per-request names used here is a key in the shared map, so none of these
        // puts replaces a shared tool.
        context.put(PAGE_INFORMATION, new PageInformationTool(request, requestURI));
        context.put(MESSAGE, new MessageTool(RequestUtil.getUserLocale(request)));
        context.put(LINK, new LinkTool(request));
        context.put(GLOBAL, new GlobalsTool(request));
        context.put(API60, new ApiTool("soap60", request));
        context.put(FORM, new FormTool(request));
        context.put(STRING, new StringTool(RequestUtil.getUserLocale(request)));
        context.put(TEXTPARSER, new TextParserTool(request));
    }
}
