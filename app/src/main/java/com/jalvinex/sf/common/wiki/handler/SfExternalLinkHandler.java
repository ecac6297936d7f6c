/*
 * Handles links that start with 'sf:'. The part after the first colon is looked up in a table of
 * four statistics names. When the name is known and the context carries a project path, a fixed
 * notice replaces the link; any other link is returned as written. The context must be a
 * WikiContextImpl, since it is cast to read the project path.
 */
package com.jalvinex.sf.common.wiki.handler;

import com.jalvinex.sf.common.wiki.WikiContext;
import com.jalvinex.sf.common.wiki.WikiContextImpl;
import com.jalvinex.sf.server.types.ProjectPath;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles external links with the "sf:" prefix, such as the statistics links.
 * 
 */
public class SfExternalLinkHandler implements CustomExternalLinkHandler {
    private final static String  PREFIX      = "sf:";

    /**
     * A link kind of its own, outside the predefined LinkType constants.
     */
    private static final LinkType LINK_TYPE = new LinkType("sf-ext");

    /**
     * Maps the statistics name written after the prefix to an object type.
     */
    private static final Map STATISTICS_LINKS = new HashMap();
    
    static {
        STATISTICS_LINKS.put("artifactStatistics", "artifact");
        STATISTICS_LINKS.put("taskStatistics", "task");
        STATISTICS_LINKS.put("documentStatistics", "document"); 
        STATISTICS_LINKS.put("frsStatistics", "frs");
    } 

    public SfExternalLinkHandler() {
        super();
    }


    public String getLinkPrefix() {
        return PREFIX;
    }    
    
    public LinkType getLinkType() {
        return LINK_TYPE;
    }


    private String getStatisticsTranslation(ProjectPath projectPath, String objectType) {
        String htmlText;
        // 'task' gets its own notice; every other type gets the shared one.
        if (objectType != null && objectType.equals("task")) {
            htmlText = "__The Task Statistics are discarded.__";
        } else {
            htmlText = "__The Statistics charts are deprecated viewing from Wiki, It can be accessible from Project Home Page.__";
        }

        return htmlText;
    }
    

    public String handleLink(WikiContext context, String realLink, String link)
            throws UnsupportedEncodingException {
        // The real link contains the prefix for example statistics. We need to
        // extract just the statistics part, to get content using that
        String action = realLink.substring(realLink.indexOf(':') + 1);
        String objectType = (String)STATISTICS_LINKS.get(action);
        ProjectPath projectPath = ((WikiContextImpl)context).getProjectPath();
        if (projectPath != null && objectType != null) {
            return getStatisticsTranslation(projectPath, objectType);
        } else {
            return realLink;
        }
    }
}
