<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- ListAllMyOutstandingReviewsAction: the list MyOutstandingReviews, each row's title,projectTitle,requestedByFullName,dueDate. --%>
<c:set var="rows" value="${MyOutstandingReviewsPage}"/><c:set var="list" value="MyOutstandingReviews"/><c:set var="columns" value="title,projectTitle,requestedByFullName,dueDate"/>
<c:set var="headers" value="docman:review.title,sfmain:Project.title,global:view_request.requestedBy,docman:review.due_date"/>
<c:set var="titleLink" value="/docman/do/goToDocumentReview?objid="/>
<c:set var="filters" value="string!!requestedBy:submittedByUserName:submittedByFullName:global:view_request.requestedBy"/>
<h1><bean:message key="my_lists.outstanding_reviews"/></h1>
<%@ include file="/sfmain/jsp/my_list.jspf" %>
