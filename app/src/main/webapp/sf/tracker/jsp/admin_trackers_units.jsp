<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The units of the project's trackers (AdminTrackersUnitsController: trackerUnitList, baseUnitId); add, edit, delete and
     reorder them (AdminTrackerUnitsAction). --%>
<h2><bean:message key="admin_trackers.units"/></h2>
<form method="post" action="${pageContext.request.contextPath}/tracker/do/adminTrackerUnits/${createTrackerPath.pathString}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <table id="trackerUnitList">
    <tr><th></th><th><bean:message key="edit_tracker_unit.name"/></th><th><bean:message key="edit_tracker_unit.conversion"/></th></tr>
    <c:forEach var="unit" items="${trackerUnitList}">
      <tr><td><input type="radio" name="_listItem" value="${unit.id.guid}"></td><td><c:out value="${unit.name}"/></td>
        <td><c:if test="${unit.id.guid != baseUnitId}">${unit.conversionUnitMultiplier} <c:out value="${unit.conversionUnitName}"/></c:if></td></tr>
    </c:forEach>
  </table>
  <p><button type="submit" name="sfsubmit" value="addUnit"><bean:message key="admin_trackers.units.add"/></button>
     <button type="submit" name="sfsubmit" value="editUnit"><bean:message key="admin_trackers.edit"/></button>
     <button type="submit" name="sfsubmit" value="deleteUnit"><bean:message bundle="common" key="button.delete"/></button></p>
</form>
