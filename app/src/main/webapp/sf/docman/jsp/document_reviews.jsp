<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The reviews of the document of the URL (DocumentReviewController). --%>
<h3><bean:message key="documentReviews.title"/></h3>
<table id="documentReviews" border="1">
  <tr><th><bean:message key="review.title"/></th><th><bean:message key="document.version"/></th><th><bean:message key="review.due_date"/></th><th><bean:message key="review.status"/></th></tr>
  <c:forEach var="r" items="${reviewListPage}">
    <tr><td><a href="/sf/docman/do/viewDocumentReview/${itemPath.pathString}/${r.id}"><c:out value="${r.title}"/></a></td>
      <td>${r.documentVersion}</td><td>${r.dueDate}</td><td>${r.status}</td></tr>
  </c:forEach>
</table>
<p><a id="createDocumentReview" href="/sf/docman/do/createDocumentReview/${itemPath.pathString}"><bean:message key="create_document_review.title"/></a></p>
