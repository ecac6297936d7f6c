/*
 * Passes license key writes and reads straight through to the static methods of LicenseUtil, so
 * callers work with an instance instead of the static class; exceptions from setLicense propagate
 * unchanged.
 */
package com.galroto.ctf.rest.foundation;

import com.jalvinex.sf.common.InvalidLicenseKeyException;
import com.jalvinex.sf.common.InvalidLicenseKeyFormatException;
import com.jalvinex.sf.common.util.LicenseUtil;

import java.io.IOException;

/**
 * Wraps the LicenseUtil class.
 *
 */

public class LicenseUtilWrapper {

    public void setLicense(String licenseKey) throws InvalidLicenseKeyFormatException, InvalidLicenseKeyException, IOException {
        LicenseUtil.setLicense( licenseKey );
    }

    public String getLicenseKey() {
        return LicenseUtil.getLicenseKey();
    }
}
