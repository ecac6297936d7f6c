<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A reminder mail to the reviewers who have not responded (SendReviewReminderEmailAction). --%>
<p><bean:message key="review.outstanding_required"/>: <c:forEach var="u" items="${requiredReviewers}">${u.username} </c:forEach></p>
<p><bean:message key="review.outstanding_optional"/>: <c:forEach var="u" items="${optionalReviewers}">${u.username} </c:forEach></p>
<form action="/sf/docman/do/sendReviewReminderEmail/${itemPath.pathString}/${itemData}" method="post" id="reviewMessageForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="review.description"/> <textarea name="description"></textarea></label></p>
  <c:if test="${!hideAttachCheckbox}"><p><label><input type="checkbox" name="attachDocument" value="true"> <bean:message key="review.attach_document"/></label></p></c:if>
  <p><button type="submit" name="sfsubmit" value="Send"><bean:message bundle="common" key="button.submit"/></button></p>
</form>
