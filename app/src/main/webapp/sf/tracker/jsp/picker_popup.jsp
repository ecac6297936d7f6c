<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A picker popup (PlanningFolderPopupAction, PlanForPopupAction, TeamSelectionPopupAction...): the tree of planning
     folders or teams the action renders into "output"; the choice it shows as selected. --%>
<html><head><title><bean:message key="picker_popup.pagetitle"/></title>
<script src="${pageContext.request.contextPath}/common/js/sf.js"></script></head><body>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<p id="selected"><c:out value="${selectedPlanningFolderId}${selectedTeamId}"/></p>
<div id="pickerTree">${output}</div>
</body></html>
