/*
 * Writes a fixed-size spacer div between buttons, with a class, optional id and style, and, when
 * the separator flag is set, a divider image carrying localized alt text. The div is opened and
 * closed entirely in doStartTag, so any tag body follows the spacer rather than sitting inside it.
 */
package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.client.taglib.html.BaseHandlerTag;
import com.jalvinex.sf.common.util.MessageUtil;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

import org.apache.struts.util.ResponseUtils;

/**
 * Displays some white space between buttons.  Optionally prints a vertical
 * divider in the button panel.
 */
public class SpaceTag extends BaseHandlerTag {

  private static final long serialVersionUID = -1635031308374135449L;
  private boolean mShowSeparator;

  public boolean getShowSeparator() {
    return mShowSeparator;
  }

  public void setShowSeparator(boolean showSeparator) {
    mShowSeparator = showSeparator;
  }

  @Override
  public int doStartTag() throws JspException {

    StringBuffer results = new StringBuffer();
    String styleClass;
    // The same flag chooses both the CSS class here and whether the divider image is written
    // further down, so the two always agree.
    if (getShowSeparator()) {
      styleClass = "ButtonSpaceSeparator";
    }
    else {
      styleClass = "ButtonSpace";
    }

    results.append("<div class=\"");
    results.append(styleClass);
    results.append("\"");
    // Null and empty values are treated alike, so an empty id or style attribute is never written.
    if (getStyleId() != null && !"".equals(getStyleId())) {
      results.append(" id=\"");
      results.append(getStyleId());
      results.append("\"");
    }
    if (getStyle() != null && !"".equals(getStyle())) {
      results.append(" style=\"");
      results.append(getStyle());
      results.append("\"");
    }
    results.append(">");
    if (getShowSeparator()) {
       String altText = MessageUtil.renderCommonString(pageContext,"img.buttonDivider.text"); 
      results.append("<img src=\"/sf-images/misc/button_divider.gif\" height=\"20\" width=\"2\" alt=\"" + altText + "\"/>");
    }
    results.append("</div>");

    ResponseUtils.write(pageContext, results.toString());
    // The body is still evaluated, but it is written after the closed div.
    return (Tag.EVAL_BODY_INCLUDE);
  }

  @Override
  public int doEndTag() throws JspException {
    return (Tag.EVAL_PAGE);
  }

  @Override
  public void release() {
    // Tag instances can be pooled, so the flag goes back to false and the next use does not
    // inherit a separator.
    setShowSeparator(false);
    super.release();
  }

}
