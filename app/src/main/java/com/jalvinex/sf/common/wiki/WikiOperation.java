package com.jalvinex.sf.common.wiki;

/**
 * A class that holds defined constants for the Wiki Operations.
 * 
 */
public class WikiOperation {
    public static final String VIEW    = "view";
    public static final String EDIT    = "edit";
    public static final String PREVIEW = "preview";
}
