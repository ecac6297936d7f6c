// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki;

/**
 * One word of a page or attachment query, as handed to the providers' find methods.
 */
public class QueryItem {

    /** The word searched for. */
    public String word;

    /** How the word counts: required, requested or forbidden. */
    public int type;
}
