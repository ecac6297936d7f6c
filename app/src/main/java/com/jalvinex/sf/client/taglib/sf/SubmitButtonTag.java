/*
 * Builds the opening "javascript:" anchor for a panel button that submits a form, optionally
 * guarded by a generated validation call, a confirm dialog and a pre-submit script. doStartTag and
 * doEndTag hand the start and end text to the inherited button object before delegating to the
 * parent tag. The form is referenced by name, or by id when one is given.
 */
package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.client.util.Encoder;

import javax.servlet.jsp.JspException;

import org.apache.struts.Globals;
import org.apache.struts.util.RequestUtils;

/**
 * This tag is used for any kind of button or link in a white space button
 * panel that "submits" its values to the server.
 */
class SubmitButtonTag extends ButtonTag {

  private static final long serialVersionUID = -7078078969081243019L;

  private String mFormname;

  private String mFormid;

  private String mValue = "submit";

  private boolean mValidate = false;

  private boolean mConfirmRequired = false;

  private String mConfirmMessageKey;

  private String mPresubmitscript;

  public void setPresubmitscript(String presubmitscript) {
    mPresubmitscript = presubmitscript;
  }

  public String getPresubmitscript() {
    return mPresubmitscript;
  }

  @Override
  public String getFormname() {
    return mFormname;
  }

  @Override
  public void setFormname(String formname) {
    mFormname = formname;
  }
  
  public String getFormid() {
    return mFormid;
  }
  
  public void setFormid(String formId) {
    mFormid = formId;
  }
  
  
  public String getValue() {
    return mValue;
  }

  public void setValue(String value) {
    mValue = value;
  }

  public boolean isValidate() {
    return mValidate;
  }

  public void setValidate(boolean validate) {
    mValidate = validate;
  }

  public String getConfirmMessageKey() {
    return mConfirmMessageKey;
  }

  public void setConfirmMessageKey(String confirmMessageKey) {
    mConfirmMessageKey = confirmMessageKey;
  }

  public boolean isConfirmRequired() {
    return mConfirmRequired;
  }

  public void setConfirmRequired(boolean confirmRequired) {
    mConfirmRequired = confirmRequired;
  }

  @Override
  public String getButtonTextStart() throws JspException {

    StringBuffer results = new StringBuffer();
    // With formid "f1" the expression becomes document.getElementById('f1') instead of
    // document.<formname>.
    String form = getFormname();
    // Let's use a given id rather than form name
    if (getFormid() != null && !"".equals(getFormid())) {
      // Look up the form element by its id
      form = "getElementById('" + getFormid() + "')";
    }
    
    String confirmMessageKey = getConfirmMessageKey();
    // A null or empty key falls back to "confirm.message".
    if (confirmMessageKey == null || "".equals(confirmMessageKey)) {
      confirmMessageKey = "confirm.message";
    }

    // The key is looked up in the default message resources first, then in the "common" bundle if
    // that gives null.
    String confirmMessage = RequestUtils.message(pageContext,
      Globals.MESSAGES_KEY, Globals.LOCALE_KEY, confirmMessageKey);
    // use default message if the given value is invalid
    if (confirmMessage == null) {
      confirmMessage = RequestUtils.message(pageContext, "common",
        Globals.LOCALE_KEY, confirmMessageKey);
    }
    // The text is placed inside single quotes in a confirm() call, so it is encoded as a
    // JavaScript string.
    confirmMessage = Encoder.encodeJsString(confirmMessage);

    String submitString = "submitForm(document." + form + ", '" + getValue() +
      "');";
    if (getPresubmitscript() != null && !"".equals(getPresubmitscript())) {
      // Joined with &&, the submit runs only when the pre-submit script evaluates to a truthy
      // value.
      submitString = getPresubmitscript() + " && " + submitString;
    }

    if (isValidate()) {
      // The validation function name is derived from the form name, not the id: "myForm" gives
      // validateMyForm(document.myForm). The form name must be non-null and non-empty when
      // validate is set.
      String valFunction = "validate" +
        mFormname.substring(0, 1).toUpperCase() + mFormname.substring(1) + "(document." +
        mFormname + ")";
      // Output shape: if (validateMyForm(document.myForm) && confirm('...')) { submitForm(...) },
      // so the confirm dialog appears only after validation passes.
      results.append("<a href=\"javascript:if (" + valFunction);
      if (isConfirmRequired()) {
        results.append(" && confirm('" + confirmMessage + "')");
      }
      results.append(") { " + submitString + " }\">");
    } else {
      results.append("<a href=\"javascript:");
      // Without validation, the confirm alone wraps the submit call in an if block.
      if (isConfirmRequired()) {
        results.append("if (confirm('" + confirmMessage + "')) { ");
      }
      results.append(submitString);
      if (isConfirmRequired()) {
        results.append(" }");
      }
      results.append("\">");
    }

    return (results.toString());
  }

  @Override
  public String getButtonTextEnd() {

    return ("</a>");
  }

  @Override
  public int doStartTag() throws JspException {

    // Set the text we pass depending on whether or not
    // this is a confirmation request.
    getButton().setButtonTextStart(getButtonTextStart());

    // The start text is recomputed on each start, so changes to the attributes between uses are
    // reflected.
    return (super.doStartTag());
  }

  @Override
  public int doEndTag() throws JspException {

    // Set the text
    getButton().setButtonTextEnd(getButtonTextEnd());

    return (super.doEndTag());
  }

  @Override
  public void release() {
    setFormname(null);
    setFormid(null);
    setValue(null);
    setValidate(false);
    setConfirmRequired(false);
    setConfirmMessageKey(null);
    super.release();
  }
}
