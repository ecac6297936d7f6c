/*
 * Minimal SCM adapter that only registers a repository. It stores the settings passed at
 * initialization, reports a fixed name and returns paths without contacting an external system. It
 * refuses SOAP access.
 */
package com.jalvinex.sf.server.integration.scm;

import com.galroto.ctf.base.MethodNotImplementedException;
import com.jalvinex.sf.server.integration.scm.soap.ScmSoapStub;
import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.NamedValue;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.RepositoryKey;

/**
 * Class implementing a basic SCM adapter (used for simply registering a repository in SourceForge).
 */
public class GenericScmAdapter extends UnmanagedScmAdapter {
    public static final String ADAPTER_NAME = "SCM Adapter";

    /**
     * Returns the constant whatever name was passed to initializeAdapter.
     */
    public String getAdapterName() {
        return ADAPTER_NAME;
    }

    public void initializeAdapter(ExternalSystemKey systemId, String adapterName, String adapterCategory, NamedValues params) {
        setSystemId(systemId);
        setAdapterCategory(adapterCategory);
        setAdapterName(adapterName);
        setAdapterParameters(params);
    }

    public String getRepositoryPath(String name) {
        return name;
    }

    /**
     * Only the directory name is used, and no directory is created here; for "repo1" the result is
     * "/tmp/repo1".
     */
    public String createRepository(String systemId, RepositoryKey repositoryId, String repositoryName, String repositoryDirectoryName) {
        return "/tmp/" + repositoryDirectoryName;
    }

    /**
     * Any caller asking for a SOAP stub gets MethodNotImplementedException.
     */
    public ScmSoapStub createSoapStub(boolean secure, String host, int port) {
        throw new MethodNotImplementedException("No soap support for SCM adapter");
    }

    /**
     * Empty, so verification always passes and initialization changes nothing.
     */
    public void verifyExternalSystem() throws ExternalSystemInvalidException {
    }

    public void initializeExternalSystem(NamedValue[] parameters) {
    }

}
