<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The open artifacts of the project's teams by priority (TeamSummaryController: teamSummaryDataList), or a team's
     children (ListChildTeamsInSummaryAction). --%>
<h2><bean:message key="list_trackers.teams"/></h2>
<table id="teamSummary">
  <c:forEach var="team" items="${teamSummaryDataList}">
    <tr><td><c:out value="${team.teamName}"/>
      <c:if test="${team.parent}"><a class="children" href="${pageContext.request.contextPath}/tracker/do/listChildTeamsInSummary/${projectPath.projectPathString}?parentTeamId=${team.teamId}&amp;rowId=${team.rowId}">+</a></c:if></td><td>${team.priority0}</td><td>${team.priority1}</td><td>${team.priority2}</td><td>${team.priority3}</td><td>${team.priority4}</td></tr>
  </c:forEach>
</table>
