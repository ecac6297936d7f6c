<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The new tracker form (CreateTrackerAction, CreateTrackerForm; trackerUnitsValues, numIcons). --%>
<h1><bean:message key="create_tracker.pagetitle"/></h1>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<form method="post" action="">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="tracker.title"/> <input type="text" name="trackerTitle" value="<c:out value="${createTrackerForm.trackerTitle}"/>"></label></p>
  <p><label><bean:message key="tracker.description"/> <textarea name="trackerDescription"><c:out value="${createTrackerForm.trackerDescription}"/></textarea></label></p>
  <p><label><bean:message key="tracker.unit"/> <select name="trackerUnitId"><c:forEach var="unit" items="${trackerUnitsValues}"><option value="${unit.id.guid}"<c:if test="${unit.id.guid == createTrackerForm.trackerUnitId}"> selected</c:if>><c:out value="${unit.name}"/></option></c:forEach></select></label></p>
  <p><label><input type="checkbox" name="autosumForeignChildren" value="true"<c:if test="${createTrackerForm.autosumForeignChildren}"> checked</c:if>> <bean:message key="tracker.autosum"/></label></p>
  <p><input type="submit" name="sfsubmit" value="Save"></p>
</form>
