/*
 * Post-processes topic summary rows for one folder listing. The constructor runs a query up front
 * that collects the ids of topics in the given project folder which the current user monitors.
 * protectedProcessRow then tags each row whose id is in that set with the user's key, and sets its
 * status from the supplied map when the folder is moderated, or to "A" otherwise.
 */
package com.jalvinex.sf.server.apps.discussion;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.common.server.user.domain.User;
import com.jalvinex.sf.server.common.querygenerator.AbstractPostProcessor;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.discussion.TopicFields;
import com.jalvinex.sf.server.fields.sfmain.MonitoringSubscriptionFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.discussion.TopicSummaryRow;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class TopicListProcessor extends AbstractPostProcessor {
    /**
     * Filled once by the constructor's query and then read for every row, with no further lookups.
     */
    private HashSet mMonitoredTopicKeys = new HashSet();
    private HashMap mTopicStatus = new HashMap();
    private boolean mIsModerated = false;
    private UserKey mUserId;

    public TopicListProcessor(FolderPath parentPath, boolean isModerated, Map topicStatus) {
        mIsModerated = isModerated;
        // The cast throws ClassCastException unless the map is a HashMap. The map is kept as given
        // and is keyed by topic GUID.
        mTopicStatus = (HashMap) topicStatus;
        AuthenticationService authenticationService = ServiceUtil.getAuthenticationService();
        Query query = new Query();
        TopicFields tf = new TopicFields();
        MonitoringSubscriptionFields mmsf = new MonitoringSubscriptionFields();

        FieldElement fe = query.addMember(tf.id(), "id");
        FieldElement monitoringTargetId = query.addMember(mmsf.objectKey(), query.generateUniqueFieldAlias("monitoringtargetId"));
        FieldElement monitoringUserId = query.addMember(mmsf.user().id(), "monitoringUserId");
        FieldElement projectPathString = query.addMember(tf.extensionFolder().project().path(), "projectPathString");
        FieldElement parentFolderPathString = query.addMember(tf.extensionFolder().parentFolder().path(), "parentFolderPathString");

        query.addWhere(new EqualityClause(projectPathString, EqualityClause.EQUALS, parentPath.getProjectPathString()));
        query.addWhere(new EqualityClause(parentFolderPathString, EqualityClause.EQUALS, parentPath.getFolderPathString()));

        User userPojo = authenticationService.getCurrentUserPOJO(new UserSessionKey[0]);
        if (userPojo != null) {
            mUserId = new UserKey(userPojo.getId());
        }

        // Requires a current user: if none was found, mUserId is still null and this call throws
        // NullPointerException.
        query.addWhere(new EqualityClause(monitoringUserId, EqualityClause.EQUALS, mUserId.getGuid()));
        // Requiring the topic id to equal the subscription's object key joins the two, so only
        // topics this user subscribes to remain.
        query.addWhere(new EqualityClause(query.getFieldElement("id"), EqualityClause.EQUALS, monitoringTargetId));

        query.addSelect(fe);

        // Executes the query here in the constructor and collects the selected topic ids into
        // mMonitoredTopicKeys.
        query.selectSingle(mMonitoredTopicKeys, null);
    }

    public boolean protectedProcessRow(DataRow row) {
        TopicSummaryRow topicRow = (TopicSummaryRow) (Object) row;
        if (mMonitoredTopicKeys.contains(topicRow.getId())) {
            topicRow.setMonitoringUserId(mUserId);
        }

        if (mIsModerated) {
            // A topic missing from the status map gets a null status, because HashMap.get returns
            // null for an absent key.
            topicRow.setStatus((String) mTopicStatus.get(topicRow.getId().getGuid()));
        } else {
            topicRow.setStatus("A");
        }

        return true;
    }
}
