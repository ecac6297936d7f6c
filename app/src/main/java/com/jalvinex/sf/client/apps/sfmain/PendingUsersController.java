/*
 * Tiles controller that fetches the user requests visible to the current session from the user
 * service. It registers them with DataListUtil under module "sfmain" and list name
 * "userRequestList" so the page can render them, and it turns filtering off for this page.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.UserRequestList;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class PendingUsersController implements Controller {
    /**
     * Maps each of four reserved usernames to itself; the static block fills it once, when the
     * class loads.
     */
    private static final Map smSpecialUsernameMap = new HashMap();


    /**
     * Holds four user status values in the order active, pending, disabled, removed; they are
     * added once, when the class loads.
     */
    private static final List smStatusValues = new ArrayList();

    static {
        smSpecialUsernameMap.put("system",
                                 "system");
        smSpecialUsernameMap.put("nobody",
                                 "nobody");
        smSpecialUsernameMap.put("guest",
                                 "guest");
        smSpecialUsernameMap.put("admin",
                                 "admin");

        smStatusValues.add(UserStatus.ACTIVE.getValue());
        smStatusValues.add(UserStatus.PENDING.getValue());
        smStatusValues.add(UserStatus.DISABLED.getValue());
        smStatusValues.add(UserStatus.REMOVED.getValue());
    }

    public void perform(ComponentContext tileContext,
                        HttpServletRequest request,
                        HttpServletResponse response,
                        ServletContext servletContext)
                        throws ServletException, IOException {


        // The session key comes from the request and is wrapped in a one-element array, which is
        // the form the service calls in these files take.
        UserRequestList userRequestList = ServiceUtil.getUserService().listUserRequests(
                                                  new UserSessionKey[] {SessionManager.getUserSessionKey(request)});
        // The result is cast to DataList so DataListUtil can prepare it; a result of any other
        // type would fail here with a ClassCastException.
        DataListUtil.prepareDataList(request, "sfmain", "userRequestList", (DataList) userRequestList);

        // this page does not support filtering
        FilterManager.disableFiltering(request);
    }
}
