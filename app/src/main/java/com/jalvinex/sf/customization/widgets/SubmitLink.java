/*
 * Renders an anchor whose javascript: href calls submitForm on the form found by id, passing a
 * value that starts as "submit" until setValue changes it.
 */
package com.jalvinex.sf.customization.widgets;

public class SubmitLink implements UIWidget {

  private String mFormid;
  private String mValue;
  private String mLinkText;

  public SubmitLink(String formId, String linkText) {
    mValue = "submit";
    mFormid = formId;
    mLinkText = linkText;
  }

  public void setValue(String value) {
    mValue = value;
  }


  /**
   * Gets the html for this link.
   *
   * @return html string.
   */
  @Override
  public String getHtml() {
    String form = "getElementById('" + mFormid + "')";

    StringBuffer results = new StringBuffer();
    results.append("<a href=\"javascript:");
    // Example: form id "f1" gives javascript:submitForm(document.getElementById('f1'), 'submit');
    results.append("submitForm(document." + form + ", '" + mValue + "');");
    results.append("\"");

    results.append(">").append(mLinkText).append("</a>");
    return results.toString();
  }
}
