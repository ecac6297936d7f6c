/*
 * Returns the session user's recent objects from the auditing service as id and label pairs. It
 * takes no input.
 */
package com.galroto.ctf.saturn.client.apps.project;

import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.auditing.RecentObjectList;
import com.jalvinex.sf.server.services.auditing.RecentObjectRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;

import javax.enterprise.context.Dependent;

@Dependent
public class ListMyEditedHistory implements Command<Void, ListMyEditedHistoryResponse> {

    @Override
    public Class<Void> getInputClass() {
        // Returns null because the command has no input, typed as Void.
        return null;
    }

    @Override
    public ListMyEditedHistoryResponse execute(UserSessionKey sessionKey, UserDO currentUserData, Void input,
            Session session) {
        RecentObjectList<RecentObjectRow> recentObjectList = ServiceUtil.getAuditingService().listRecentObjects(
                new UserSessionKey[] { sessionKey });
        ListMyEditedHistoryResponse result = new ListMyEditedHistoryResponse();
        // The list is created before the loop, so an empty audit result gives an empty list, not
        // null.
        result.setHistoryElements(new ArrayList<HistoryElement>());
        for (RecentObjectRow element : recentObjectList) {
            HistoryElement historyElement = new HistoryElement();
            historyElement.setId(element.getId().getGuid());
            // The label puts the GUID before the title, so GUID "x1" with title "Fix login"
            // becomes "x1 : Fix login".
            historyElement.setTitle(element.getId().getGuid() + " : " + element.getTitle());
            result.getHistoryElements().add(historyElement);
        }
        return result;
    }
}
