package com.jalvinex.sf.server.integration.scm.soap;

import com.jalvinex.sf.externalintegration.IntegrationFault;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes and checks the request keys that the site and its SCM servers send along with their
 * calls to each other. A key proves that its sender knows the secret the site shares with its SCM
 * servers, and tells when it was made: it is the time of its making (milliseconds since 1970) and
 * the HMAC-SHA256 of that time under the shared secret, in hexadecimal, joined by a colon.
 */
public class ScmRequestKeyGenerator {

    private static final String ALGORITHM = "HmacSHA256";

    private static final char SEPARATOR = ':';

    private final String mSharedSecret;

    /**
     * @param sharedSecret the secret the site shares with its SCM servers
     */
    public ScmRequestKeyGenerator(String sharedSecret) {
        mSharedSecret = sharedSecret;
    }

    /**
     * @return a new key, made now
     * @throws IllegalStateException if no shared secret is set
     */
    public String createKeyString() {
        if (isSecretMissing()) {
            throw new IllegalStateException("No shared secret is set for SCM integration requests");
        }
        String time = Long.toString(System.currentTimeMillis());
        return time + SEPARATOR + sign(time);
    }

    /**
     * Checks a key that came with a request.
     *
     * @param key the key
     * @param maxRequestDelay the greatest age (and clock difference) a key may have, in seconds;
     *        0 or less for no limit
     * @throws IntegrationFault if no shared secret is set, the key was not made with the shared
     *         secret, or it is older (or newer) than the limit
     */
    public void verifyKey(String key, int maxRequestDelay) throws IntegrationFault {
        if (isSecretMissing()) {
            throw new IntegrationFault("No shared secret is set for SCM integration requests");
        }
        int separator = key == null ? -1 : key.indexOf(SEPARATOR);
        if (separator <= 0) {
            throw new IntegrationFault("Invalid request key");
        }
        String time = key.substring(0, separator);
        long madeAt;
        try {
            madeAt = Long.parseLong(time);
        } catch (NumberFormatException e) {
            throw new IntegrationFault("Invalid request key");
        }
        byte[] expected = sign(time).getBytes(StandardCharsets.US_ASCII);
        byte[] given = key.substring(separator + 1).toLowerCase().getBytes(StandardCharsets.US_ASCII);
        if (!MessageDigest.isEqual(expected, given)) {
            throw new IntegrationFault("Invalid request key");
        }
        if (maxRequestDelay > 0 && Math.abs(System.currentTimeMillis() - madeAt) > maxRequestDelay * 1000L) {
            throw new IntegrationFault("The request key has expired");
        }
    }

    private boolean isSecretMissing() {
        return mSharedSecret == null || mSharedSecret.length() == 0;
    }

    /**
     * @return the HMAC of the text under the shared secret, in lower case hexadecimal
     */
    public String sign(String text) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(mSharedSecret.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            byte[] digest = mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to sign an SCM request key", e);
        }
    }
}
