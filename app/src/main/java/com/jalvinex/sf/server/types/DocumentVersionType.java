/*
 * Holds the one shared type object for document versions, created once when the class loads and
 * returned by getType.
 */
package com.jalvinex.sf.server.types;

/**
 * Type of document versions.
 */
public class DocumentVersionType extends ObjectType {

    private static final long serialVersionUID = 1L;

    private static final DocumentVersionType smType = new DocumentVersionType();

    private DocumentVersionType() {
        // Registered under the document manager application's name, with the fields class given as
        // a fully qualified class name string.
        super(DocManApplication.getName(), "DocumentVersion", "docv",
                "com.jalvinex.sf.server.fields.docman.DocumentVersionFields");
    }

    /**
     * @return the type of document versions
     */
    public static DocumentVersionType getType() {
        return smType;
    }
}
