/*
 * Servlet at /ctf-api/site/getSearchBoxMenuItems that builds the search box menu, one item per
 * searchable application. Names and labels come from UiUtil.getSearchableApplications and image
 * keys from UiUtil.getIntegratedAppsImageKeys, both read from the request and joined on the
 * application name.
 */
package com.galroto.ctf.saturn.client.apps.site;

import com.galroto.ctf.saturn.client.apps.common.JSONServlet;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.client.util.UiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/ctf-api/site/getSearchBoxMenuItems")
public class GetSearchBoxMenuItems extends JSONServlet<Void, List<GetSearchBoxMenuItemsResponse>> {

    private static final long serialVersionUID = 6201402207406953233L;

    @Override
    protected List<GetSearchBoxMenuItemsResponse> execute(HttpServletRequest req,
            HttpServletResponse resp, Void input, Session session) {
        List<GetSearchBoxMenuItemsResponse> result = new ArrayList<>();


        //Get searcheable apps
        Map<String, String> searcheableApps = UiUtil.getSearchableApplications(req);

        //Get icons for searcheable apps
        Map<String, String> searcheableAppsImage = UiUtil.getIntegratedAppsImageKeys(req);

        // Generate json output
        for (String menuApp : searcheableApps.keySet()) {
            GetSearchBoxMenuItemsResponse item = new GetSearchBoxMenuItemsResponse();
            item.setText(menuApp);
            // Only the non-breaking space entity is turned into plain text, e.g. A&nbsp;B becomes
            // A B.
            item.setLabel(searcheableApps.get(menuApp).replace("&nbsp;", " "));
            // An application with no image key gets an empty string rather than null as its image
            // path.
            item.setImagePath(searcheableAppsImage.get(menuApp) != null ? searcheableAppsImage
                    .get(menuApp) : "");

            result.add(item);
        }

        return result;
    }

}
