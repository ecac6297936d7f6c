/*
 * Drives LicenseUtil with sf.data.home pointed at a temporary folder for each test and restored
 * afterwards. setLicense refuses both a malformed key and a key whose signature cannot be
 * verified. Such a key written straight into etc/license.key is refused when read, and an absent
 * key is reported. A user passes checkRequiredLicenseTypes only when holding one of the required
 * types.
 */
package com.jalvinex.sf.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvinex.sf.common.InvalidLicenseKeyException;
import com.jalvinex.sf.common.InvalidLicenseKeyFormatException;
import com.jalvinex.sf.common.NoLicenseKeyException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseUtilTest {

    /** Well formed license values; the signature given with them is not a valid one. */
    private static final String PAYLOAD = "RegisteredTo=Test\n" + "RegisteredMachineIdentifier=00-11-22-33-44-55\n"
            + "ExpirationDate=12312099\n" + "RegisteredNumAlmUsers=5\n" + "RegisteredNumScmUsers=5\n"
            + "RegisteredNumVcUsers=5\n" + "RegisteredNumDevOpsUsers=5\n" + "RegisteredNumTrackersUsers=5\n"
            + "RegisteredNumCollaborationUsers=5\n" + "RegisteredNumForgeIQUsers=5\n";

    @Rule
    public TemporaryFolder dataHome = new TemporaryFolder();

    /**
     * Holds the property as it was, null when it was unset, so the After method can put it back.
     */
    private String previousDataHome;

    @Before
    public void useTemporaryDataHome() {
        previousDataHome = System.getProperty("sf.data.home");
        System.setProperty("sf.data.home", dataHome.getRoot().getPath());
    }

    @After
    public void restoreDataHome() {
        // System.setProperty does not accept a null value, so a property that was unset must be
        // cleared instead.
        if (previousDataHome == null) {
            System.clearProperty("sf.data.home");
        } else {
            System.setProperty("sf.data.home", previousDataHome);
        }
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void malformedKeyIsRefused() throws Exception {
        try {
            LicenseUtil.setLicense("not a license key");
            fail("malformed key accepted");
        } catch (InvalidLicenseKeyFormatException expected) {
            // refused
        }
        assertEquals("", LicenseUtil.getLicenseKey());
    }

    @Test
    public void keyWhoseSignatureCannotBeVerifiedIsRefused() throws Exception {
        try {
            // Base64 of the values, a dot, then Base64 of a signature passes the format check but
            // fails verification, hence InvalidLicenseKeyException rather than the format
            // exception.
            LicenseUtil.setLicense(encode(PAYLOAD) + "." + encode("no signature"));
            fail("unverified key accepted");
        } catch (InvalidLicenseKeyException expected) {
            // refused
        }
        assertEquals("", LicenseUtil.getLicenseKey());
    }

    @Test
    public void storedKeyThatCannotBeVerifiedIsNotRead() throws Exception {
        // The key is written below the temporary data home without going through setLicense, where
        // the stored key is read from.
        File keyFile = new File(new File(dataHome.getRoot(), "etc"), "license.key");
        keyFile.getParentFile().mkdirs();
        Files.write(keyFile.toPath(), (encode(PAYLOAD) + "." + encode("no signature")).getBytes(StandardCharsets.US_ASCII));
        try {
            LicenseUtil.getValueMapFromLicense();
            // Read from disk, the same unverifiable text is reported as
            // InvalidLicenseKeyFormatException, unlike setLicense's InvalidLicenseKeyException.
            fail("unverified stored key read");
        } catch (InvalidLicenseKeyFormatException expected) {
            // refused
        }
    }

    /**
     * The data home is a fresh empty folder here, so no key file exists to read.
     */
    @Test(expected = NoLicenseKeyException.class)
    public void noKeyIsReported() throws Exception {
        LicenseUtil.getValueMapFromLicense();
    }

    @Test
    public void userPassesOnlyWithOneOfTheRequiredLicenseTypes() {
        List<String> required = Arrays.asList("ALM", "TRACKERS");
        // Worked case: ALM or TRACKERS is required, so SCM alone fails, empty and null lists fail,
        // and SCM with TRACKERS passes on TRACKERS.
        assertFalse(LicenseUtil.checkRequiredLicenseTypes(required, Collections.singletonList("SCM")));
        assertFalse(LicenseUtil.checkRequiredLicenseTypes(required, Collections.<String>emptyList()));
        assertFalse(LicenseUtil.checkRequiredLicenseTypes(required, null));
        assertTrue(LicenseUtil.checkRequiredLicenseTypes(required, Arrays.asList("SCM", "TRACKERS")));
    }
}
