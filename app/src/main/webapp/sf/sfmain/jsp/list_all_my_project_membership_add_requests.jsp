<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- ListAllMyProjectMembershipAddRequestsAction: the list MyAddRequestList, each row's projectTitle,status,requestComment. --%>
<c:set var="rows" value="${MyAddRequestListPage}"/><c:set var="list" value="MyAddRequestList"/><c:set var="rowAction" value="projectAddRequest"/><c:set var="columns" value="projectTitle,status,requestComment"/>
<c:set var="headers" value="global:view_request.project,global:view_request.status,global:view_request.comment"/>
<c:set var="filters" value="string!!projectTitle:projectTitleList:projectTitleList:global:view_request.project"/>
<h1><bean:message key="my_lists.add_requests"/></h1>
<%@ include file="/sfmain/jsp/my_list.jspf" %>
