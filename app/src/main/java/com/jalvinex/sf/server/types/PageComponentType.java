package com.jalvinex.sf.server.types;

/**
 * Type of components of project pages.
 */
public class PageComponentType extends ItemType {

    private static final long serialVersionUID = 1L;

    private static final PageComponentType smType = new PageComponentType();

    private PageComponentType() {
        super(PageApplication.getName(), "PageComponent", "pagec",
                null);
    }

    /**
     * @return the type of components of project pages
     */
    public static PageComponentType getType() {
        return smType;
    }
}
