package com.jalvinex.sf.server.services.page;

/**
 * Constants of project pages.
 */
public class PageConstants {

    /** The types of the page components built into the site (those of integrated applications aside). */
    public static final String[] COMPONENT_TYPES = new String[] { "html", "news", "graphs", "documents", "tracker",
        "subprojects", "wiki", "chart", "metrics", "reports" };

    private PageConstants() {
    }
}
