package com.jalvinex.sf.server.types;

/**
 * Type of the links of integrated applications to projects.
 */
public class LinkPluggableComponentFolderType extends FolderType {

    private static final long serialVersionUID = 1L;

    private static final LinkPluggableComponentFolderType smType = new LinkPluggableComponentFolderType();

    private LinkPluggableComponentFolderType() {
        super(PluggableApplication.getName(), "LinkPluggableComponentFolder", "prpl",
                "com.jalvinex.sf.server.fields.pluggable.LinkPluggableComponentFields");
    }

    /**
     * @return the type of the links of integrated applications to projects
     */
    public static LinkPluggableComponentFolderType getType() {
        return smType;
    }
}
