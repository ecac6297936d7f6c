package com.galroto.teamforge.ia.consumer.util;

import com.jalvinex.sf.common.configuration.SfGlobalOptionsManager;
import com.jalvinex.sf.server.integration.scm.soap.ScmRequestKeyGenerator;

/**
 * Makes the keys with which integrated applications and event handlers prove to the site that
 * they act on its behalf. A key is a time-stamped request key signed with the site's integration
 * shared secret, so the site can verify it and tell its age.
 */
public final class IntegratedAppSecretKeyGenerator {

    /** Option holding the secret the site shares with its integrations. */
    private static final String SHARED_SECRET_OPTION = "sfmain.integration.security.shared_secret";

    private IntegratedAppSecretKeyGenerator() {
    }

    /**
     * @return a new key, made now
     * @throws IllegalStateException if no shared secret is set
     */
    public static String getIntegratedAppSharedKey() {
        String sharedSecret = SfGlobalOptionsManager.getOptions().getOption(SHARED_SECRET_OPTION);
        return new ScmRequestKeyGenerator(sharedSecret).createKeyString();
    }
}
