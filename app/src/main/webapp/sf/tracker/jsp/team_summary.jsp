<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The open artifacts of the project's teams by priority (TeamSummaryController: teamSummaryDataList). --%>
<h2><bean:message key="list_trackers.teams"/></h2>
<table id="teamSummary">
  <c:forEach var="team" items="${teamSummaryDataList}">
    <tr><td><c:out value="${team.teamName}"/></td><td>${team.priority0}</td><td>${team.priority1}</td><td>${team.priority2}</td><td>${team.priority3}</td><td>${team.priority4}</td></tr>
  </c:forEach>
</table>
