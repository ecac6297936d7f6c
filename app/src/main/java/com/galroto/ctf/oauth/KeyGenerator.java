package com.galroto.ctf.oauth;

import com.galroto.ctf.base.logging.Logger;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;

import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keyset generator to provide public/private keys for signing/decoding JWT.
 */
public class KeyGenerator {

    private static Logger logger = Logger.getLogger(KeySetHelper.class);

    private static final JWSAlgorithm SIGNING_ALGORITHM = JWSAlgorithm.RS256;
    private static final String DEFAULT_KEY_ID = "1";

    /**
     * Generates JWKSet with single RSAKey.
     *
     * @return JWKSet with single RSAKey, containing a public key to verify JWT.
     */

    public JWKSet getKeySet() {
        // The published key holds only the public half, so the set can be shared; key ID "1" and
        // RS256 are fixed for every call.
        final RSAKey key = new RSAKey(KeySetHelper.getPublicKey(), KeyUse.SIGNATURE, null, SIGNING_ALGORITHM,
                DEFAULT_KEY_ID,null,null,null);
        return new JWKSet(key);
    }

    /**
     * Generates JWKSet for internal use, it is used for decoding JWT, thus only the public keys may be used.
     *
     * @return JWKSet for internal use.
     */

    public JwkSet getInternalKeySet() {
        final JWKSet keySet = getKeySet();

        // copying keys to internal JwkSet
        final Map<String, RSAPublicKey> rsaPublicKeyMap = new HashMap<>();
        final List<JWK> keys = keySet.getKeys();
        for (JWK key : keys) {
            // The cast holds because getKeySet only ever puts one RSAKey into the set.
            final RSAKey rsaKey = (RSAKey) key;
            try {
                rsaPublicKeyMap.put(key.getKeyID(), rsaKey.toRSAPublicKey());
            } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                logger.error("Error during RSAPublicKey conversion", e);
                // A conversion failure is logged and rethrown unchecked, so no partial key set is
                // ever returned.
                throw new RuntimeException(e);
            }
        }

        // Keyed by key ID; a repeated ID would replace the earlier entry, but here the map always
        // has exactly one entry, "1".
        return new JwkSet(rsaPublicKeyMap);
    }

    public JWSAlgorithm getSigningAlgorithm() {
        return SIGNING_ALGORITHM;
    }

    public String getDefaultKeyId() {
        return DEFAULT_KEY_ID;
    }
}
