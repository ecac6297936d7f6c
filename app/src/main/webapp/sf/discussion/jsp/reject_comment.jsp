<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The result of rejecting posts with a comment (RejectCommentAction, RejectCommentForm). --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<form action="/sf/discussion/do/rejectComment/${folderPath.pathString}" method="post" id="rejectCommentForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="topicIds" value="<c:out value="${rejectCommentForm.topicIds}"/>">
  <p><label><bean:message key="reject_comment.comment"/> <textarea name="comment"><c:out value="${rejectCommentForm.comment}"/></textarea></label></p>
  <p><button type="submit" name="sfsubmit" value="submitComment">Reject</button></p>
</form>
