<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The dashboard (DashboardAction: dashboardSummaryListPage, a summary row per project). --%>
<h1><bean:message key="dashboard.pagetitle"/></h1>
<div><sf:pageXofY listname="dashboardSummaryList"/> <sf:pageNav listname="dashboardSummaryList"/></div>
<table border="1"><c:forEach var="row" items="${dashboardSummaryListPage}"><tr>
  <td><a href="${pageContext.request.contextPath}/sfmain/do/viewProject/${row.projectPath.pathString}"><c:out value="${row.projectTitle}"/></a></td>
  <td><c:if test="${not empty row.currentStatus}"><bean:message key="Task.status.value.${row.currentStatus}"/></c:if></td><td><c:out value="${row.activityRanking}"/></td></tr></c:forEach></table>
