package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.client.taglib.html.BaseHandlerTag;

import javax.servlet.jsp.JspException;

import org.apache.struts.util.ResponseUtils;

/**
 * Writes the text value truncated to a maximum length; when truncated, an
 * icon with a tooltip holding the full text is appended.
 */
public class SmartTextTag extends BaseHandlerTag {

  private static final long serialVersionUID = 8936573669759573439L;
  private static final String DEFAULT_MAX_LEN = "40";
  private String mMaxLen = DEFAULT_MAX_LEN;
  private String mValue;

  public String getMaxlen() {
    return mMaxLen;
  }

  public void setMaxlen(String maxLen) {
    mMaxLen = maxLen;
  }

  public String getValue() {
    return mValue;
  }

  public void setValue(String value) {
    mValue = value;
  }


  /**
   * Process the beginning of this tag.
   *
   * @return SKIP_BODY always
   */
  @Override
  public int doStartTag()
    throws JspException {

    // use a string buffer instead of the string because it is more efficient
    StringBuffer buf = new StringBuffer();

    // get the value to insert into the tag
    String text = getValue();

    // get the length
    int textLen = (text == null) ? 0 : text.length();

    // constrain the string to maxlen
    int maxLen = Integer.parseInt(getMaxlen());
    if (textLen > maxLen) {
      buf.append(ResponseUtils.filter(text.substring(0, maxLen)));
      buf.append("<img class=\"showmoreicon\" alt=\"\" src=\"/sf-images/misc/display_more.png\"");
      if (getStyleId() != null) {
        buf.append(" id=\"").append(getStyleId()).append("\"");
      }
      buf.append(" data-toggle=\"tooltip\" title=\"")
          .append(ResponseUtils.filter(text))
          .append("\" />");
    } else if (text != null) {
      buf.append(ResponseUtils.filter(text));
    }

    ResponseUtils.write(pageContext, buf.toString());

    return (SKIP_BODY);
  }

  /**
   * Release any acquired resources.
   */
  @Override
  public void release() {
    super.release();
    setMaxlen(DEFAULT_MAX_LEN);
    setValue("");
  }

}
