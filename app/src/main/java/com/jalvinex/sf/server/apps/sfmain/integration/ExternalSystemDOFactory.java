/*
 * Maps an adapter name to a new external-system data object of the matching subtype, and falls
 * back to the base type for any name it does not recognise.
 */
package com.jalvinex.sf.server.apps.sfmain.integration;

import com.jalvinex.sf.server.services.integration.CvsSystemDO;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.integration.GenericScmSystemDO;
import com.jalvinex.sf.server.services.integration.GitScmSystemDO;
import com.jalvinex.sf.server.services.integration.MockSystemDO;
import com.jalvinex.sf.server.services.integration.SubversionSystemDO;

public class ExternalSystemDOFactory
{

    public static ExternalSystemDO getExternalSystemDO(String adapterName)
    {
        ExternalSystemDO result = null;
        // Names are compared exactly and case-sensitively, and a null name throws
        // NullPointerException; both CVS variants share one type.
        if (adapterName.equals("CVS") || adapterName.equals("UNMANAGED_CVS"))
        {
            result = new CvsSystemDO();
        }
        else if (adapterName.equals("MOCK_SCM"))
        {
            result = new MockSystemDO();
        }
        else if (adapterName.equals("Subversion"))
        {
            result = new SubversionSystemDO();
        }
        else if (adapterName.equals("SCM Adapter"))
        {
            result = new GenericScmSystemDO();
        }
        else if (adapterName.equals("Git"))
        {
            result = new GitScmSystemDO();
        }
        else
        {
            // default case for now
            result = new ExternalSystemDO();
        }
        // Each call returns a fresh instance; for example, "git" in lower case reaches the
        // fallback and yields a plain ExternalSystemDO.
        return result;
    }

}
