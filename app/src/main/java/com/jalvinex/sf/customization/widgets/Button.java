/*
 * Builds the HTML for a styled button as two nested divs around either a link or caller-supplied
 * markup. Callers set the fields through the setters and then call getHtml. getHtml picks the
 * label (a localized string when both application name and label key are set, else the plain
 * label) and joins buttonStart, the body and buttonEnd. buttonStart opens the outer Button div and
 * the inner style div. buttonEnd closes the inner div, adds the selection text and dropdown arrow,
 * closes the outer div and appends the registration and disable scripts. When the display flag is
 * false both halves are empty, so getHtml returns only the body.
 */
package com.jalvinex.sf.customization.widgets;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.util.RequestUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A class to render style buttons
 */
public class Button implements UIWidget {

  // Prefix for the generated button element ids
  public static final String ID_PREFIX = "_SfButton_";

  /**
   * Link target written into the anchor href; not used when button contents are set.
   */
  private String mUrl;
  private String mLinkId;
  private String mApplicationName;
  private String mLabelKey;
  private String mLabel;
  /**
   * When non-empty, it is shown HTML-escaped in a ButtonSelection div and it strips the click and
   * mouse-out handlers from the dropdown arrow.
   */
  private String mSelection;
  /**
   * Only "true", in any letter case, disables the button, and only when a button id is also set.
   */
  private String mDisable;
  /**
   * Compared case-sensitively with "true"; that value switches the inner class to MiddleDropDown
   * and adds the arrow div.
   */
  private String mDropdown;
  /**
   * Inserted into the arrow's id and into its click and keydown handler calls.
   */
  private String mMenuid;

  private String mFormname;
  private String mElementname;
  /**
   * Unprefixed id; generateButtonId turns it into the outer div id and the id passed to both
   * scripts, and it takes precedence over mStyleId.
   */
  private String mButtonid;
  /**
   * This and the max value are written verbatim, unquoted, as JavaScript arguments of
   * registerButton.
   */
  private String mMinselected;
  private String mMaxselected;
  private String mValidationfunction;
  private String mDisplayIf;
  /**
   * Defaults to true; false makes buttonStart and buttonEnd return empty strings.
   */
  private boolean mDisplay = true;

  /**
   * Outer div id, used only when no button id is set; any non-null value also turns off the
   * registerButton script.
   */
  private String mStyleId;
  private String mStyle;
  /**
   * Markup placed right after the inner div opens; the end text goes right before it closes. Null
   * in either means none.
   */
  private String mButtonTextStart;
  private String mButtonTextEnd;

  /**
   * When non-empty, replaces the generated anchor as the button body.
   */
  private String mButtonContents;
  /**
   * Extra class appended after "Middle"; dropped when the dropdown class is used.
   */
  private String mButtonStyle;

  /**
   * Read only to find the user's locale for the localized label.
   */
  private HttpServletRequest mRequest;

  public Button(HttpServletRequest request) {
    mRequest = request;
  }

  public String getDisplayIf() {
    return mDisplayIf;
  }

  public void setDisplayIf(String pDisplayIf) {
    mDisplayIf = pDisplayIf;
  }

  public boolean getDisplay() {
    return mDisplay;
  }

  public void setDisplay(boolean pDisplay) {
    mDisplay = pDisplay;
  }

  public String getValidationfunction() {
    return mValidationfunction;
  }

  public void setValidationfunction(String valid) {
    mValidationfunction = valid;
  }

  public String getMaxselected() {
    return mMaxselected;
  }

  public void setMaxselected(String maxselected) {
    mMaxselected = maxselected;
  }

  public String getMinselected() {
    return mMinselected;
  }

  public void setMinselected(String minselected) {
    mMinselected = minselected;
  }

  public String getButtonid() {
    return mButtonid;
  }

  public void setButtonid(String id) {
    mButtonid = id;
  }

  public String getFormname() {
    return mFormname;
  }

  public void setFormname(String formname) {
    mFormname = formname;
  }

  public String getElementname() {
    return mElementname;
  }

  public void setElementname(String elementname) {
    mElementname = elementname;
  }

  public void setMenuid(String value) {
    mMenuid = value;
  }

  public String getMenuid() {
    return mMenuid;
  }

  public String getDropdown() {
    return mDropdown;
  }

  public void setDropdown(String dropdown) {
    mDropdown = dropdown;
  }

  public String getDisable() {
    return mDisable;
  }

  public void setDisable(String disable) {
    mDisable = disable;
  }

  public String getStyleId() {
    return mStyleId;
  }

  public void setStyleId(final String pStyleId) {
    mStyleId = pStyleId;
  }

  public String getUrl() {
    return mUrl;
  }

  public void setUrl(String pUrl) {
    mUrl = pUrl;
  }

  public String getLinkId() {
    return mLinkId;
  }

  public void setLinkId(String pLinkId) {
    mLinkId = pLinkId;
  }

  public String getLabelKey() {
    return mLabelKey;
  }

  public void setLabelKey(String pLabelKey) {
    mLabelKey = pLabelKey;
  }

  public String getSelection() {
    return mSelection;
  }

  public void setSelection(String selection) {
    mSelection = selection;
  }

  public String getApplicationName() {
    return mApplicationName;
  }

  public void setApplicationName(String pApplicationName) {
    mApplicationName = pApplicationName;
  }

  public String getStyle() {
    return mStyle;
  }

  public void setStyle(String pStyle) {
    mStyle = pStyle;
  }

  public String getLabel() {
    return mLabel;
  }

  public void setLabel(String pLabel) {
    mLabel = pLabel;
  }

  public String getButtonStyle() {
    return mButtonStyle;
  }


  public void setButtonStyle(String pButtonStyle) {
    mButtonStyle = pButtonStyle;
  }

  public String getButtonContents() {
    return mButtonContents;
  }

  /**
   * Allows you to specify the contents of this button.  The given content will be placed between
   * the div tags that make up the button.  If set, this parameter overrides url, link_id,
   * application_name, application_key, and label.
   */
  public void setButtonContents(String pButtonContents) {
    mButtonContents = pButtonContents;
  }


  /**
   * Gets the html for this button.
   *
   * @return html string.
   */
  @Override
  public String getHtml() {

    // Example: label "Save" with key and application both set becomes the localized string for
    // that key and locale; if either is null, "Save" stays.
    String buttonLabel = mLabel;
    if (mApplicationName != null && mLabelKey != null) {
      buttonLabel = Localizer.getLocalizedApplicationString(mLabelKey, mApplicationName,
        RequestUtil.getUserLocale(mRequest));
    }

    // The anchor gets an id attribute only for a non-empty link id.
    String idString = StringUtil.isEmpty(mLinkId) ? "" : " id=\"" + mLinkId + "\"";
    if (StringUtil.isEmpty(mButtonContents)) {
      String buttonBody = "<a href=\"" + mUrl + "\"" + idString + ">" + buttonLabel + "</a>";
      return buttonStart() + buttonBody + buttonEnd();
    }
    else {
      return buttonStart() + mButtonContents + buttonEnd();
    }

  }

  /**
   * Returns the opening markup. Example: button id "save", button style "Primary" and style
   * "width:80px" give <div class="Button" id="_SfButton_save" style="width:80px"><div
   * class="Middle Primary"> followed by the start text.
   */
  public String buttonStart() {

    if (!getDisplay()) {
      return "";
    }

    // Default calculations
    String styleClass = "Middle";
    if (!StringUtil.isEmpty(getButtonStyle())) {
      styleClass = styleClass + " " + getButtonStyle();
    }

    // Replaces the class outright, so a button style is lost on dropdown buttons.
    if ("true".equals(getDropdown())) {
      styleClass = "MiddleDropDown";
    }

    String extra = "";
    // The button id wins; the style id is used only without one, and with neither there is no id
    // attribute.
    if (getButtonid() != null) {
      extra = " id=\"" + generateButtonId(getButtonid()) + "\"";
    }
    else if (getStyleId() != null) {
      extra = " id=\"" + getStyleId() + "\"";
    }

    // The inline style follows the id attribute; null or empty adds nothing.
    if (getStyle() != null && !"".equals(getStyle())) {
      extra = extra + " style=\"" + getStyle() + "\"";
    }

    StringBuffer results = new StringBuffer();

    results.append("<div class=\"Button\"");
    results.append(extra);
    results.append(">");

    results.append("<div class=\"").append(styleClass).append("\">");
    results.append(getButtonTextStart());

    return results.toString();
  }

  /**
   * Shared by buttonStart and buttonEnd so the div id and the script ids match; "save" becomes
   * "_SfButton_save".
   */
  private String generateButtonId(String id) {
    return ID_PREFIX + id;
  }

  /**
   * Null becomes "" so StringBuffer.append does not write the text "null".
   */
  protected String getButtonTextStart() {
    return mButtonTextStart == null ? "" : mButtonTextStart;
  }

  public void setButtonTextStart(String buttonTextStart) {
    mButtonTextStart = buttonTextStart;
  }

  protected String getButtonTextEnd() {
    return mButtonTextEnd == null ? "" : mButtonTextEnd;
  }

  public void setButtonTextEnd(String buttonTextEnd) {
    mButtonTextEnd = buttonTextEnd;
  }

  /**
   * Returns the closing markup plus optional scripts; it must pair with a buttonStart result for
   * the divs to balance.
   */
  public String buttonEnd() {

    if (!getDisplay()) {
      return "";
    }

    StringBuffer results = new StringBuffer();
    results.append(getButtonTextEnd());
    results.append("</div>");

    // The menu id goes in as a quoted JavaScript string; menu "m1" gives return buttonClick(this,
    // 'm1').
    final String onClickFn = "return buttonClick(this, '" + getMenuid() + "')";
    final String onKeypressFn = "getChar({button: this, menuName: '" + getMenuid() + "'}, event)";
    final String onMouseOutFn = "delayhidemenu()";

    // replace onclick & menu with a selection
    String optionOnMouseOutFn = onMouseOutFn;
    String optionOnClickFn = onClickFn;
    // With a selection shown, the arrow keeps only its keydown handler.
    if (!StringUtil.isEmpty(getSelection())) {
      optionOnMouseOutFn = "";
      optionOnClickFn = "";
      results.append("<div class=\"ButtonSelection\">");
      results.append(StringEscapeUtils.escapeHtml(getSelection()));
      results.append("</div>");
    }

    if ("true".equals(getDropdown())) {
      String extra = "";
      if (!StringUtil.isEmpty(optionOnClickFn)) {
        extra = extra + " onClick=\"" + optionOnClickFn + "\"";
      }
      if (!StringUtil.isEmpty(optionOnMouseOutFn)) {
        extra = extra + " onMouseOut=\"" + optionOnMouseOutFn + "\"";
      }
      // onKeypressFn is a fixed non-empty string, so every arrow gets onkeydown.
      if (!StringUtil.isEmpty(onKeypressFn)) {
        extra = extra + " onkeydown=\"" + onKeypressFn + "\"";
      }

      String id = " id=\"selectionMenuButton_" + getMenuid() + "\"";
      results.append("<div class=\"DropDownRight\"").append(id);
      results.append(extra);
      results.append(">&nbsp;<a href=\"#\"><span class='caret'></span></a></div>");
    }

    // Closes the outer Button div opened in buttonStart.
    results.append("</div>\n");

    // Example: button id "save", form "f", element "ids", min "1", max "5", function "check" give
    // registerButton('_SfButton_save', 'f','ids', 1, 5, check); a null min, max or function is
    // written as null.
    if (usesToggle()) {
      results.append("<script type=\"text/javascript\">\n");
      results.append("  registerButton('").append(generateButtonId(getButtonid())).append("', '");
      results.append(getFormname()).append("','");
      results.append(getElementname()).append("', ");
      results.append(getMinselected()).append(", ");
      results.append(getMaxselected());
      results.append(", ");
      results.append(getValidationfunction());
      results.append(");\n");
      results.append("</script>\n");
    }

    // A null disable value or null button id skips the check, so equalsIgnoreCase never runs on
    // null.
    if (getDisable() != null && getButtonid() != null) {
      if (getDisable().equalsIgnoreCase("true")) {
        results.append("<script language=\"JavaScript\">\n");
        results.append("  setButtonState('").append(generateButtonId(getButtonid()));
        results.append("','disabled');\n");
        results.append("</script>");
      }
    }

    return results.toString();
  }

  /**
   * True only when no style id is set and both form name and button id are non-empty.
   */
  private boolean usesToggle() {
    return getStyleId() == null && getFormname() != null && !"".equals(getFormname()) &&
      getButtonid() != null && !"".equals(getButtonid());
  }
}
