package com.galroto.ctf.saturn.client.apps.global;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

/**
 * Utility class for performing SSH related calculations.
 */
public class SshUtil
{
    /**
     * Calculate the SSH fingerprint of a given public key
     *
     * @param publicKey the public key in it's textual SSH format
     * @return null in case the given string could not be parsed or the fingerprint could not
     *         be calculated, the fingerprint in hexadecimal format otherwise.
     */
    public static String calculateFingerprint(String publicKey)
    {
        // A null key yields null, the same as an unparsable one.
        if (publicKey == null)
            return null;

        try {
            // Splitting on single spaces gives the key type, then the Base64 body, then an
            // optional comment, which is ignored.
            String[] tokens = publicKey.split(" ");
            if(tokens.length < 2)
                return null;

            // Only key types beginning with "ssh-" are accepted; anything else yields null.
            if(!tokens[0].startsWith("ssh-"))
                return null;

            MessageDigest md5 = MessageDigest.getInstance("MD5");

            // The MD5 digest covers the decoded key bytes, not the Base64 text.
            byte[] fp = md5.digest(Base64.decodeBase64(tokens[1].getBytes("utf-8")));

            // convert to hex
            String hex = new String( Hex.encodeHex( fp ) );

            // break up the string into : separated pieces
            hex = hex.replaceAll("(..(?=.))", "$1:");

            // The result is lowercase hex pairs joined by colons, e.g. bytes a1 b2 c3 give
            // "a1:b2:c3" with no trailing colon.
            return hex;
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch(UnsupportedEncodingException e) {
            return null;
        }
    }
}
