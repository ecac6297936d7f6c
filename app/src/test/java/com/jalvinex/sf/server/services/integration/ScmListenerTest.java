/*
 * Builds request keys for ScmListener and checks that clearBrandingOverrideCache refuses them with
 * an IntegrationFault that states the reason. A key is a millisecond timestamp, a colon, and the
 * lowercase hex HMAC-SHA256 of that timestamp's text under the shared secret. Both the secret and
 * the allowed age are read from system properties, which are cleared after each test.
 */
package com.jalvinex.sf.server.services.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.jalvinex.sf.externalintegration.IntegrationFault;
import com.jalvinex.sf.server.integration.scm.soap.ScmRequestKeyGenerator;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;

/**
 * The request key rules of the SCM listener as the SOAP engine makes it: one listener per request, no initialize call.
 */
public class ScmListenerTest {

    private static final String SECRET_OPTION = "sfmain.integration.security.shared_secret";

    private static final String DELAY_OPTION = "sfmain.integration.security.check_timestamp";

    @After
    public void clearOptions() {
        System.clearProperty(SECRET_OPTION);
        System.clearProperty(DELAY_OPTION);
    }

    @Test
    public void aKeyOlderThanTheConfiguredDelayIsRefused() throws Exception {
        System.setProperty(SECRET_OPTION, "s3cret");
        // The key built below is 600000 ms old, which is past the configured delay of 300.
        System.setProperty(DELAY_OPTION, "300");
        long tenMinutesAgo = System.currentTimeMillis() - 600000L;
        // The signature is valid for the configured secret, so the age of the key is the only
        // reason left to refuse it.
        assertRefused(tenMinutesAgo + ":" + sign("s3cret", Long.toString(tenMinutesAgo)), "The request key has expired");
    }

    @Test
    public void aKeyOfAnotherSecretIsRefused() {
        System.setProperty(SECRET_OPTION, "s3cret");
        // The generator signs with "other", so its signature does not match the configured secret.
        assertRefused(new ScmRequestKeyGenerator("other").createKeyString(), "Invalid request key");
    }

    private static void assertRefused(String key, String message) {
        try {
            new ScmListener().clearBrandingOverrideCache(key);
            fail("The key " + key + " was accepted");
        } catch (IntegrationFault e) {
            assertEquals(message, e.getFaultString());
        } catch (Exception e) {
            throw new AssertionError("The key " + key + " passed the check", e);
        }
    }

    /**
     * Produces 64 hex characters, two per byte of the 32-byte MAC, with both the secret and the
     * text encoded as UTF-8.
     */
    private static String sign(String secret, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
