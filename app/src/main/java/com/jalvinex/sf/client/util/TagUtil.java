/*
 * Checks a collection of tag ids against the tag service for one project and removes unknown ids
 * from the caller's collection in place. The name and id of each known tag go, as HTML-escaped
 * JSON, into the "tagData" request attribute.
 */
package com.jalvinex.sf.client.util;

import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.tag.domain.Tag;
import com.galroto.ctf.tag.service.TagService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TagUtil {

  public static void filterValidTagIdsAndSetTagDetails(
      HttpServletRequest request,
      String projectId,
      Collection<String> tagIds,
      UserSessionKey sessionKey) throws PermissionDeniedException {
    JSONArray tagsJsonArray = new JSONArray();
      // With null or empty input the tag service is not called, and the attribute still receives
      // the escaped form of an empty JSON array.
      if (tagIds != null && tagIds.size() > 0) {
          TagService tagService = ServiceUtil.getTagService();
          Map<String, Tag> tagIdObjMap = tagService.getTagIdObjectMap(tagIds, projectId,
                  new String[] { sessionKey.getGuid() });
          Iterator<String> tagIdIter = tagIds.iterator();

          // Unknown ids are removed through this iterator, so the collection must support removal;
          // the JSON array keeps the collection's iteration order.
          while (tagIdIter.hasNext()) {
              String tagId = tagIdIter.next();
              JSONObject tagsJson = new JSONObject();
              Tag tagData = tagIdObjMap.get(tagId);
              if (tagData != null) {
                  tagsJson.put("name", tagData.getName());
                  tagsJson.put("id", tagId);
                  tagsJsonArray.add(tagsJson);
              } else {
                  // Bad Tag id - Sanitization of input for tag identifiers
                  // Since this tag identifier is an invalid one, it will be eliminated from
                  // all further processing.
                  tagIdIter.remove();
              }
          }
      }
      String tagsJsonStr = tagsJsonArray.toJSONString();
      request.setAttribute("tagData", StringEscapeUtils.escapeHtml(tagsJsonStr));
  }
}
