package com.jalvinex.sf.server.services.scm;

import org.apache.axis.client.Call;
import org.apache.axis.encoding.ser.ArrayDeserializerFactory;
import org.apache.axis.encoding.ser.ArraySerializerFactory;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import javax.xml.namespace.QName;

/**
 * A commit that was made, with the objects it was associated with, as handed to integrated
 * applications over SOAP after the commit.
 */
public class DetailedSCMPostCommitDO implements Serializable {

    private static final long serialVersionUID = 1683961243781545243L;

    /** The names the SOAP services of the applications use for this bean, its files and their array. */
    private static final QName QN_POST_COMMIT = new QName("qDtldPostCommitRequest",
            "com.jalvinex.sf.server.services.scm.DetailedSCMPostCommitDO");

    private static final QName QN_SCM_FILE = new QName("qScmFileDO", "com.jalvinex.sf.server.services.scm.ScmFileDO");

    private static final QName QN_SCM_FILE_ARRAY = new QName("qArrayOfScmFileDO", "ArrayOfScmFileDO");

    private String mIntegratedAppId;

    private String mProjectId;

    private String mUserName;

    private String mScmIntegrationServerId;

    private String mRepositoryId;

    private String mRepositoryPath;

    private String mCommitId;

    private String mCommitMessage;

    private List<String> mAssociationsCreated;

    private Date mCommitDate;

    private ScmFileDO[] mFilesChanged;

    public String getIntegratedAppId() {
        return mIntegratedAppId;
    }

    public void setIntegratedAppId(String integratedAppId) {
        mIntegratedAppId = integratedAppId;
    }

    public String getProjectId() {
        return mProjectId;
    }

    public void setProjectId(String projectId) {
        mProjectId = projectId;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    /**
     * @return the id of the external system of the repository
     */
    public String getScmIntegrationServerId() {
        return mScmIntegrationServerId;
    }

    /**
     * @param scmIntegrationServerId the id of the external system of the repository
     */
    public void setScmIntegrationServerId(String scmIntegrationServerId) {
        mScmIntegrationServerId = scmIntegrationServerId;
    }

    public String getRepositoryId() {
        return mRepositoryId;
    }

    public void setRepositoryId(String repositoryId) {
        mRepositoryId = repositoryId;
    }

    public String getRepositoryPath() {
        return mRepositoryPath;
    }

    public void setRepositoryPath(String repositoryPath) {
        mRepositoryPath = repositoryPath;
    }

    public String getCommitId() {
        return mCommitId;
    }

    public void setCommitId(String commitId) {
        mCommitId = commitId;
    }

    public String getCommitMessage() {
        return mCommitMessage;
    }

    public void setCommitMessage(String commitMessage) {
        mCommitMessage = commitMessage;
    }

    /**
     * @return the ids of the objects the commit was associated with
     */
    public List<String> getAssociationsCreated() {
        return mAssociationsCreated;
    }

    /**
     * @param associationsCreated the ids of the objects the commit was associated with
     */
    public void setAssociationsCreated(List<String> associationsCreated) {
        mAssociationsCreated = associationsCreated;
    }

    public Date getCommitDate() {
        return mCommitDate;
    }

    public void setCommitDate(Date commitDate) {
        mCommitDate = commitDate;
    }

    /**
     * @return the file versions the commit changed
     */
    public ScmFileDO[] getFilesChanged() {
        return mFilesChanged;
    }

    /**
     * @param filesChanged the file versions the commit changed
     */
    public void setFilesChanged(ScmFileDO[] filesChanged) {
        mFilesChanged = filesChanged;
    }

    /**
     * Registers the serializers of this bean and of its files on a call, so that the bean can be
     * sent as a parameter of the call.
     *
     * @param call the call to an integrated application
     */
    public void registerTypeMappings(Call call) {
        call.registerTypeMapping(DetailedSCMPostCommitDO.class, QN_POST_COMMIT,
                new BeanSerializerFactory(DetailedSCMPostCommitDO.class, QN_POST_COMMIT),
                new BeanDeserializerFactory(DetailedSCMPostCommitDO.class, QN_POST_COMMIT));
        call.registerTypeMapping(ScmFileDO.class, QN_SCM_FILE,
                new BeanSerializerFactory(ScmFileDO.class, QN_SCM_FILE),
                new BeanDeserializerFactory(ScmFileDO.class, QN_SCM_FILE));
        call.registerTypeMapping(ScmFileDO[].class, QN_SCM_FILE_ARRAY,
                new ArraySerializerFactory(ScmFileDO.class, QN_SCM_FILE),
                new ArrayDeserializerFactory(QN_SCM_FILE));
    }
}
