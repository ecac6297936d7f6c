/*
 * Lists the items recorded in the session's history-tracking map as id and title pairs. execute
 * reads the map from session storage under the key historyTrack. It turns each tracked entry into
 * a HistoryElement, using the tracked object's guid and full description. When no map is stored,
 * the response carries an empty list rather than null.
 */
package com.galroto.ctf.saturn.client.apps.project;

import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.common.StoreType;
import com.jalvinex.sf.client.util.ItemHistoryManager;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Map;

import javax.enterprise.context.Dependent;

@Dependent
public class ListMyViewedHistory implements Command<Void, ListMyViewedHistoryResponse>
{
   @Override
   public Class<Void> getInputClass()
   {
      return null;
   }

   @Override
   public ListMyViewedHistoryResponse execute(final UserSessionKey sessionKey, final UserDO currentUserData,
                                              final Void input, final Session session)
   {
      // Only the stored values are read; the map keys are not used.
      final Map<ObjectKey, ItemHistoryManager> historyTrack =
            (Map) session.getAttribute("historyTrack", StoreType.SESSION);

      final ListMyViewedHistoryResponse result = new ListMyViewedHistoryResponse();
      // Attached first so the loop can append through the getter.
      result.setHistoryElements(new ArrayList<HistoryElement>());

      if (null != historyTrack)
      {
         for (final Map.Entry<ObjectKey, ItemHistoryManager> element : historyTrack.entrySet())
         {
            final HistoryElement historyElement = new HistoryElement();
            // The id comes from the manager's own object key, not from the map key.
            historyElement.setId(element.getValue().getObjectKey().getGuid());
            historyElement.setTitle(element.getValue().getFullDescription());
            result.getHistoryElements().add(historyElement);
         }
      }

      return result;
   }
}
