<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The project's teams as a tree (TeamNavController: teamTree, selectedTeamId, projectPathVal); its icons call the team
     functions of common/js/sf.js, which show the answer of a refused command below the tree. --%>
<div id="teamNav" data-project="${projectPathVal}">${teamTree}</div>
<p id="teamAnswer" class="error"></p>
<div hidden id="PermissionDenied"><bean:message bundle="common" key="error.permission-denied.message"/></div>
<div hidden id="VersionMismatch"><bean:message bundle="common" key="error.version.mismatch.message"/></div>
