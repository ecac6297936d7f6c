package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.types.CommitKey;
import com.jalvinex.sf.server.types.ObjectKey;

/**
 * Data object of a commit to an SCM repository: an item of the repository's folder, with the
 * commit message and the file versions the commit changed.
 */
public class CommitDO extends ItemDO {

    private static final long serialVersionUID = 4090476932406537606L;

    private String mCommitMessage;

    private String mCreatedByFullname;

    private ScmFileList mFiles;

    public String getCommitMessage() {
        return mCommitMessage;
    }

    public void setCommitMessage(String commitMessage) {
        mCommitMessage = commitMessage;
    }

    /**
     * @return the full name of the user who committed
     */
    public String getCreatedByFullname() {
        return mCreatedByFullname;
    }

    /**
     * @param createdByFullname the full name of the user who committed
     */
    public void setCreatedByFullname(String createdByFullname) {
        mCreatedByFullname = createdByFullname;
    }

    /**
     * @return the file versions the commit changed, rows of {@link ScmFileRow}
     */
    public ScmFileList getFiles() {
        return mFiles;
    }

    /**
     * @param files the file versions the commit changed, rows of {@link ScmFileRow}
     */
    public void setFiles(ScmFileList files) {
        mFiles = files;
    }

    /**
     * @return the key of the commit
     */
    @Override
    public CommitKey key() {
        ObjectKey id = getId();
        return id == null || id instanceof CommitKey ? (CommitKey) id : new CommitKey(id.getGuid());
    }
}
