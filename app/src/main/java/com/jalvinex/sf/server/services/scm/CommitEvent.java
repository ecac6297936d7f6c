package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.RepositoryKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Event for a commit to an SCM repository: a new commit, or a change of a commit's message. The
 * event category is "object.Commit"; a new commit of a repository whose monitoring mails leave
 * out the details of commits is raised in the sub-category "object.Commit.hide_monitoring_details".
 */
public class CommitEvent extends ObjectEvent {

    private static final long serialVersionUID = 5190362211473655712L;

    /** Category of the commit events. */
    public static final String COMMIT_CATEGORY = OBJECT_CATEGORY + ".Commit";

    /** Category of the new commits of repositories that hide the details of commits in monitoring mails. */
    public static final String HIDE_MONITORING_DETAILS_CATEGORY = COMMIT_CATEGORY + ".hide_monitoring_details";

    private final RepositoryKey mRepositoryKey;

    private final List<String> mAssociations;

    private final String mUnifiedDiff;

    private final String mCommitMessage;

    private CommitEvent(String eventCategory, String eventOperation, CommitDO originalDO, CommitDO updateDO,
            RepositoryKey repositoryKey, List<String> associations, String unifiedDiff, String commitMessage) {
        super(eventCategory, eventOperation, originalDO, updateDO);
        mRepositoryKey = repositoryKey;
        mAssociations = associations == null ? new ArrayList<String>() : new ArrayList<String>(associations);
        mUnifiedDiff = unifiedDiff;
        mCommitMessage = commitMessage;
    }

    /**
     * Sends the event of a new commit.
     *
     * @param commitData the new commit
     * @param repositoryKey the repository the commit was made to
     * @param ctfAssociations the keys of the objects of this site the commit was associated with;
     *        their ids are among the associations
     * @param associations the ids of all objects the commit was associated with (objects of this
     *        site and of integrated applications)
     * @param unifiedDiff the changes of the commit as a unified diff, or null
     * @param hideMonitoringDetails true if the repository's monitoring mails leave out the details
     *        of commits
     * @param commitMessage the message of the commit
     */
    public static void notifyCreate(CommitDO commitData, RepositoryKey repositoryKey, List<ObjectKey> ctfAssociations,
            List<String> associations, String unifiedDiff, boolean hideMonitoringDetails, String commitMessage) {
        String category = hideMonitoringDetails ? HIDE_MONITORING_DETAILS_CATEGORY : COMMIT_CATEGORY;
        new CommitEvent(category, CREATE, commitData, commitData, repositoryKey, associations, unifiedDiff,
            commitMessage).notifyEvent();
    }

    /**
     * Sends the event of a change of a commit. The repository is the folder of the commit.
     *
     * @param originalData the commit before the change
     * @param updatedData the commit after the change
     */
    public static void notifyUpdate(CommitDO originalData, CommitDO updatedData) {
        RepositoryKey repositoryKey = updatedData.getFolderId() == null ? null
            : new RepositoryKey(updatedData.getFolderId());
        new CommitEvent(COMMIT_CATEGORY, UPDATE, originalData, updatedData, repositoryKey, null, null,
            updatedData.getCommitMessage()).notifyEvent();
    }

    /**
     * @return the repository the commit was made to
     */
    public RepositoryKey getRepositoryKey() {
        return mRepositoryKey;
    }

    /**
     * @return the ids of the objects a new commit was associated with; empty for a change
     */
    public List<String> getAssociations() {
        return mAssociations;
    }

    /**
     * @return the changes of a new commit as a unified diff; null if there were none given, and for
     *         a change
     */
    public String getUnifiedDiff() {
        return mUnifiedDiff;
    }

    /**
     * @return the message of the commit
     */
    public String getCommitMessage() {
        return mCommitMessage;
    }
}
