/*
 * Loads a JSON Web Key set, from a JSON string or from a URL, into a map from key ID to RSA public
 * key for later signature checks. fromUrl(String) builds a URL and delegates to fromUrl(URL),
 * which checks the response content type, reads the body in the charset named there, and hands the
 * text to fromJson. fromJson rejects the whole set if any key is not RSA and wraps each parse or
 * key error in JwkException. Callers then look keys up by ID through getPublicKey.
 */
package com.galroto.ctf.oauth;

import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.RSAKey;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class JwkSet {

    /**
     * Compared against the content type after lowercasing and removing all whitespace, so
     * "application/jwk-set+json; charset=UTF-8" matches; it is a prefix check, so trailing
     * parameters are still accepted.
     */
    private static final String SUPPORTED_MIME_TYPE = "application/jwk-set+json;charset=utf-8";
    private static final Pattern WHITESPACES_PATTERN = Pattern.compile("\\s");
    private Map<String, RSAPublicKey> keys;

    /**
     * Returns the value of the last "charset=" parameter, defaulting to UTF-8. Tokens are not
     * trimmed, so "a/b;charset=ISO-8859-1" gives "ISO-8859-1" while "a/b; charset=ISO-8859-1"
     * keeps the default.
     */
    private static String getCharsetFronContentType(String contentType) {
        String charset = "UTF-8";

        for(String token: contentType.split(";")) {
            if(token.toLowerCase().startsWith("charset=")) {
                charset = token.substring("charset=".length());
            }
        }

        return charset;
    }

    public JwkSet(Map<String, RSAPublicKey> keys) {
        this.keys = keys;
    }

    /**
     * Keys are stored under their key ID, so a later key with the same ID replaces an earlier one;
     * one non-RSA key fails the whole set.
     */
    public static JwkSet fromJson(String jwkJson) throws JwkException {
        Map<String, RSAPublicKey> keys = new HashMap<String, RSAPublicKey>();
        try {
            JWKSet keyset = JWKSet.parse(jwkJson);
            for(JWK key: keyset.getKeys()) {
                if(key.getKeyType() != KeyType.RSA) {
                    throw new JwkException("Only RSA keys supported");
                }

                RSAKey rsaKey = (RSAKey)key;
                keys.put(key.getKeyID(), rsaKey.toRSAPublicKey());
            }

            return new JwkSet(keys);
        } catch(ParseException e) {
            throw new JwkException("Failed to parse JWK", e);
        } catch(NoSuchAlgorithmException e) {
            throw new JwkException("Unsupported key algorithm", e);
        } catch(InvalidKeySpecException e) {
            throw new JwkException("Invalid key", e);
        }
    }

    public static JwkSet fromUrl(String jwkUrl) throws JwkException {
        try {
            return JwkSet.fromUrl(new URL(jwkUrl));
        } catch(MalformedURLException e) {
            throw new JwkException("Invalid URL", e);
        }
    }

    public static JwkSet fromUrl(URL jwkUrl) throws JwkException {
        try {
            URLConnection connection = jwkUrl.openConnection();
            final String contentType = connection.getContentType();
            // A null or empty content type is rejected before the body stream is opened, so the
            // body is only read for an accepted type.
            if(contentType == null || contentType.isEmpty() || !WHITESPACES_PATTERN.matcher(contentType.toLowerCase()).replaceAll("").startsWith(SUPPORTED_MIME_TYPE)) {
                throw new JwkException("Unexpected content type: " + connection.getContentType());
            }

            InputStream inputStream = connection.getInputStream();
            StringBuilder buffer = new StringBuilder();
            try {
                // The charset name comes from the raw header; an unknown name raises
                // UnsupportedEncodingException, which is mapped to its own JwkException below.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, JwkSet.getCharsetFronContentType(contentType)));
                String inputLine;
                // readLine drops line terminators, so lines are joined with no separator; for JSON
                // this only removes whitespace between tokens.
                while((inputLine = reader.readLine()) != null) {
                    buffer.append(inputLine);

                }
                reader.close();
            } finally {
                // Runs even when reading fails, so the connection's stream is closed on every path
                // after it is opened.
                inputStream.close();
            }

            return JwkSet.fromJson(buffer.toString());
        } catch(UnsupportedEncodingException e) {
            throw new JwkException("Unsupported JWK encoding", e);
        } catch(IOException e) {
            throw new JwkException("Downloading JWK failed", e);
        }
    }

    /**
     * Returns null for an unknown key ID; the verifier turns that null into
     * InvalidJwkKeyException.
     */
    public RSAPublicKey getPublicKey(String keyId) {
        return this.keys.get(keyId);
    }
}
