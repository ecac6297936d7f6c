<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A team of the project (ViewTeamAction: team, its owner) and its artifacts
     (ArtifactsTeamController); the sorted list comes as JSON from viewTeamSortedJSON; the columns of the team view are
     chosen, saved as column sets (columnPreferences), applied and deleted in popups. --%>
<h1><c:out value="${team.title}"/></h1>
<p><c:out value="${team.description}"/></p>
<p><bean:message key="view_team.owner"/> <span id="teamOwner"><c:out value="${TeamOwnerName}"/> (<c:out value="${userName}"/>)</span></p>
<p><a href="${pageContext.request.contextPath}/teams/do/viewTeamSortedJSON/${projectPathForUrl}?teamId=${team.id}">JSON</a>
  <a href="${pageContext.request.contextPath}/global/do/viewTeamProfile/${team.id}"><bean:message key="view_team.profile"/></a></p>
<p><a id="configureTeamViewColumns" href="${pageContext.request.contextPath}/tracker/do/configureTeamViewColumns/${projectPathForUrl}?teamId=${team.id}"><bean:message bundle="tracker" key="select_columns.pagetitle"/></a>
  <a id="saveTeamArtifactsViewPreference" href="${pageContext.request.contextPath}/tracker/do/saveTeamArtifactsViewPreference/${projectPathForUrl}?teamId=${team.id}"><bean:message bundle="tracker" key="list.artifacts.selectColumns.save.message"/></a>
  <c:if test="${not empty columnPreferences}"><a id="deleteTeamArtifactsViewPreferences" href="${pageContext.request.contextPath}/tracker/do/deleteTeamArtifactsViewPreferences/${projectPathForUrl}?teamId=${team.id}"><bean:message bundle="tracker" key="list.artifacts.selectColumns.delete.message"/></a>
  <c:forEach var="preference" items="${columnPreferences}"><a class="teamArtifactsViewPreference" href="${pageContext.request.contextPath}/teams/do/viewTeam/${projectPathForUrl}?teamId=${team.id}&amp;teamArtifactsViewPreferenceId=${preference.surrogateId}"><c:out value="${preference.name}"/></a> </c:forEach></c:if></p>
<tiles:insert definition="teams.artifacts"/>
