package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.common.wiki.WikiTranslator;
import com.jalvinex.sf.common.wiki.parser.TextParserUtil;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

import org.apache.struts.util.ResponseUtils;

/**
 * This tag is like a hyperlink tag, except it uses {@link WikiTranslator}
 * when deciding whether a URL is allowed.
 */
public class SafeLinkTag extends BodyTagSupport {

  private static final long serialVersionUID = 1907960064698773662L;

  private String mUrl;
  private boolean mIsHref = false;

  public String getUrl() {
    return mUrl;
  }

  public void setUrl(String url) {
    mUrl = url;
  }

  /**
   * Start the tag.
   *
   * @return Tag.EVAL_BODY_INCLUDE always
   * @throws javax.servlet.jsp.JspException
   *          if a JSP exception has occurred
   */
  @Override
  public int doStartTag() throws JspException {

    // The tag instance may be reused, so forget any anchor opened before
    mIsHref = false;

    String value = getUrl();
    if (value == null) {
      throw new JspException("url should be set");
    }

    value = value.trim();
    value = TextParserUtil.escapeXml(value);

    if (WikiTranslator.isSafeExternalLink(value)) {
      ResponseUtils.write(pageContext, "<a href=\"" + value + "\">");
      // Set this flag so that we will end the anchor in doEndTag
      mIsHref = true;
    }

    // Continue processing this page
    return (Tag.EVAL_BODY_INCLUDE);
  }

  /**
   * Process the end tag.
   *
   * @throws JspException if a JSP exception has occurred
   */
  @Override
  public int doEndTag()
    throws JspException {

    if (mIsHref) {
      ResponseUtils.write(pageContext, "</a>");
    }
    return (Tag.EVAL_PAGE);
  }

  /**
   * Releases all state information set in this tag,
   * including the state in its superclass.
   */
  @Override
  public void release() {
    super.release();
    setUrl(null);
  }
}
