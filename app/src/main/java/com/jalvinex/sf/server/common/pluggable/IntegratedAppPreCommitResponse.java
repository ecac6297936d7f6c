package com.jalvinex.sf.server.common.pluggable;

import java.io.Serializable;

/**
 * The answer of an integrated application to a detailed SCM pre-commit check: whether the commit
 * may go ahead and, if not, why.
 */
public class IntegratedAppPreCommitResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean mValidCommit;
    private String mCommitValidityMessage;

    public boolean isValidCommit() {
        return mValidCommit;
    }

    public void setValidCommit(boolean validCommit) {
        mValidCommit = validCommit;
    }

    public String getCommitValidityMessage() {
        return mCommitValidityMessage;
    }

    public void setCommitValidityMessage(String commitValidityMessage) {
        mCommitValidityMessage = commitValidityMessage;
    }
}
