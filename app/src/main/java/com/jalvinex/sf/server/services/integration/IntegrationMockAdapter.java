/*
 * Test adapter that records each lifecycle call by name on a Mock obtained per external system id,
 * so tests can check which calls other adapters triggered. initializeAdapter must run first,
 * because every other recording method dereferences the mock it stores. The getters return null,
 * and handleRemoveMemberEvent records nothing.
 */
package com.jalvinex.sf.server.services.integration;

import com.jalvinex.sf.server.services.scm.ScmLimitationException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.NamedValue;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.RepositoryKey;

/**
 * A simple mock adapter that records its calls on a Mock to check interaction between adapters.
 */
public class IntegrationMockAdapter implements IntegrationAdapter {

    /** the mock */
    private Mock mMock;

    /** @return the mock object initialized */
    public Mock getMock() {
        return mMock;
    }

    /**
     * Initialize this class with a Mock
     *
     * @param systemId
     * @param adapterName
     * @param adapterCategory
     * @see com.jalvinex.sf.server.services.integration.IntegrationAdapter#initializeAdapter(ExternalSystemKey, String, String,
     *      NamedValues)
     */
    @Override
    public void initializeAdapter(ExternalSystemKey systemId, String adapterName, String adapterCategory,
                                  NamedValues params) {
        // The mock is fetched by system id through Mock.getMock rather than created here; calling
        // any recording method before this line fails on the null field.
        mMock = Mock.getMock(systemId);
        mMock.callOccurred("initializeAdapter");
    }

    /**
     * @see com.jalvinex.sf.server.services.integration.IntegrationAdapter#initializeExternalSystem(NamedValue[])
     */
    @Override
    public void initializeExternalSystem(NamedValue[] parameters) {
        mMock.callOccurred("initializeExternalSystem");
    }

    public ExternalSystemKey getSystemId() {
        mMock.callOccurred("getSystemId");
        // Only records the call; no system id is kept, so callers always get null.
        return null;
    }

    public String getAdapterCategory() {
        mMock.callOccurred("getAdapterCategory");
        return null;
    }

    public String getAdapterName() {
        // The call is recorded under the label getAdapterType, so checks must look for that label
        // rather than the method name.
        mMock.callOccurred("getAdapterType");
        return null;
    }

    /**
     * @see com.jalvinex.sf.server.services.integration.IntegrationAdapter#verifyExternalSystem()
     */
    @Override
    public void verifyExternalSystem() throws ExternalSystemInvalidException {
        mMock.callOccurred("verifyExternalSystem");
    }

    /**
     * @see com.jalvinex.sf.server.services.integration.IntegrationAdapter#deleteExternalSystem()
     */
    @Override
    public void deleteExternalSystem() {
        mMock.callOccurred("deleteExternalSystem");
    }

    /**
     * Records nothing and does nothing, so tests cannot observe member-removal events through the
     * mock.
     */
    public void handleRemoveMemberEvent(ProjectKey projectId, RepositoryKey repositoryId, FolderPath repositoryPath, String repositoryDirectory, UserDO userData) throws ScmLimitationException {
    }
}
