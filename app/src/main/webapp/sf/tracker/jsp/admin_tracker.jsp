<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %><%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%-- The fields, layout and workflow of a tracker (AdminTrackerAction, AdminTrackerForm: trackerData, folderLayoutList,
     folderLayoutFieldsMap, separatorTypes, trackerKey): edit, disable, enable or delete the chosen field or separator,
     save the layout order (Save layout fills folderLayoutIds with the rows' layout ids in the order of the positions typed
     on the rows, a row given another's position taking its place), add a separator (SeparatorPopupAction) or rename one
     (its link, or Edit on its row: ?fldly=), edit the transitions from a status (tracker.adminTrackerTransitionList). --%>
<h1><c:out value="${trackerData.title}"/>: <bean:message key="admin_tracker.pagetitle"/></h1>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<p><a id="createField" href="${pageContext.request.contextPath}/tracker/do/createField/${folderPath}"><bean:message key="create_field.pagetitle"/></a></p>
<form method="post" action="${pageContext.request.contextPath}/tracker/do/adminTracker/${folderPath}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="folderLayoutIds" value="<c:forEach var="row" items="${folderLayoutList}" varStatus="s">${s.first ? '' : ','}${row.key.guid}</c:forEach>">
  <table id="fieldLayout">
    <tr><th></th><th><bean:message key="admin_tracker.field"/></th><th><bean:message key="admin_tracker.type"/></th></tr>
    <c:forEach var="row" items="${folderLayoutList}" varStatus="s">
      <c:set var="field" value="${empty row.fieldId ? null : folderLayoutFieldsMap[row.fieldId.guid]}"/>
      <tr><td><input type="text" size="3" class="layoutPosition" id="${row.key.guid}" value="${s.index}"> <input type="radio" name="selectedField" value="${empty field ? row.key.guid : field.id.guid}"></td>
        <td><c:choose><c:when test="${row.fieldType == 'separator'}"><a class="editSeparator" href="${pageContext.request.contextPath}/tracker/do/adminTracker/${folderPath}?fldly=${row.key.guid}"><c:out
          value="${row.fieldLabel}"/><c:if test="${empty row.fieldLabel}"><bean:message key="admin.tracker.separator_type.value.${row.fieldName}"/></c:if></a></c:when><c:when
          test="${empty field}"><bean:message key="Artifact.${row.fieldName}"/></c:when><c:otherwise><c:out value="${field.name}"/></c:otherwise></c:choose></td>
        <td><c:choose><c:when test="${row.fieldType == 'separator'}"><bean:message key="admin.tracker.separator_type.value.${row.fieldName}"/></c:when><c:when
          test="${not empty field}"><bean:message key="field.displaytype.${field.fieldDisplayType}"/></c:when></c:choose><c:if test="${field.isDisabled}"> (<bean:message key="admin_tracker.disabled"/>)</c:if></td></tr>
    </c:forEach>
  </table>
  <p><button type="submit" name="sfsubmit" value="Edit" onclick="var a = $('input[name=selectedField]:checked').closest('tr').find('a.editSeparator'); if (a.length) { location.href = a.attr('href'); return false; }"><bean:message key="admin_trackers.edit"/></button>
     <button type="submit" name="sfsubmit" value="Disable"><bean:message key="admin_tracker.disable"/></button>
     <button type="submit" name="sfsubmit" value="Enable"><bean:message key="admin_tracker.enable"/></button>
     <button type="submit" name="sfsubmit" value="Delete"><bean:message bundle="common" key="button.delete"/></button>
     <button type="submit" name="sfsubmit" value="ApplyChanges" onclick="setLayoutOrder(this.form)"><bean:message key="admin_tracker.saveLayout"/></button></p>
</form>
<form id="addSeparator" method="post" action="${pageContext.request.contextPath}/tracker/do/separatorPopup/${folderPath}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="trackerKey" value="${trackerData.id.guid}">
  <input type="hidden" name="layoutSize" value="${fn:length(folderLayoutList)}">
  <p><select name="separatorType"><c:forEach var="t" items="${separatorTypes}"><option value="${t}"><bean:message key="admin.tracker.separator_type.value.${t}"/></option></c:forEach></select>
     <input type="text" name="separatorLabel">
     <button type="submit" name="sfsubmit" value="create"><bean:message key="admin_tracker.addSeparator"/></button></p>
</form>
<tiles:insert definition="tracker.adminTrackerTransitionList"/>
