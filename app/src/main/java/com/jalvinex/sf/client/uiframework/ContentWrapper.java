package com.jalvinex.sf.client.uiframework;

import org.apache.velocity.Template;

/**
 * Widget to render the Header and Footer wrappers specific to the content in the HTML page.
 * Examples of usage are:
 * <code>
 * ContentWrapper.HEADER.getHtml()
 * ContentWrapper.FOOTER.getHtml()
 * <code>
 * 
 * 
 */
public class ContentWrapper extends TemplatedWidget {

    private static final String HEADER_TEMPLATE_PATH = "content_header.vm";
    private static final String FOOTER_TEMPLATE_PATH = "content_footer.vm";

    /**
     * The constructor is private, so HEADER and FOOTER are the only instances. Each resolves its
     * template path again whenever it renders.
     */
    public static final ContentWrapper HEADER = new ContentWrapper(HEADER_TEMPLATE_PATH);

    public static final ContentWrapper FOOTER = new ContentWrapper(FOOTER_TEMPLATE_PATH);

    private String mTemplatePath;

    /**
     * The path is relative to the templates root that TemplateManager prefixes.
     */
    private ContentWrapper(String templatePath) {
        super();
        mTemplatePath = templatePath;
    }


    @Override
    protected Template getTemplate() {
        return TemplateManager.getTemplate(mTemplatePath); // no need to cache the template because the runtime is already doing it.
    }

}
