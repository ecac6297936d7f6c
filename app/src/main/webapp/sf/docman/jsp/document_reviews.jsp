<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The reviews of the document of the URL (DocumentReviewController). --%>
<h3><bean:message key="documentReviews.title"/></h3>
<c:if test="${!empty reviewListInfo}"><sf:pageXofY listname="reviewList"/> <sf:pageNav listname="reviewList"/>
<table id="documentReviews" border="1">
  <tr><th><bean:message key="review.title"/> <sf:sort listname="reviewList" name="title"/></th><th><bean:message key="document.version"/> <sf:sort listname="reviewList" name="documentVersion"/></th><th><bean:message key="review.due_date"/> <sf:sort listname="reviewList" name="dueDate"/></th><th><bean:message key="review.status"/> <sf:sort listname="reviewList" name="status"/></th></tr>
  <c:forEach var="r" items="${reviewListPage}">
    <tr><td><a href="/sf/docman/do/viewDocumentReview/${itemPath.pathString}/${r.id}"><c:out value="${r.title}"/></a></td>
      <td>${r.documentVersion}</td><td>${r.dueDate}</td><td>${r.status}</td></tr>
  </c:forEach>
</table></c:if>
<p><a id="createDocumentReview" href="/sf/docman/do/createDocumentReview/${itemPath.pathString}"><bean:message key="create_document_review.title"/></a></p>
