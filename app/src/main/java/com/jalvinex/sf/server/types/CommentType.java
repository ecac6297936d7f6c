/*
 * Holds the one shared type object for comments, created once when the class loads and returned by
 * getType.
 */
package com.jalvinex.sf.server.types;

/**
 * Type of comments.
 */
public class CommentType extends ObjectType {

    private static final long serialVersionUID = 1L;

    private static final CommentType smType = new CommentType();

    private CommentType() {
        // Passes null as the third argument, where types such as FieldType pass a four-letter
        // string.
        super(SFMAIN_APPLICATION_NAME, "Comment", null,
                "com.jalvinex.sf.server.fields.sfmain.CommentFields");
    }

    /**
     * @return the type of comments
     */
    public static CommentType getType() {
        return smType;
    }
}
