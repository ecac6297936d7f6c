/*
 * Registers the integration data application with the server's ApplicationManager and declares the
 * licenses it needs; deleting its folders or items throws MethodNotImplementedException.
 */
package com.galroto.ctf.integrationdata;

import com.galroto.ctf.base.MethodNotImplementedException;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.services.application.ApplicationManager;

import java.util.HashSet;
import java.util.Set;

public class IntegrationDataApplicationManager extends ApplicationManager {

    public static final String APPLICATION_NAME = "integrationdata";

    public void deleteApplicationFolder(IFolder folder, boolean purged) {
        throw new MethodNotImplementedException();
    }

    public void deleteApplicationItem(IItem item, boolean purged) {
        throw new MethodNotImplementedException();
    }

    /**
     * Builds a new set on each call, so every caller gets its own set holding ALM and SCM and can
     * change it without affecting other callers.
     */
    public Set<LicenseType> getRequiredLicenseSet() {
        Set<LicenseType> requiredLicenseTypes = new HashSet<LicenseType>();
        requiredLicenseTypes.add(LicenseType.ALM);
        requiredLicenseTypes.add(LicenseType.SCM);
        return requiredLicenseTypes;
    }
}
