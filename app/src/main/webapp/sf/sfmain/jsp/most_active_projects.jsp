<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The most active projects, activity scaled into 1..59 (MostActiveProjectsController: mostActiveList). --%>
<h2><bean:message key="most_active_projects.title"/></h2>
<table id="mostActiveProjects"><c:forEach var="row" items="${mostActiveList}">
  <tr><td><a href="/sf/sfmain/do/viewProject/${row.projectPathString}"><c:out value="${row.title}"/></a></td><td>${row.activityCount}</td></tr>
</c:forEach></table>
