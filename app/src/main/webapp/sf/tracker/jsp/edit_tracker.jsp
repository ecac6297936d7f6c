<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The tracker's settings (EditTrackerAction, EditTrackerForm; trackerDO, trackerUnitsValues, trackerUnitId). --%>
<h1><bean:message key="edit_tracker.pagetitle"/></h1>
<form method="post" action="">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="version" value="${trackerDO.version}">
  <input type="hidden" name="icon" value="<c:out value="${trackerDO.icon}"/>">
  <p><label><bean:message key="tracker.title"/> <input type="text" name="title" value="<c:out value="${trackerDO.title}"/>"></label></p>
  <p><label><bean:message key="tracker.description"/> <textarea name="description"><c:out value="${trackerDO.description}"/></textarea></label></p>
  <p><label><bean:message key="tracker.unit"/> <select name="trackerUnitId"><c:forEach var="unit" items="${trackerUnitsValues}"><option value="${unit.id.guid}" ${unit.id.guid == trackerUnitId ? 'selected' : ''}><c:out value="${unit.name}"/></option></c:forEach></select></label></p>
  <p><label><input type="checkbox" name="autosumForeignChildren" value="true" ${trackerDO.autosumForeignChildren ? 'checked' : ''}> <bean:message key="tracker.autosum"/></label></p>
  <p><input type="submit" name="sfsubmit" value="Save"></p>
</form>
