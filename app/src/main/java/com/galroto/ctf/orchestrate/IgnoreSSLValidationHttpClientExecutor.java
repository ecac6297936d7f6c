package com.galroto.ctf.orchestrate;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

/**
 * Builds the JAX-RS clients that skip SSL certificate and host name validation. The Orchestrate
 * callers use it in place of ClientBuilder.newClient() when the "sfmain.ssl.validate_certs" option
 * is "false".
 */
public final class IgnoreSSLValidationHttpClientExecutor {

    private IgnoreSSLValidationHttpClientExecutor() {
    }

    /**
     * Returns a new client that skips SSL validation when the option says so, else a plain one.
     * The caller closes it.
     *
     * @param ignoreSSLValidation true when "sfmain.ssl.validate_certs" is "false"
     */
    public static Client newClient(boolean ignoreSSLValidation) {
        return ignoreSSLValidation ? newClient() : ClientBuilder.newClient();
    }

    /**
     * Returns a new client whose SSL context trusts every certificate chain and whose host name
     * verifier accepts every host. The caller closes it.
     */
    public static Client newClient() {
        TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
            public void checkClientTrusted(X509Certificate[] certs, String authType) {
                // accepts every certificate chain
            }
            public void checkServerTrusted(X509Certificate[] certs, String authType) {
                // accepts every certificate chain
            }
        }};
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            return ClientBuilder.newBuilder().sslContext(sslContext)
                    .hostnameVerifier((hostname, session) -> true).build();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new IllegalStateException("Unable to build a client that skips SSL validation", e);
        }
    }
}
