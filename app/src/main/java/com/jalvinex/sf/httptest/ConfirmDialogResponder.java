package com.jalvinex.sf.httptest;

import com.meterware.httpunit.DialogResponder;

import junit.framework.AssertionFailedError;

/**
 * A DialogResponder for responding to javascript confirmation dialog boxes and asserting on
 * their text.
 */
public class ConfirmDialogResponder implements DialogResponder {
    private String mConfirmation;
    private boolean mClickOk;

    /**
     * Create a new ConfirmDialogResponder that expects the specified dialog text and will
     * respond clicking 'ok' or 'cancel' and return the specified boolean.
     *
     * @param confirmation the expected dialog text
     * @param clickOk      if true click ok, otherwise click cancel
     */
    public ConfirmDialogResponder(String confirmation, boolean clickOk) {
        // Runs of whitespace, real line breaks included, collapse to one space; the expected text
        // must not be null.
        mConfirmation = confirmation.replaceAll("\\s+", " ");
        mClickOk = clickOk;
    }

    /**
     * Assert that a dialog box has been displayed with the specified confirmation
     * text.
     *
     * @param confirmation the confirmation text
     * @return true if ok was clicked
     * @throws AssertionFailedError if the confirmation text does not match the expected text
     */
    public boolean getConfirmation(String confirmation) {
        // A backslash followed by n in the expected text becomes a real line break, since real
        // line breaks were already collapsed in the constructor.
        String comparison = mConfirmation.replaceAll("\\\\n", "\n");
        if (comparison.equals(confirmation)) {
            return mClickOk;
        } else {
            throw new AssertionFailedError("Expected a confirmation dialog with text '" + comparison + "' but got " +
                    "a message with text '" + confirmation + "'");
        }
    }

    /**
     * Respond to a prompt dialog box.
     *
     * @param prompt the message text
     * @param defaultResponse optional default response
     * @return null always
     */
    public String getUserResponse(String prompt, String defaultResponse) {
        // Prompt dialogs are never answered; every prompt gets null.
        return null;
    }
}
