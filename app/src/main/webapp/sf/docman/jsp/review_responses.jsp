<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The responses to the review of the URL (DocumentReviewResponseController). --%>
<h3><bean:message key="review.responses"/></h3>
<c:forEach var="r" items="${reviewResponses}">
  <div class="reviewResponse"><p>${r.createdBy}, ${r.dateCreated}</p><p><c:out value="${r.comment}"/></p>
    <c:forEach var="a" items="${r.attachmentDOs}"><p><c:out value="${a.fileName}"/></p></c:forEach></div>
</c:forEach>
