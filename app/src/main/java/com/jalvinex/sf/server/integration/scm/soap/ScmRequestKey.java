/*
 * Creates and checks SCM request keys through ScmRequestKeyGenerator, building a fresh generator
 * per call from the global shared-secret option.
 */
package com.jalvinex.sf.server.integration.scm.soap;

import com.jalvinex.sf.common.configuration.SfGlobalOptionsManager;
import com.jalvinex.sf.externalintegration.IntegrationFault;

/**
 * Creates and verifies SCM request keys using the shared integration secret.
 */
public class ScmRequestKey {

    public static void verifyKey(String key, int maxRequestDelay) throws IntegrationFault {
        // Each call builds a new generator and reads the option again; no generator is kept
        // between calls.
        new ScmRequestKeyGenerator(SfGlobalOptionsManager.getOptions().getOption(
                "sfmain.integration.security.shared_secret")).verifyKey(key, maxRequestDelay);
    }

    public static String createScmRequestKey() {
        return new ScmRequestKeyGenerator(SfGlobalOptionsManager.getOptions().getOption(
                "sfmain.integration.security.shared_secret")).createKeyString();
    }
}
