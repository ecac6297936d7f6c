/*
 * Serves one 100000-character part of an artifact's description as JSON. The description of the
 * artifact the request is mapped to is read through the tracker service, and the partNo parameter
 * picks which part is returned. The part is XML-escaped, link-processed and stored with an
 * endOfString flag under the request attribute json. Any exception instead stores a generic error
 * object under the same attribute, and both paths forward to the json mapping.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.JSONRenderer;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.TagUtils;
import com.jalvinex.sf.common.wiki.parser.TextParserUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

public class ViewArtifactDescriptionJSONAction extends AbstractAction {

    /**
     * Characters per part; partNo n covers the range from (n-1) times this value up to n times it.
     */
    final static int DESCRIPTION_PART_SIZE = 100000;

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
                                             HttpServletResponse httpServletResponse) {
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
        TrackerService tracker = ServiceUtil.getTrackerService();
        try {
            // The item key of the mapped request is cast to ArtifactKey; a key of another type
            // throws and ends in the error JSON.
            String description = tracker.getArtifactDescription((ArtifactKey) getItemKey(), sessionKey);
            String descriptionPart = null;
            String partNumberStr = request.getParameter("partNo");
            int partNumber = 1;

            // Without a usable number in partNo, part 1 is sent.
            if (!StringUtil.isEmpty(partNumberStr)) {
                try {
                    partNumber = Integer.parseInt(partNumberStr);
                } catch (NumberFormatException e) {
                    // we'll simply read the first chunk in this case
                }
            }
            int partSize = ViewArtifactDescriptionJSONAction.DESCRIPTION_PART_SIZE;

            // Example: partNo 2 gives indices 100000 to 200000; for a 150000-character description
            // the end is cut to 150000 and endOfString becomes true.
            int startIndex = (partNumber - 1) * partSize;
            int endIndex = startIndex + partSize;

            int strLength = description.length();
            boolean endOfString = false;

            if (endIndex >= strLength) {
                endOfString = true;
                endIndex = strLength;
            }

            // A partNo below 1, or one whose start lies beyond the text, makes substring throw,
            // which the catch reports as the error.
            descriptionPart = description.substring(startIndex, endIndex);
            // Escaping comes first, so markup that replaceLinks adds afterwards is left unescaped.
            descriptionPart = TextParserUtil.escapeXmlMinimal(descriptionPart);
            descriptionPart = TagUtils.replaceLinks(descriptionPart, request);

            JSONObject json = JSONRenderer.createJSONObject("render");
            json.put("descriptionPart", descriptionPart);
            json.put("endOfString", endOfString);
            request.setAttribute("json", json.toJSONString());

            return findForward(actionMapping, "json");
        } catch (Exception nsoex) {
            JSONObject json = ArtifactJSONRenderer.renderErrorMessage("Unexpected error");
            request.setAttribute("json", json);

            return findForward(actionMapping, "json");

        }
    }

}
