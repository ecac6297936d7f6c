package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.client.taglib.html.BaseHandlerTag;
import com.jalvinex.sf.client.util.Encoder;
import com.jalvinex.sf.common.util.TagUtils;

import java.util.Locale;

import javax.servlet.jsp.JspException;

import org.apache.struts.Globals;
import org.apache.struts.util.RequestUtils;
import org.apache.struts.util.ResponseUtils;

/**
 * <p/>
 * Renders a link which submits an HTML form, allowing customization, validation and a confirmation prompt.
 * <p/>
 * <p> A presubmitscript can be used to run before any of the submit logic.  This is commonly used to
 * update a form from a rich text editor.</p>
 * <p/>
 * <p> The prompt for confirmation can be customized, any of several options may be chosen.  First, if no confirmation
 * key is specified, then the default confirm message from the common bundle will be used.  If
 * a confirmation key, but no bundle is specified, then the default message bundle will be used.  If both a confirmation
 * key and a confirmation bundle are specified then they will be used.</p>
 * <p/>
 */
public class SubmitLinkTag extends BaseHandlerTag {
    private static final long serialVersionUID = -4853172094856897479L;
    private String mFormname;
    private String mFormid;
    /**
     * The default "submit" is both the button value passed to the submit function and the second
     * half of the anchor id, so an unset value gives an id like "myForm_submit".
     */
    private String mValue = "submit";
    private String mJssafe;
    private boolean mValidate = false;
    private boolean mConfirmRequired = false;
    private boolean mPreventVoidButtons = false;
    private String mConfirmMessageKey;
    private String mConditionFieldName;
    private String mConditionalConfirmMessageKey;
    private String mConfirmMessageBundle;
    private String mPresubmitscript;
    private String mSubmitScript;
    private String mId;

    /**
     * Sets a script to run prior to submission.  This can be useful as a means of performing
     * additional operations without having to extend the tag it is used on.
     * @param presubmitscript the script to run first.
     */
    public void setPresubmitscript(String presubmitscript) {
        mPresubmitscript = presubmitscript;
    }

    /**
     * Returns the script which should run before any submit logic.
     * @return the script.
     */
    public String getPresubmitscript() {
        return mPresubmitscript;
    }

    /**
     * Returns a script which should be executed on submit.  The params passed into the script are the form
     * name and value of the submit button that is clicked.
     * @return a script to run on submit.
     */
    public String getSubmitScript() {
        return mSubmitScript;
    }

    /**
     * Sets a script which should be executed on submit.  The params passed into the script are the form
     * name and value of the submit button being clicked.
     * @param aSubmitScript script to run in place of normal submit logic.
     */
    public void setSubmitScript(String aSubmitScript) {
        mSubmitScript = aSubmitScript;
    }

    /**
     * Returns the name of the form which the link will submit.
     *
     * @return the name of the form to bind.
     */
    public String getFormname() {
        return mFormname;
    }

    /**
     * Sets the name of the form which the button will submit.
     *
     * @param formname the name of the form.
     */
    public void setFormname(String formname) {
        mFormname = formname;
    }

    public String getFormid() {
        return mFormid;
    }

    public void setFormid(String formId) {
        mFormid = formId;
    }

    /**
     * Returns the value of the button to be submitted.
     *
     * @return the value of the button to be submitted.
     */
    public String getValue() {
        return mValue;
    }

    /**
     * Sets the value of the button to be submitted.
     *
     * @param value the value of the button to be submitted.
     */
    public void setValue(String value) {
        mValue = value;
    }

    /**
     * Returns whether or not validation would be performed.
     *
     * @return whether or not validation would be performed.
     */
    public boolean isValidate() {
        return mValidate;
    }

    /**
     * Sets whether or not validation would be performed.
     *
     * @param validate whether or not validation would be performed.
     */
    public void setValidate(boolean validate) {
        mValidate = validate;
    }

    /**
     * Returns the key of the confirmation message prompt.
     *
     * @return the key of the confirmation message prompt.
     */
    public String getConfirmMessageKey() {
        return mConfirmMessageKey;
    }

    /**
     * Sets the key of the confirmation message prompt.
     *
     * @param confirmMessageKey key of the confirmation message prompt.
     */
    public void setConfirmMessageKey(String confirmMessageKey) {
        mConfirmMessageKey = confirmMessageKey;
    }

    /**
     * Returns the key of the conditional confirmation message prompt.
     *
     * @return the conditional key of the confirmation message prompt.
     */
    public String getConditionalConfirmMessageKey() {
        return mConditionalConfirmMessageKey;
    }

    /**
     * Sets the key of the conditional confirmation message prompt.
     *
     * @param conditionalConfirmMessageKey key of the conditional confirmation message prompt.
     */
    public void setConditionalConfirmMessageKey(String conditionalConfirmMessageKey) {
        mConditionalConfirmMessageKey = conditionalConfirmMessageKey;
    }

    /**
     * Returns the bundle used for the confirmation prompt.
     *
     * @return the bundle  of the confirmation prompt.
     */
    public String getConfirmMessageBundle() {
        return mConfirmMessageBundle;
    }

    /**
     * Sets the bundle used for the confirmation prompt.
     *
     * @param confirmMessageBundle the bundle of the confirmation prompt.
     */
    public void setConfirmMessageBundle(String confirmMessageBundle) {
        mConfirmMessageBundle = confirmMessageBundle;
    }

    /**
     * Returns whether or not confirmation would be prompted.
     *
     * @return whether or not confirmation would be prompted.
     */
    public boolean isConfirmRequired() {
        return mConfirmRequired;
    }

    /**
     * Sets whether or not confirmation would be prompted.
     *
     * @param confirmRequired whether or not confirmation would be prompted.
     */
    public void setConfirmRequired(boolean confirmRequired) {
        mConfirmRequired = confirmRequired;
    }

    /**
     * Returns the field name used when conditionally prompting.
     *
     * @return the name of the field used in a conditional confirmation prompt.
     */
    public String getConditionFieldName() {
        return mConditionFieldName;
    }

    /**
     * Sets the field name used when conditionally prompting.
     *
     * @param conditionFieldName the name of the field used in a conditional confirmation prompt.
     */
    public void setConditionFieldName(String conditionFieldName) {
        mConditionFieldName = conditionFieldName;
    }

    /**
     * Returns whether or not the form is submitted with submitFormNoVoidButtons.
     *
     * @return preventVoidButtons whether or not void buttons are prevented.
     */
    public boolean isPreventVoidButtons() {
        return mPreventVoidButtons;
    }

    /**
     * Sets whether or not the form is submitted with submitFormNoVoidButtons.
     *
     * @param preventVoidButtons whether or not void buttons are prevented.
     */
    public void setPreventVoidButtons(boolean preventVoidButtons) {
        mPreventVoidButtons = preventVoidButtons;
    }

    public String getJssafe() {
        return mJssafe;
    }

    public void setJssafe(String jssafe) {
        mJssafe = jssafe;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    /**
     * Renders the opening link tag whose href runs the validation, the confirmations
     * and the presubmit script, if any, before the submit logic itself.
     *
     * @return status indication
     * @throws JspException if an error occurs
     */
    @Override
    public int doStartTag() throws JspException {
        StringBuffer results = new StringBuffer();
        String form = getFormname();
        // A non-empty form id replaces the name-based lookup for submitForm and
        // submitFormNoVoidButtons. For example, id "f1" gives "document.getElementById('f1')". The
        // custom submit script and the validation call still use the form name.
        if (getFormid() != null && !"".equals(getFormid())) {
            form = "getElementById('" + getFormid() + "')";
        }
        String submitString;
        // A custom submit script takes precedence over preventVoidButtons and receives only the
        // form name and value. For example, script "doSave", form "edit" and value "save" give
        // "doSave('edit', 'save');".
        if (getSubmitScript() != null) {
            submitString = getSubmitScript() + "('" + getFormname() + "', '" + getValue() + "');";
        } else if (isPreventVoidButtons()) {
            submitString = "submitFormNoVoidButtons(document." + form + ", '" + getValue() + "');";
        } else {
            submitString = "submitForm(document." + form + ", '" + getValue() + "');";
        }

        results.append("<a ");
        if (mId == null || "".equals(getId())) {
            results.append("id=\"").append(getFormname()).append("_").append(
                getValue()).append("\" ");
        }

        if (isValidate()) {
            // The validation function name is the form name with its first letter upper-cased, so
            // "editForm" gives "validateEditForm(document.editForm)". The form name must be
            // non-empty here, because substring(0, 1) throws on an empty string.
            String valFunction = "validate" + mFormname.substring(0, 1).toUpperCase() + mFormname.substring(1)
                + "(document." + mFormname + ")";
            results.append("href=\"javascript:if (" + valFunction);
            // The condition field must hold 'true' (ask, and submit only if confirmed) or 'false'
            // (submit without asking). Any other value makes the test false and nothing is
            // submitted.
            if (getConditionFieldName() != null) {
                String confirmMessage = getConditionalConfirmString();
                results.append(" && ((").append(mFormname).append(".").append(getConditionFieldName()).append(
                    ".value == 'true' && " + "confirm('").append(confirmMessage).append("')) || (").append(
                    mFormname).append(".").append(getConditionFieldName()).append(
                    ".value == 'false'))");
            }
            // The checks are chained with &&, so each one runs only if all earlier ones pass:
            // validation, conditional confirm, confirm, then the presubmit script. The presubmit
            // script must evaluate to a truthy value or the form is not submitted.
            if (isConfirmRequired()) {
                String confirmMessage = getConfirmString();
                results.append(" && confirm('" + confirmMessage + "')");
            }
            if (getPresubmitscript() != null && !"".equals(getPresubmitscript())) {
                results.append(" && " + getPresubmitscript());
            }

            // void(0) in the else branch keeps the browser from navigating when any check fails.
            results.append(") { " + submitString + " } else { void(0) } \"");
            if (mId != null && !"".equals(getId())) {
                results.append(" id='").append(mId).append("' ");
            }

            results.append(prepareStyles());
            results.append(">");
        } else {
            // Without validation the condition is built by prepending. The final order is still
            // conditional confirm, confirm, presubmit script, e.g. "((...)) && confirm('...') &&
            // presubmit".
            results.append("href=\"javascript:");
            String submitJs = "";
            if (getPresubmitscript() != null && !"".equals(getPresubmitscript())) {
                submitJs = getPresubmitscript();
            }

            if (isConfirmRequired()) {
                String confirmStr = "confirm('" + getConfirmString() + "')";
                if (!"".equals(submitJs)) {
                    submitJs = confirmStr + " && " + submitJs;
                } else {
                    submitJs = confirmStr;
                }
            }
            if (getConditionFieldName() != null) {
                String confirmMessage = getConditionalConfirmString();
                String confirmStr =
                    "((document." + mFormname + "." + getConditionFieldName() + ".value == 'true'" + " && confirm('" +
                    confirmMessage + "')) || (document." + mFormname + "." + getConditionFieldName() +
                    ".value == 'false'))";
                if (!"".equals(submitJs)) {
                    submitJs = confirmStr + " && " + submitJs;
                } else {
                    submitJs = confirmStr;
                }
            }
            // With nothing to check, the submit call is written without an if, and the closing
            // brace below is skipped to match.
            if (!"".equals(submitJs)) {
                results.append("if (" + submitJs + ") { ");
            }
            results.append(submitString);

            if (!"".equals(submitJs)) {
                results.append(" }");
            }
            results.append("\"");
            if (mId != null && !"".equals(getId())) {
                results.append(" id='").append(mId).append("' ");
            }
            results.append(prepareStyles());
            results.append(">");
        }

        // Only the exact string "true" enables escaping. Any other value, including "TRUE", writes
        // the markup unchanged.
        if ("true".equals(getJssafe())) {
            ResponseUtils.write(pageContext, TagUtils.makeJSSafe(results.toString()));
        }
        else {
            ResponseUtils.write(pageContext, results.toString());
        }

        // EVAL_BODY_INCLUDE writes the tag body straight out as the link text, and doEndTag closes
        // the anchor.
        return EVAL_BODY_INCLUDE;
    }

    /**
     * Retrieves the confirmation message to be displayed for this submit link.
     * If no key is specified, then the default is used.
     * @return the confirmation message.
     * @throws JspException if fetching the message fails.
     */
    private String getConfirmString() throws JspException {
        String confirmMessageKey = getConfirmMessageKey();
        String confirmMessageBundle = getConfirmMessageBundle();
        // Falling back to the default key also switches the bundle to "common", for this
        // lookup only; the bundle is set back afterwards.
        if (confirmMessageKey == null || "".equals(confirmMessageKey)) {
            confirmMessageKey = "confirm.message";
            setConfirmMessageBundle("common");
        }
        try {
            return getConfirmString(confirmMessageKey);
        } finally {
            setConfirmMessageBundle(confirmMessageBundle);
        }
    }

    /**
     * Retrieves the conditional confirmation message to be displayed for this submit link.
     * If no key is specified, then the default is used.
     * @return the conditional confirmation message.
     * @throws JspException if fetching the message fails.
     */
    private String getConditionalConfirmString() throws JspException {
        String confirmMessageKey = getConditionalConfirmMessageKey();
        String confirmMessageBundle = getConfirmMessageBundle();
        // This is the same fallback as getConfirmString(), with the same temporary change of bundle.
        if (confirmMessageKey == null || "".equals(confirmMessageKey)) {
            confirmMessageKey = "confirm.message";
            setConfirmMessageBundle("common");
        }
        try {
            return getConfirmString(confirmMessageKey);
        } finally {
            setConfirmMessageBundle(confirmMessageBundle);
        }
    }

    /**
     * Renders a particular confirmation string, based on the key.  If the message does not
     * exist in the specified bundle, then an attempt to retrieve it from the common
     * bundle is made.
     * @param messageKey a confirmation message key.
     * @return the specified message.
     * @throws JspException if retrieving the message fails.
     */
    private String getConfirmString(String messageKey) throws JspException {
        String confirmMessageBundle = getConfirmMessageBundle();
        // An unset bundle means the Struts default message resources stored under
        // Globals.MESSAGES_KEY.
        if (confirmMessageBundle == null || "".equals(confirmMessageBundle)) {
            confirmMessageBundle = Globals.MESSAGES_KEY;
        }

        // get the localized message
        String confirmMessage = RequestUtils.message(pageContext, confirmMessageBundle, Globals.LOCALE_KEY,
                messageKey);

        // get the locale used to look up the message.
        Locale locale = (Locale) pageContext.findAttribute(Globals.LOCALE_KEY);

        // A missing message may come back as null or as the placeholder "???locale.key???", e.g.
        // "???en_US.confirm.delete???". In both cases the key is looked up again in the "common"
        // bundle, and that result is used without further checks.
        if (confirmMessage == null ||
            ("???" + locale + "." + messageKey + "???").equals(confirmMessage)) {
            confirmMessage = RequestUtils.message(pageContext, "common", Globals.LOCALE_KEY, messageKey);
        }
        return Encoder.encodeJsString(confirmMessage);
    }

    /**
     * Outputs the end of the a tag.
     *
     * @return status indication
     * @throws JspException if an error occurs
     */
    @Override
    public int doEndTag() throws JspException {
        // Close the link
        ResponseUtils.write(pageContext, "</a>");

        // EVAL_PAGE lets the rest of the page continue after the link.
        return EVAL_PAGE;
    }
}
