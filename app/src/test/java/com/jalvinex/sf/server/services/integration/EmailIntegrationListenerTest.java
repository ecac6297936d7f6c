/*
 * Sets the shared secret system property, calls validateSoapSharedSecretKey, and expects the
 * permission-denied fault code for every key except the exact configured one.
 */
package com.jalvinex.sf.server.services.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.apache.axis.AxisFault;
import org.junit.After;
import org.junit.Test;

/**
 * The shared secret that the mail server sends with each mail-in call.
 */
public class EmailIntegrationListenerTest {

    private static final String SECRET_OPTION = "sfmain.integration.security.shared_secret";

    /**
     * An anonymous subclass with an empty body is enough to reach the validation method.
     */
    private final EmailIntegrationListener mListener = new EmailIntegrationListener() {
    };

    @After
    public void clearOption() {
        System.clearProperty(SECRET_OPTION);
    }

    @Test
    public void onlyTheConfiguredSecretIsAccepted() throws AxisFault {
        System.setProperty(SECRET_OPTION, "s3cret");
        mListener.validateSoapSharedSecretKey("s3cret");
        // A key differing in case, a key with a trailing space, and a null key are each refused,
        // so keys are matched without trimming or case folding.
        assertRefused("S3CRET");
        assertRefused("s3cret ");
        assertRefused(null);
    }

    @Test
    public void withoutAConfiguredSecretNothingIsAccepted() {
        // An empty configured secret refuses even an empty key, so an unset secret cannot be
        // matched.
        System.setProperty(SECRET_OPTION, "");
        assertRefused("");
    }

    private void assertRefused(String key) {
        try {
            mListener.validateSoapSharedSecretKey(key);
            fail("The key '" + key + "' was accepted");
        } catch (AxisFault e) {
            // Only the local part of the fault code is checked, not its namespace.
            assertEquals("Server.PermissionDenied", e.getFaultCode().getLocalPart());
        }
    }
}
