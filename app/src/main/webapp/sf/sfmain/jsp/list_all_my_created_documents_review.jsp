<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- ListAllMyCreatedDocumentsReviewAction: the list createdReviews, each row's title,projectTitle,reviewerCount,respondedReviewerCount. --%>
<c:set var="rows" value="${createdReviewsPage}"/><c:set var="list" value="createdReviews"/><c:set var="columns" value="title,projectTitle,reviewerCount,respondedReviewerCount"/>
<c:set var="headers" value="docman:review.title,sfmain:Project.title,sfmain:my_lists.reviewers,docman:review.responses"/>
<c:set var="titleLink" value="/docman/do/goToDocumentReview?objid="/>
<h1><bean:message key="my_lists.created_reviews"/></h1>
<%@ include file="/sfmain/jsp/my_list.jspf" %>
