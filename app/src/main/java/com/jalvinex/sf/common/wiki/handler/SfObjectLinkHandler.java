package com.jalvinex.sf.common.wiki.handler;

import com.jalvinex.sf.common.wiki.WikiContext;
import com.jalvinex.sf.common.wiki.WikiContextImpl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is a renderer for GalroTo Objects. In this class, we make a simple link to an object
 * by extracting it from the object's id.
 * <p>
 * The Object ID is matched using a regular expression defined in <code>ID_ANCHOR_PATTERN</code> to make sure
 * we get the object Id before the anchor. The object-ID is extracted from the whole link [object-ID#anchor] and the
 * link is formed using the object-Id followed by the anchor.
 */
public class SfObjectLinkHandler implements LinkHandler {

    private final static String  SF_OBJECT_URL_START = "/sf/sfmain/do/go/";
    
    /** Matches an object id followed by a numeric anchor. */
    private static final Pattern ID_ANCHOR_PATTERN   = Pattern
                                                             .compile("((artf|cmmt|doc|frs|news|post|report|task|forum|pkg|rel|docr|docf|topc|tracker|user|proj|reps|taskgrp|wiki|page|srch)\\d{4,})(#\\d+)");


    public LinkType getLinkType() {
        return LinkType.SFOBJECT;
    }


    public String handleLink(WikiContext context, String realLink, String linkText) {
        context.storeLink(getLinkType(), realLink, linkText);

        // Convert the object id into a clickable link
        StringBuffer sb = new StringBuffer();
        String fromUrlKey = (String)((WikiContextImpl)context).getCustomParameter("fromUrlKey");

        //The anchor information
        String anchor = null;
        Matcher anchorMatch = ID_ANCHOR_PATTERN.matcher(realLink);
        if (anchorMatch.find(0)) {
          realLink = anchorMatch.group(1);
          anchor = anchorMatch.group(3);
        }
        sb.append("<a target=\"_top\" href=\"" + SF_OBJECT_URL_START + escapeAttribute(realLink));
        if (fromUrlKey != null) {
            sb.append("?returnUrlKey=" + fromUrlKey);
        }
        if(anchor != null)
         sb.append(anchor);
        sb.append("\">" + linkText + "</a>");
        return sb.toString();
    }

    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

}
