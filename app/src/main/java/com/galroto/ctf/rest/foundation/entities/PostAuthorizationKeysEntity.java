/*
 * Accepts a list of SSH public key lines for a user. validate only requires the list to be present
 * and non-empty. getKeyString then tests each line through calculateFingerprint and joins the
 * accepted lines, each followed by a newline. One malformed line aborts the whole call with a
 * ParameterException named keys, so either every key is accepted or none is.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

/**
 * POJO
 */
@ApiModel(value = "PostAuthorizationKeys", description = "Model to set authorization keys for user")
@EntityVersion(1)
public class PostAuthorizationKeysEntity extends Entity {
    private final List<String> keys;

    @JsonCreator
    public PostAuthorizationKeysEntity(@JsonProperty("keys")
                                   List<String> keys) {
        this.keys = keys;
    }

    @ApiModelProperty(value = "Keys", required = true)
    @JsonProperty("keys")
    public List<String> getKeys() {
        return keys;
    }

    @Override
    public void validate() {
        if (keys == null || keys.isEmpty()) {
            throw new ParameterException("keys");
        }
    }

    public static String getKeyString(List<String> keys) {
        StringBuilder acceptedKeys = new StringBuilder();

        for (String key: keys) {
            // The fingerprint serves only as a pass or fail test. The key text itself, not its
            // fingerprint, goes into the result.
            String fingerprint = calculateFingerprint(key);
            if (fingerprint != null) {
                acceptedKeys.append(key).append("\n");
            } else {
                throw new ParameterException("keys");
            }
        }

        // For example, keys k1 and k2 produce "k1\nk2\n", and an empty list produces an empty
        // string.
        return acceptedKeys.toString();
    }

    /**
     * Get the fingerprint of the key.
     *
     * @param key The key to get the fingerprint of
     * @return {@code null} if {@code key} is not a valid publickey,
     *  else its fingerprint
     */
    private static String calculateFingerprint(String key) {
        // Each key must stay one line in the joined output. Trimming first lets a trailing line
        // break through while rejecting one in the middle.
        if (key == null || key.trim().indexOf('\n') >= 0 || key.trim().indexOf('\r') >= 0) {
            return null;
        }

        try {
            // Splits on single spaces. Token 0 must start with ssh- and token 1 is taken as the
            // Base64 body; any further tokens are ignored.
            String[] tokens = key.split(" ");
            if (tokens.length < 2) {
                return null;
            }
            if (!tokens[0].startsWith("ssh-")) {
                return null;
            }

            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(Base64.decodeBase64(tokens[1].getBytes("UTF-8")));
            String fingerprint = new String(Hex.encodeHex(hash));
            // Puts a colon after each hex pair except the last, since the lookahead (?=.) needs
            // another character to follow. For example, a1b2c3 becomes a1:b2:c3.
            fingerprint = fingerprint.replaceAll("(..(?=.))", "$1:");
            return fingerprint;
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
