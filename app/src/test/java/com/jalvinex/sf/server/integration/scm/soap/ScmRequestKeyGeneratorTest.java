/*
 * Checks keys of the form time:signature. A generator holding the same shared value accepts a key
 * made with that value. A key made with another value, an altered time, a null or malformed key,
 * or an empty shared value is refused with IntegrationFault. The sign helper recomputes a
 * signature as lowercase hex HMAC-SHA256 of the decimal time, which lets a test build a valid key
 * for a chosen time.
 */
package com.jalvinex.sf.server.integration.scm.soap;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvinex.sf.externalintegration.IntegrationFault;

import org.junit.Test;

public class ScmRequestKeyGeneratorTest {

    @Test
    public void keyMadeWithTheSharedSecretIsAccepted() throws IntegrationFault {
        String key = new ScmRequestKeyGenerator("secret").createKeyString();
        // The time comes before the first colon, so the colon cannot be at index 0.
        assertTrue(key.indexOf(':') > 0);
        new ScmRequestKeyGenerator("secret").verifyKey(key, 100);
    }

    @Test
    public void keyOfAnotherSecretIsRefused() {
        assertRefused(new ScmRequestKeyGenerator("other").createKeyString(), "secret", 0);
    }

    @Test
    public void alteredKeyIsRefused() {
        String key = new ScmRequestKeyGenerator("secret").createKeyString();
        String time = key.substring(0, key.indexOf(':'));
        // Adding one to the time keeps the old signature, which no longer matches the text that
        // was signed.
        assertRefused((Long.parseLong(time) + 1) + key.substring(key.indexOf(':')), "secret", 0);
        assertRefused(null, "secret", 0);
        assertRefused("no key", "secret", 0);
    }

    @Test
    public void oldKeyIsRefusedOnlyWhenTheDelayIsChecked() throws IntegrationFault {
        ScmRequestKeyGenerator generator = new ScmRequestKeyGenerator("secret");
        // 600000 milliseconds is ten minutes.
        long tenMinutesAgo = System.currentTimeMillis() - 600000L;
        String oldKey = tenMinutesAgo + ":" + sign("secret", Long.toString(tenMinutesAgo));
        // A maximum delay of 0 skips the age check, so the ten-minute-old key is accepted; with
        // 100 it is refused.
        generator.verifyKey(oldKey, 0);
        assertRefused(oldKey, "secret", 100);
    }

    @Test
    public void nothingIsAcceptedWithoutASharedSecret() {
        assertRefused(new ScmRequestKeyGenerator("secret").createKeyString(), "", 0);
    }

    private static String sign(String secret, String text) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes("UTF-8"))) {
                // Each byte becomes two lowercase hex digits, so a 32-byte MAC gives 64
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * fail throws AssertionError, which the IntegrationFault catch does not take, so an accepted
     * key fails the test.
     */
    private static void assertRefused(String key, String secret, int maxRequestDelay) {
        try {
            new ScmRequestKeyGenerator(secret).verifyKey(key, maxRequestDelay);
            fail("The key " + key + " was accepted");
        } catch (IntegrationFault e) {
            // expected
        }
    }
}
