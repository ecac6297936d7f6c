/*
 * Wraps a bearer access token string. It is built either from an HTTP Authorization header value
 * or directly from a raw token, and toString gives back the header form.
 */
package com.galroto.ctf.oauth;

public class BearerAccessToken {

    private final String accessToken;

    private BearerAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public static BearerAccessToken fromAuthorizationHeader(String header) {
        if(header.isEmpty()) {
            return null;
        }
        // Splits on the first whitespace character only, so "Bearer abc def" yields ["Bearer",
        // "abc def"]. The scheme match is case-sensitive, the rest is trimmed, and any rejected
        // header gives null rather than an exception.
        String[] parts = header.split("\\s", 2);
        if(parts.length != 2 || !parts[0].equals("Bearer")) {
            return null;
        }

        String accessToken = parts[1].trim();
        if(accessToken.isEmpty()) {
            return null;
        }

        return new BearerAccessToken(accessToken);
    }

    public static BearerAccessToken fromString(final String accessToken) {
        return new BearerAccessToken(accessToken);
    }

    @Override
    public String toString() {
        return "Bearer " + this.accessToken;
    }

}
