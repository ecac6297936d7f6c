<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The status values of the project's planning folders (AdminPlanningFoldersAction, AdminPlanningFoldersForm: each row's
     display order counts from 1, as the action places the rows of a refused Save by it; the default is one of them or
     none, "_none_"; "Add value" adds a row before the "None" row under a new "dmmy" key, its display order after the last
     row), then the kanban settings (AdminPlanningFolderKanbanController); a site admin resets the project's
     ranks (ResetRanksAction). --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<form action="/sf/planning/do/adminPlanningFolders/${projectPath.projectPathString}" method="post" id="adminPlanningFoldersForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <table border="1" id="statusValues">
    <tr><th><bean:message key="planning.status"/></th><th><bean:message key="planning.status_class"/></th><th><bean:message key="planning.default"/></th></tr>
    <c:forEach var="v" items="${fieldValues}" varStatus="i">
      <tr><td><input type="hidden" name="displayOrder(${v.uiKey})" value="${i.count}">
        <input type="text" name="value(${v.uiKey})" value="<c:out value="${v.value}"/>"></td>
        <td><select name="valueClass(${v.uiKey})"><c:forEach var="c" items="${metaStatusValues}"><option<c:if test="${c == v.valueClass}"> selected</c:if>>${c}</option></c:forEach></select></td>
        <td><input type="radio" name="defaultValueId" value="${v.uiKey}"<c:if test="${v.isDefault}"> checked<c:set var="hasDefault" value="true"/></c:if>></td></tr>
    </c:forEach>
    <tr><td colspan="2"><bean:message bundle="common" key="common.none"/></td>
      <td><input type="radio" name="defaultValueId" value="_none_"<c:if test="${!hasDefault}"> checked</c:if>></td></tr>
  </table>
  <p><button type="button" id="addValue"><bean:message bundle="common" key="button.add_value"/></button></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
<script>
document.getElementById('addValue').onclick = function () {
  var key = 'dmmy' + new Date().getTime(), rows = document.getElementById('statusValues').rows;
  rows[rows.length - 1].insertAdjacentHTML('beforebegin', '<tr><td><input type="hidden" name="displayOrder(' + key + ')" value="'
    + (rows.length - 1) + '"> <input type="text" name="value(' + key + ')"></td><td><select name="valueClass(' + key + ')"><c:forEach var="c" items="${metaStatusValues}"><option>${c}</option></c:forEach></select></td>'
    + '<td><input type="radio" name="defaultValueId" value="' + key + '"></td></tr>');
};
</script>
<tiles:insert definition="planning.adminKanban"/>
<c:if test="${isSuperUser}"><p><a id="resetRanks" href="/sf/planning/do/resetRanks/${projectPath.projectPathString}?projectId=${projectKey.guid}"><bean:message key="reset_ranks.title"/></a></p></c:if>
