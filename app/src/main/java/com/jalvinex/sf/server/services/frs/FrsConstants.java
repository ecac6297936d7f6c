package com.jalvinex.sf.server.services.frs;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Constants of the file release system.
 */
public class FrsConstants {

    /**
     * The message keys (of the file release system's messages) of the maturities a project's
     * releases are created with, by maturity.
     */
    public static final Map<String, String> FRS_I18N_KEYMAP;

    static {
        Map<String, String> keys = new HashMap<String, String>();
        keys.put("Prototype", "release.maturity.prototype");
        keys.put("Development Build", "release.maturity.developmentBuild");
        keys.put("Alpha", "release.maturity.alpha");
        keys.put("Beta", "release.maturity.beta");
        keys.put("Early Access", "release.maturity.earlyAccess");
        keys.put("Pre-General Availability", "release.maturity.preGeneralAvailability");
        keys.put("General Availability", "release.maturity.generalAvailability");
        keys.put("Stable", "release.maturity.stable");
        keys.put("Obsolete", "release.maturity.obsolete");
        FRS_I18N_KEYMAP = Collections.unmodifiableMap(keys);
    }

    private FrsConstants() {
    }
}
