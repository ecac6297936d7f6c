package com.jalvinex.sf.server.types;

/**
 * Type of files of repositories.
 */
public class ScmFileType extends ObjectType {

    private static final long serialVersionUID = 1L;

    private static final ScmFileType smType = new ScmFileType();

    private ScmFileType() {
        super(ScmApplication.getName(), "ScmFile", null,
                "com.jalvinex.sf.server.fields.scm.ScmFileFields");
    }

    /**
     * @return the type of files of repositories
     */
    public static ScmFileType getType() {
        return smType;
    }
}
