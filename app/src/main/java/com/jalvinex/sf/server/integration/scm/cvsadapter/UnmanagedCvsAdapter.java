package com.jalvinex.sf.server.integration.scm.cvsadapter;

import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.jalvinex.sf.common.configuration.SfGlobalOptions;
import com.jalvinex.sf.common.configuration.SfGlobalOptionsManager;
import com.jalvinex.sf.externalintegration.IntegrationFault;
import com.jalvinex.sf.server.integration.scm.UnmanagedScmAdapter;
import com.jalvinex.sf.server.integration.scm.soap.CvsSoapStub;
import com.jalvinex.sf.server.integration.scm.soap.ScmSoapStub;
import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;
import com.jalvinex.sf.server.services.scm.CouldNotCreateRepositoryException;
import com.jalvinex.sf.server.types.RepositoryKey;

/**
 * The Unmanaged CVS Adapter manages communication with unmanaged CVS systems.
 */
public class UnmanagedCvsAdapter extends UnmanagedScmAdapter {

    /**
     * getAdapterName returns this, and initializeExternalSystem passes it to the remote engine.
     */
    public static final String ADAPTER_NAME = "UNMANAGED_CVS";

    // The location of the CVS SOAP connector.
    private static final String SOAP_PATH = "/integration/services/CvsScmServerDaemon";

    /**
     * Get the name of this SCM Adapter
     */
    @Override
    public String getAdapterName() {
        return ADAPTER_NAME;
    }

    /**
     * Create a new repository. Assume the SCM engine already created the repository (it doesn't really do anything)
     * so just verify the repository exists.
     */
    @Override
    public String createRepository(String systemId, RepositoryKey repositoryId, String repositoryName,
                                   String repositoryDirectoryName)
        throws CouldNotCreateRepositoryException, ObjectAlreadyExistsException {
        try {
            // No directory is created. The call only verifies an existing directory and returns
            // the remote engine's answer, so ObjectAlreadyExistsException is never thrown here.
            return getCvsSoapStub().verifyExistingRepositoryDirectory(repositoryDirectoryName);
        }
        catch (IntegrationFault integrationFault) {
            // A fault in verification is reported as a failed create, keeping the fault as the
            // cause.
            throw new CouldNotCreateRepositoryException("Could not create repository", integrationFault);
        }
    }

    /**
     * Create an SOAP SCM stub within this adapter.  This is used to communicate with the remote SCM engine.
     */
    @Override
    public ScmSoapStub createSoapStub(boolean secure, String host, int port) throws ExternalSystemInvalidException {
        SfGlobalOptions options = SfGlobalOptionsManager.getOptions();
        // Both timeouts fall back to Integer.MAX_VALUE when their options are unset. The shared
        // secret is read from global options on every stub creation.
        return new CvsSoapStub(secure,
                               host,
                               port,
                               SOAP_PATH,
                               options.getOption("sfmain.integration.security.shared_secret"),
                               options.getOptionInt("scm.soap.timeout", Integer.MAX_VALUE),
                               options.getOptionInt("scm.sync.permissions.soap.timeout",
                                                    Integer.MAX_VALUE));
    }

    /**
     * Get the SOAP stub object by the type of requested object - in this case, CvsSoapStub
     */
    private CvsSoapStub getCvsSoapStub() {
        // The cast holds only while the stub in use is the CvsSoapStub built by createSoapStub.
        return (CvsSoapStub)getSoapStub();
    }
}
