/*
 * Calls deleteArtifactHistory on a new EtlListener after placing a ConfigurationDO with a chosen
 * secret into SfConfiguration, and expects an AxisFault carrying the credentials message. The
 * configuration is held statically, so it is reset after each test.
 */
package com.jalvinex.sf.server.services.etl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;

import java.util.Date;

import org.apache.axis.AxisFault;
import org.junit.After;
import org.junit.Test;

/**
 * The shared secret that the ETL server sends: the site configuration's soapSharedSecret, matched exactly.
 */
public class EtlListenerTest {

    @After
    public void clearConfiguration() {
        SfConfiguration.setConfiguration(null);
    }

    @Test
    public void anotherSecretIsRefusedBeforeAnyHistoryIsDeleted() {
        // The two keys differ only in the case of their first letter.
        configureSecret("s3cret");
        assertRefused("S3cret");
    }

    @Test
    public void withoutAConfiguredSecretACallerSendingNoneIsRefused() {
        // With no secret configured, a null key still does not match.
        configureSecret(null);
        assertRefused(null);
    }

    private static void configureSecret(String secret) {
        ConfigurationDO configuration = new ConfigurationDO();
        configuration.setSoapSharedSecret(secret);
        SfConfiguration.setConfiguration(configuration);
    }

    private static void assertRefused(String key) {
        try {
            // The date argument is just the current time, so the call can fail only because of the
            // key.
            new EtlListener().deleteArtifactHistory(key, new Date());
            fail("The key " + key + " was accepted");
        } catch (AxisFault e) {
            assertEquals("Invalid user credentials", e.getFaultString());
        }
    }
}
