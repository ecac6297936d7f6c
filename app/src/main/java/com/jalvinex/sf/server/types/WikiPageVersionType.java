package com.jalvinex.sf.server.types;

/**
 * Type of wiki page versions.
 */
public class WikiPageVersionType extends ObjectType {

    private static final long serialVersionUID = 1L;

    private static final WikiPageVersionType smType = new WikiPageVersionType();

    private WikiPageVersionType() {
        super(WikiApplication.getName(), "WikiPageVersion", "wikiv",
                "com.jalvinex.sf.server.fields.wiki.WikiPageVersionFields");
    }

    /**
     * @return the type of wiki page versions
     */
    public static WikiPageVersionType getType() {
        return smType;
    }
}
