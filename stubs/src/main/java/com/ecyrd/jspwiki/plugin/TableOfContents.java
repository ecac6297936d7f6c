// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki.plugin;

import com.ecyrd.jspwiki.TextUtil;
import com.ecyrd.jspwiki.WikiContext;
import com.ecyrd.jspwiki.render.RenderingManager;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * [{TableOfContents}]: a list of the page's headings, each linked to the heading's anchor when the
 * rendered heading has one. It reads the headings from the page's HTML, which the rendering
 * manager puts into the context before it runs the plug-ins.
 */
public class TableOfContents implements WikiPlugin {

    private static final Pattern HEADING = Pattern.compile("<h([1-6])([^>]*)>(.*?)</h\\1\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ID = Pattern.compile("\\b(?:id|name)\\s*=\\s*[\"']([^\"']+)[\"']",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    public String execute(WikiContext context, Map params) throws PluginException {
        String html = (String) context.getVariable(RenderingManager.VAR_RENDERED_HTML);
        StringBuilder toc = new StringBuilder("<div class=\"toc\"><ul>");
        if (html != null) {
            Matcher heading = HEADING.matcher(html);
            while (heading.find()) {
                String anchor = findAnchor(heading.group(2), heading.group(3));
                String title = TAG.matcher(heading.group(3)).replaceAll("").trim();
                toc.append("<li class=\"toclevel-").append(heading.group(1)).append("\">");
                if (anchor != null) {
                    toc.append("<a href=\"#").append(TextUtil.replaceEntities(anchor)).append("\">")
                            .append(title).append("</a>");
                } else {
                    toc.append(title);
                }
                toc.append("</li>");
            }
        }
        return toc.append("</ul></div>").toString();
    }

    /**
     * @return the id of the heading element, else the id or name of an element inside it, else null
     */
    private static String findAnchor(String headingAttributes, String headingBody) {
        Matcher id = ID.matcher(headingAttributes);
        if (id.find()) {
            return id.group(1);
        }
        id = ID.matcher(headingBody);
        return id.find() ? id.group(1) : null;
    }
}
