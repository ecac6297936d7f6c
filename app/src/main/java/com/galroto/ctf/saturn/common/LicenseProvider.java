package com.galroto.ctf.saturn.common;

import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.common.InvalidLicenseKeyFormatException;
import com.jalvinex.sf.common.NoLicenseKeyException;
import com.jalvinex.sf.common.util.LicenseUtil;

import java.util.Map;

import javax.enterprise.context.Dependent;

/**
 * Gives the JSON commands the values of the site's license (registered user limits by license
 * type, e.g. "RegisteredNumAlmUsers", the registered machine, ...). The values are read and
 * checked by {@link LicenseUtil}; they are those of the installed license key when it is valid
 * and registered for this machine, and otherwise the defaults that apply without a license.
 */
@Dependent
public class LicenseProvider {

    private static final Logger smLogger = Logger.getLogger(LicenseProvider.class);

    private static final String MACHINE_IDENTIFIER = "RegisteredMachineIdentifier";

    /**
     * @return the license values, by name
     */
    public Map<String, String> getLicenseMap() {
        try {
            Map<String, String> values = LicenseUtil.getValueMapFromLicense();
            // A key registered for another machine gives this machine no more than the defaults,
            // as the license control does for the user limits.
            if (LicenseUtil.isValidMachineIdentifier(values.get(MACHINE_IDENTIFIER))) {
                return values;
            }
            smLogger.warn("The installed license key is registered for another machine");
        } catch (NoLicenseKeyException e) {
            smLogger.debug("No license key installed");
        } catch (InvalidLicenseKeyFormatException e) {
            smLogger.warn("The installed license key is invalid: " + e.getMessage());
        }
        return LicenseUtil.getDefaultValueMap();
    }
}
