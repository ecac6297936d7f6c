/*
 * Marks artifact rows as monitored by the current user. The constructor runs a single query up
 * front that collects the object keys of this user's monitoring subscriptions on items in the
 * given tracker. protectedProcessRow then checks each row's id against that set and, on a match,
 * stores the user key on the row.
 */
package com.jalvinex.sf.server.apps.tracker;

import com.jalvinex.sf.server.common.querygenerator.AbstractPostProcessor;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.MonitoringSubscriptionFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.tracker.ArtifactRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashSet;

/**
 * Adds whether an artifact is monitored by the current user to the artifact list.
 */
public class ArtifactListPostProcessor extends AbstractPostProcessor {
    private UserKey mUserId;
    /**
     * Filled only in the constructor, so subscriptions made after construction are not reflected.
     * The contains check needs row ids that are equal, by equals and hashCode, to the values
     * collected here.
     */
    private HashSet mMonitoredArtifactKeys = new HashSet();

    public ArtifactListPostProcessor(TrackerKey trackerId) {

        UserDO userData = ServiceUtil.getAuthenticationService().getCurrentUserData(false, new UserSessionKey[0]);
        // mark the artifact as monitored if the user subscribed to it
        mUserId = userData.key();
        ItemFields itemFields = new ItemFields();
        MonitoringSubscriptionFields monitoringFields = new MonitoringSubscriptionFields();

        Query query = new Query();
        FieldElement userIdMember = query.addMember(monitoringFields.user().id(), "user_id");
        FieldElement itemIdMember = query.addMember(itemFields.id(), "item_id");
        FieldElement folderMember = query.addMember(itemFields.folder().id(),"folder_id");
        FieldElement objectKeyMember = query.addMember(monitoringFields.objectKey(), "object_key");
        // Three conditions apply: the subscription belongs to the current user, the subscribed
        // object key equals the item id, and the item lives in the given tracker folder.
        query.addWhere(new EqualityClause(userIdMember,
                EqualityClause.EQUALS,
                mUserId.getGuid()));
        query.addWhere(new EqualityClause(itemIdMember,
                EqualityClause.EQUALS,
                objectKeyMember));

        query.addWhere(new EqualityClause(folderMember,
                EqualityClause.EQUALS,
                trackerId.getGuid()));

        query.addSelect(objectKeyMember);
        // The set is passed to selectSingle along with the single selected column, object_key, and
        // it is the only query result protectedProcessRow consults.
        query.selectSingle(mMonitoredArtifactKeys, null);

    }

    public boolean protectedProcessRow(DataRow dataRow) {
        ArtifactRow row = (ArtifactRow) dataRow;
        // Rows whose id is not in the set are left without a monitoring user id; in either case
        // the method returns true.
        if (mMonitoredArtifactKeys.contains(row.getId())) {
            row.setMonitoringUserId(mUserId);
        }
        return true;
    }
}
