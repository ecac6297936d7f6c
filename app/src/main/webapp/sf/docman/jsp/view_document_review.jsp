<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A review of a document version, its outstanding reviewers and responses (ViewDocumentReviewAction). --%>
<c:set var="rp" value="${itemPath.pathString}/${itemData}"/>
<h2 id="reviewTitle"><c:out value="${review.title}"/></h2>
<table id="reviewProperties">
  <tr><th><bean:message key="review.description"/></th><td><c:out value="${review.description}"/></td></tr>
  <tr><th><bean:message key="view_document.title"/></th><td><a href="/sf/docman/do/viewDocumentProperties/${itemPath.pathString}"><c:out value="${document.title}"/></a> (${review.documentVersion})</td></tr>
  <tr><th><bean:message key="review.due_date"/></th><td>${review.dueDate}</td></tr>
  <tr><th><bean:message key="review.status"/></th><td id="reviewStatus">${review.status}</td></tr>
  <tr><th><bean:message key="review.created_by"/></th><td><c:out value="${creatorFullname}"/></td></tr>
  <tr><th><bean:message key="review.outstanding_required"/></th><td id="requiredReviewers"><c:forEach var="u" items="${requiredReviewers}">${u.username} </c:forEach></td></tr>
  <tr><th><bean:message key="review.outstanding_optional"/></th><td id="optionalReviewers"><c:forEach var="u" items="${optionalReviewers}">${u.username} </c:forEach></td></tr>
</table>
<c:if test="${isReviewer}">
<form action="/sf/docman/do/submitReviewResponse/${rp}" method="post" enctype="multipart/form-data" id="reviewResponseForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="review.response"/> <textarea name="comment"></textarea></label> <input type="file" name="file"></p>
  <p><button type="submit" name="sfsubmit" value="Submit"><bean:message bundle="common" key="button.submit"/></button></p>
</form>
</c:if>
<c:if test="${canClose}"><p><a id="editReview" href="/sf/docman/do/editDocumentReview/${rp}"><bean:message key="edit_document_review.title"/></a>
  <a id="sendReminder" href="/sf/docman/do/sendReviewReminderEmail/${rp}"><bean:message key="send_review_reminder.title"/></a>
  <a id="closeReview" href="/sf/docman/do/closeDocumentReview/${rp}"><bean:message key="close_document_review.title"/></a></p></c:if>
<tiles:insert definition="docman.reviewResponses"/>
<tiles:insert definition="sf.auditTrail"/>
