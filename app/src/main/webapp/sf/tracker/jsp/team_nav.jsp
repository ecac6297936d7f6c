<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The project's teams as a tree (TeamNavController: teamTree, selectedTeamId, projectPathVal); its icons call the team
     functions of common/js/sf.js, which show the answer of a refused command below the tree. --%>
<div id="teamNav" data-project="${projectPathVal}">${teamTree}</div>
<p id="teamAnswer" class="error"></p>
<div hidden id="PermissionDenied"><bean:message bundle="common" key="error.permission-denied.message"/></div>
<div hidden id="VersionMismatch"><bean:message bundle="common" key="error.version.mismatch.message"/></div>
<c:forEach var="t" items="InvalidProject,InvalidTeamName,InvalidTeamNameLength,InvalidTeamMember,DuplicateTeamName,ChildPresent,Error"><div hidden id="${t}"><bean:message bundle="teams" key="team.answer.${t}"/></div></c:forEach>
<c:forEach var="t" items="InvalidTeam,InvalidTeamException"><div hidden id="${t}"><bean:message bundle="teams" key="invalid.team.message.error"/></div></c:forEach>
