<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- ListAllMyPostApprovalsAction: postApprovalCount and the forums with pending posts (discussion's mailApprovalList). --%>
<c:set var="rows" value="${mailApprovalListPage}"/><c:set var="list" value="mailApprovalList"/><c:set var="columns" value="title,projectPathString,pendingPostCount"/>
<c:set var="headers" value="discussion:forum.title,sfmain:Project.title,discussion:forum.pending"/>
<c:set var="titleLink" value="/go/"/>
<h1><bean:message key="my_lists.post_approvals"/>: <c:out value="${postApprovalCount}"/></h1>
<%@ include file="/sfmain/jsp/my_list.jspf" %>
