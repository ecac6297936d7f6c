<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %><%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%-- A picker popup (PlanningFolderPopupAction, PlanForPopupAction, TeamSelectionPopupAction...): the tree of planning
     folders or teams the action renders into "output"; the choice it shows as selected. "OK" hands the choice to the
     opener's form element planningFolder (a team picker, which sets teamTitle: team), its title to the element
     _Title_<that name> and a planning folder's path (planningFolderPath) to assignedPlanningFolderPath, where the opener
     has them. --%>
<html><head><title><bean:message key="picker_popup.pagetitle"/></title>
<script src="${pageContext.request.contextPath}/common/js/sf.js"></script></head><body>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<p id="selected"><c:out value="${selectedPlanningFolderId}${selectedTeamId}"/></p>
<div id="pickerTree">${output}</div>
<form id="pickerDone">
  <input type="hidden" name="elementName" value="${empty teamTitle ? 'planningFolder' : 'team'}">
  <input type="hidden" name="id" value="<c:out value="${selectedPlanningFolderId}${selectedTeamId}"/>">
  <input type="hidden" name="title" value="<c:out value="${empty teamTitle ? fn:join(planningFolderDisplay, ' > ') : teamTitle}"/>">
  <c:if test="${empty teamTitle}"><input type="hidden" name="path" value="<c:out value="${planningFolderPath}"/>"></c:if>
  <button type="button" id="ok" onclick="pickerDone(this.form)"><bean:message bundle="common" key="button.ok"/></button>
</form>
<script type="text/javascript">
  function pickerDone(d) {
    var o = window.opener && window.opener.document.getElementsByName(d.elementName.value)[0];
    if (o) {
      o.value = d.id.value;
      if (o.form.elements['_Title_' + d.elementName.value]) o.form.elements['_Title_' + d.elementName.value].value = d.title.value;
      if (d.path && o.form.elements.assignedPlanningFolderPath) o.form.elements.assignedPlanningFolderPath.value = d.path.value;
    }
    window.close();
  }
</script>
</body></html>
