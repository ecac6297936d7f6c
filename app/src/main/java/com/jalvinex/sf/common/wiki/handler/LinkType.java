/*
 * Names a kind of wiki link by a string tag. Handlers report one of these from getLinkType, and
 * contexts receive it when links are stored. Equality is decided by the tag, not by object
 * identity.
 */
package com.jalvinex.sf.common.wiki.handler;

/**
 * This class is used to identify the type of a wiki link.
 * 
 */

public class LinkType {
    public static final LinkType LOCAL         = new LinkType("local");

    public static final LinkType LOCALREF      = new LinkType("localref");

    public static final LinkType IMAGE         = new LinkType("image");

    public static final LinkType EXTERNAL      = new LinkType("external");

    public static final LinkType INTERWIKI     = new LinkType("interwiki");

    public static final LinkType IMAGELINK     = new LinkType("imagelink");
    public static final LinkType IMAGEWIKILINK = new LinkType("imagewikilink");

    public static final LinkType ATTACHMENT    = new LinkType("attachment");

    public static final LinkType WIKILINK      = new LinkType("wikilink");

    public static final LinkType SFOBJECT      = new LinkType("sfobject");

    public static final LinkType NON_LINK      = new LinkType("non_link");

    private String               mType;


    /**
     * Package-private, so only classes in this package can define new kinds, as
     * SfExternalLinkHandler does.
     */
    LinkType(String type) {
        mType = type;
    }


    public String toString() {
        return mType;
    }


    public String getType() {
        return mType;
    }


    /**
     * new LinkType("wikilink") equals WIKILINK because only the tags are compared; two null tags
     * also count as equal.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LinkType)) {
            return false;
        }

        final LinkType linkType = (LinkType)o;

        if (mType != null ? !mType.equals(linkType.mType) : linkType.mType != null) {
            return false;
        }

        return true;
    }


    /**
     * Hashes the tag so that equal instances hash alike; a null tag hashes to 0.
     */
    public int hashCode() {
        return (mType != null ? mType.hashCode() : 0);
    }
}
