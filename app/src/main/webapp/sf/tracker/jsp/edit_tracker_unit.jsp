<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Add or edit a unit (AdminTrackerUnitsAction, AdminEditUnitsAction: action, unit, units). --%>
<h1><bean:message key="edit_tracker_unit.pagetitle"/></h1>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<form method="post" action="${pageContext.request.contextPath}/tracker/do/adminEditUnits/${projectPath}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="unitId" value="${unit.id.guid}">
  <p><label><bean:message key="edit_tracker_unit.name"/> <input type="text" name="unitName" value="<c:out value="${unit.name}"/>"></label></p>
  <c:if test="${action == 'addUnit' or not empty unit.conversionUnitId}">
    <p><label><bean:message key="edit_tracker_unit.conversion"/> <input type="text" name="baseUnitMultiplier" value="${unit.conversionUnitMultiplier}"></label>
      <select name="baseUnit"><c:forEach var="u" items="${units}"><option value="${u.id.guid}"<c:if test="${u.id.guid == unit.conversionUnitId.guid}"> selected</c:if>><c:out value="${u.name}"/></option></c:forEach></select></p>
  </c:if>
  <p><input type="submit" name="sfsubmit" value="Save"></p>
</form>
