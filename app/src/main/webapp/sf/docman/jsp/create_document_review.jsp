<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A new review of the document's current version (CreateDocumentReviewAction), or the edit of a review
     (EditDocumentReviewAction, the review id in the URL's item data). --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<c:set var="action" value="${empty itemData ? 'createDocumentReview' : 'editDocumentReview'}"/>
<form action="/sf/docman/do/${action}/${itemPath.pathString}${empty itemData ? '' : '/'}${itemData}" method="post" id="documentReviewForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="review.title"/> <input type="text" name="title" value="<c:out value="${createDocumentReviewForm.title}"/>"></label></p>
  <c:if test="${empty itemData}"><p><label><bean:message key="review.description"/> <textarea name="description"><c:out value="${createDocumentReviewForm.description}"/></textarea></label></p></c:if>
  <p><label><bean:message key="review.due_date"/> <input type="text" name="dueDate" value="<c:out value="${createDocumentReviewForm.dueDate}"/>"></label></p>
  <p><label><bean:message key="review.required_reviewers"/> <input type="text" name="requiredReviewers" value="<c:out value="${createDocumentReviewForm.requiredReviewers}"/>"></label>
    <sf:userPicker formname="documentReviewForm" elementname="requiredReviewers" configuration="10"/></p>
  <p><label><bean:message key="review.optional_reviewers"/> <input type="text" name="optionalReviewers" value="<c:out value="${createDocumentReviewForm.optionalReviewers}"/>"></label>
    <sf:userPicker formname="documentReviewForm" elementname="optionalReviewers" configuration="10"/></p>
  <c:if test="${empty itemData && !hideAttachCheckbox}"><p><label><input type="checkbox" name="attachDocument" value="true"> <bean:message key="review.attach_document"/></label></p></c:if>
  <p><button type="submit" name="sfsubmit" value="Save"><bean:message bundle="common" key="button.save"/></button></p>
</form>
