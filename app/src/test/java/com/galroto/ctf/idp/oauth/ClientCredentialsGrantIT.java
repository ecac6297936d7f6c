package com.galroto.ctf.idp.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.Test;

/**
 * The token endpoint of the started server answers the client credentials grant of the system client app-client
 * with a signed token when the client gives this install's secret, which bin/start keeps in
 * target/oauth-client-secrets.properties, and refuses the client with another secret.
 */
public class ClientCredentialsGrantIT {

    private static final String TOKEN = "http://localhost:"
            + (8080 + Integer.parseInt(System.getenv().getOrDefault("CTF_PORT_OFFSET", "0"))) + "/oauth/auth/token";

    private static int status;

    private static String post(String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(TOKEN + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void appClientGetsATokenWithItsSecretAndIsRefusedWithAnother() throws Exception {
        Properties secrets = new Properties();
        try (InputStream in = new FileInputStream("target/oauth-client-secrets.properties")) {
            secrets.load(in);
        }
        String grant = "grant_type=client_credentials&client_id=app-client&scope=urn:ctf:services:ctf&client_secret=";
        String answer = post("", grant + secrets.getProperty("app-client"));
        assertEquals(answer, 200, status);
        String token = answer.replaceFirst(".*\"access_token\":\"([^\"]+)\".*", "$1");
        String claims = post("/dump", "aud=ctf&token=" + token);
        assertEquals(claims, 200, status);
        assertTrue(claims, claims.contains("\"sub\":\"app-client\"") && claims.contains("\"iss\":\"urn:ctf:iss:tf-idp\""));

        String refused = post("", grant + "wrong");
        assertEquals(refused, 400, status);
        assertTrue(refused, refused.contains("\"error\":\"unauthorized_client\""));
    }
}
