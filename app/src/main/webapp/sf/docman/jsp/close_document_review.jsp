<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Closes the review of the URL and sets the document's status (CloseDocumentReviewAction). --%>
<h2><c:out value="${review.title}"/></h2>
<form action="/sf/docman/do/closeDocumentReview/${itemPath.pathString}/${itemData}" method="post" id="closeDocumentReviewForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="review.document_status"/> <input type="text" name="status" value="<c:out value="${closeDocumentReviewForm.map.status}"/>"></label></p>
  <p><button type="submit" name="sfsubmit" value="Close"><bean:message bundle="common" key="button.close"/></button></p>
</form>
