/*
 * Holds the tag type, built once when the class loads and handed out by getType.
 */
package com.jalvinex.sf.server.types;

/**
 * Type of tags.
 */
public class TagType extends ObjectType {

    private static final long serialVersionUID = 1L;

    /**
     * The constructor is private, so this is the only instance the class itself creates.
     */
    private static final TagType smType = new TagType();

    private TagType() {
        super("Tag", "Tag", "tag",
                "com.jalvinex.sf.server.fields.tag.TagFields");
    }

    /**
     * @return the type of tags
     */
    public static TagType getType() {
        return smType;
    }
}
