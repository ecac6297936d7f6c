package com.jalvinex.sf.client.uiframework;

import org.apache.velocity.Template;

/**
 * Widget to render the Header and Footer wrappers specific to the body in the HTML page.
 * Examples of usage are:
 * <code>
 * BodyWrapper.HEADER.getHtml()
 * BodyWrapper.FOOTER.getHtml()
 * <code>
 * 
 * 
 */
public class BodyWrapper extends TemplatedWidget {

    private static final String HEADER_TEMPLATE_PATH = "body_header.vm";
    private static final String FOOTER_TEMPLATE_PATH = "body_footer.vm";

    /**
     * The constructor is private, so these two shared instances are the only ones. Each loads its
     * template by name on every render.
     */
    public static final BodyWrapper HEADER = new BodyWrapper(HEADER_TEMPLATE_PATH);
    public static final BodyWrapper FOOTER = new BodyWrapper(FOOTER_TEMPLATE_PATH);

    private String mTemplatePath;

    /**
     * The path is relative to the templates root that TemplateManager prefixes.
     */
    private BodyWrapper(String templatePath) {
        super();
        mTemplatePath = templatePath;
    }


    @Override
    protected Template getTemplate() {
        return TemplateManager.getTemplate(mTemplatePath); // no need to cache the template because the runtime is already doing it.
    }

}
