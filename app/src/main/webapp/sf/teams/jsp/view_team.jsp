<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A team of the project (ViewTeamAction: team, its owner) and its artifacts
     (ArtifactsTeamController); the sorted list comes as JSON from viewTeamSortedJSON. --%>
<h1><c:out value="${team.title}"/></h1>
<p><c:out value="${team.description}"/></p>
<p><bean:message key="view_team.owner"/> <span id="teamOwner"><c:out value="${TeamOwnerName}"/> (<c:out value="${userName}"/>)</span></p>
<p><a href="${pageContext.request.contextPath}/teams/do/viewTeamSortedJSON/${projectPathForUrl}?teamId=${team.id}">JSON</a>
  <a href="${pageContext.request.contextPath}/global/do/viewTeamProfile/${team.id}"><bean:message key="view_team.profile"/></a></p>
<tiles:insert definition="teams.artifacts"/>
