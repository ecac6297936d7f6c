package com.jalvinex.sf.client.taglib.html;

import com.galroto.ctf.base.text.HTMLEncoder;
import com.jalvinex.sf.client.util.Encoder;
import com.jalvinex.sf.client.util.UiUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.struts.Globals;
import org.apache.struts.config.ModuleConfig;

/**
 * Support for formatting images.
 */
public class ImgTag
        extends org.apache.struts.taglib.html.ImgTag {

    private static final long serialVersionUID = 4202482708696723008L;

    /**
     * Module to use for link generation.
     */
    private String mModule;

    /**
     * Baseurl is a generated path that is prepended in front of the page to
     * provide information about the server. It should include the protocol and
     * servername.
     */
    private String mUrlBase;

    /**
     * Module accessor.
     * 
     * @see com.jalvinex.sf.client.taglib.html.LinkTag
     * @return module
     */
    public String getModule() {
        return (this.mModule);
    }

    /**
     * Module mutator.
     * 
     * @see com.jalvinex.sf.client.taglib.html.LinkTag
     * @param module
     */
    public void setModule(String module) {
        this.mModule = module;
    }

    /**
     * Baseurl accessor.
     * 
     * @see com.jalvinex.sf.client.taglib.html.LinkTag
     * @return url base
     */
    public String getUrlBase() {
        return mUrlBase;
    }

    /**
     * Baseurl mutator.
     * 
     * @see com.jalvinex.sf.client.taglib.html.LinkTag
     * @param urlBase url base
     */
    public void setUrlBase(String urlBase) {
        mUrlBase = urlBase;
    }

    /**
     * Process the start of this tag.
     * 
     * @exception JspException
     *                if a JSP exception has occurred
     * @return value returned by the superclass
     */
    @Override
    public int doStartTag()
            throws JspException {

        String result;
        if (getPage() != null) {
            HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
            // Module is resolved first. It is "/"-prefixed when given, and otherwise taken from
            // the request's module prefix.
            String module = this.findModule(request, this.getModule());

            String contextPath = request.getContextPath();
            // When page is set, the image URL is built from the context path, the module and the
            // page instead of src.
            result = UiUtil.generateUrl(contextPath, module, this.getPage(), null, null, false);
            if (mUrlBase != null) {
                // urlBase is prepended after generation, so it should hold the scheme and host
                // without a trailing path.
                result = mUrlBase + result;
            }

            // strip last slash as it's added by image tag
            if (result.endsWith("/")) {
                // For example, "/sf/img/" becomes "/sf/img".
                result = result.substring(0, result.length() - 1);
            }
            // Only src is left set, so the superclass resolves the image from the computed URL
            // alone.
            this.setPage(null); // so image tag doesn't freak out!
            this.setSrcKey(null);
            this.setPageKey(null);
            this.setSrc(result);
        } else {
            // Without page, the given src is HTML-encoded before rendering.
            this.setSrc(HTMLEncoder.encode(this.getSrc()));
        }

        // An empty alt stops the superclass falling back to its default. An alt set directly is
        // attribute-encoded, while an altKey value is left to the superclass.
        if (getAltKey() == null && getAlt() == null) {
            // We set alt to "" so we don't fall back to the default behavior
            this.setAlt("");
        } else if (getAlt() != null) { // should only do this if it's set the hard way, not via altkey
            // strip and convert the mesage, encode as an HTML attribute
            this.setAlt(Encoder.encodeHtmlAttribute(this.getAlt()));
        }

        // Now delegate to superclass to render the tag
        return super.doStartTag();
    }

    /**
     * Resets tags attributes.
     * 
     * @exception JspException
     *                if a JSP exception has occurred
     * @return int
     */
    @Override
    public int doEndTag()
            throws JspException {

        int result = super.doEndTag();

        // Attributes are released after each use, so a reused instance starts without a module.
        this.release();

        return result;
    }

    /**
     * Resets tags attributes.
     */
    @Override
    public void release() {
        this.setModule(null);
        super.release();
    }

    /**
     * Helper method that finds module attribute.
     * 
     * @param request
     *            The <code>HttpServletRequest</code> passed to the page
     * @param moduleName
     *            The bean name used to determine module
     * @throws JspException
     *             if a JSP exception has occurred
     * @return moduleName with prepended "/" if moduleName not null, otherwise will check if one is set the
     *   request module config
     */
    private String findModule(HttpServletRequest request, String moduleName)
            throws JspException {

        // A given name gets a leading slash, so "tracker" becomes "/tracker", and an empty name is
        // rejected. Without a name, the request's module prefix is used, and the result stays null
        // if there is no module config.
        if (moduleName != null) {
            if (moduleName.length() == 0) {
                throw new JspException(
                        "Empty module passed in to link generation.");
            }
            moduleName = "/" + moduleName;
        } else {
            ModuleConfig config = (ModuleConfig) request.getAttribute(Globals.MODULE_KEY);
            if (config != null) {
                moduleName = config.getPrefix();
            }
        }
        return moduleName;
    }
}
