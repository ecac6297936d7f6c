/*
 * Serves one 10000-character part of an artifact comment's text as JSON. It lists the comments of
 * the artifact the request is mapped to, checks that the requested comment id is among them,
 * fetches that comment's text and cuts out the part chosen by the partNo parameter. The part is
 * XML-escaped, link-processed and stored with an endOfString flag under the request attribute
 * json. Any exception instead stores a generic error object under the same attribute, and both
 * paths forward to the json mapping.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.JSONRenderer;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.TagUtils;
import com.jalvinex.sf.common.wiki.parser.TextParserUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.comment.CommentList;
import com.jalvinex.sf.server.services.comment.CommentRow;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

public class ViewArtifactCommentJSONAction extends AbstractAction {

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
                                             HttpServletResponse httpServletResponse) {
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());

        try {
            String commentId = request.getParameter("cmntId");
            // Only a comment of the URL's artifact is read: the mapping checks that artifact's view
            // permission.
            CommentList<CommentRow> comments = ServiceUtil.getCommentService().listComments(getItemKey(), sessionKey);
            // Each listed comment's GUID is compared with cmntId; a missing parameter is null and
            // matches none, so it takes the not-found path, which the catch below turns into the
            // error JSON.
            if (comments.stream().noneMatch(comment -> comment.getId().getGuid().equals(commentId))) {
                throw new NoSuchObjectException(commentId);
            }
            String description = ServiceUtil.getCommentService().getComment(commentId, sessionKey);

            String descriptionPart = null;
            String partNumberStr = request.getParameter("partNo");
            int partNumber = 1;

            // A missing, empty or non-numeric partNo leaves part 1, the start of the text.
            if (!StringUtil.isEmpty(partNumberStr)) {
                try {
                    partNumber = Integer.parseInt(partNumberStr);
                } catch (NumberFormatException e) {
                    // we'll simply read the first chunk in this case
                }
            }
            int partSize = 10000;

            // Parts are 1-based: partNo 3 gives startIndex 20000 and endIndex 30000.
            int startIndex = (partNumber - 1) * partSize;
            int endIndex = startIndex + partSize;

            int strLength = description.length();
            boolean endOfString = false;            
            
            // For a 25000-character comment, endIndex 30000 is cut to 25000 and endOfString is
            // set; a length of exactly 30000 also sets it, since the test is >=.
            if (endIndex >= strLength) {
                endOfString = true;
                endIndex = strLength;
            }

            // A partNo below 1, or one whose start lies beyond the text, makes substring throw,
            // and the catch answers with the generic error.
            descriptionPart = description.substring(startIndex, endIndex);
            // Escaping runs before link replacement, so markup that replaceLinks adds is not
            // escaped by this step.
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
