<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Edit a field of the tracker (EditFieldAction, FieldForm: fieldForm; the field is found by its original name; fieldDO and the rows of
     its values, existingValueEntrySet). --%>
<h1><bean:message key="edit_field.pagetitle"/></h1>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<form method="post" id="fieldForm" action="${pageContext.request.contextPath}/tracker/do/editField/${folderPath}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="originalName" value="<c:out value="${fieldForm.originalName}"/>">
  <input type="hidden" name="displayType" value="<c:out value="${fieldForm.displayType}"/>">
  <input type="hidden" name="version" value="${fieldForm.version}">
  <input type="hidden" name="parentField" value="<c:out value="${fieldForm.parentField}"/>">
  <%@ include file="field_properties.jspf" %>
  <c:set var="type" value="${fieldDO.fieldDisplayType.value}"/><c:if test="${type == 'DROPDOWN' || type == 'MULTISELECT'}"><p><bean:message key="edit_field.values"/></p>
    <c:set var="rows" value="${existingValueEntrySet}"/><c:set var="parentValuesUrl" value="${pageContext.request.contextPath}/tracker/do/getFieldValuesJSON/${folderPath}?fromTrackerField=true&fieldid="/>
    <%@ include file="/common/jsp/field_values.jspf" %></c:if>
  <c:if test="${type == 'USER'}"><p><label><bean:message key="edit_field.userFilter"/> <select name="userFilter"><c:forEach var="u" items="user_all,user_proj_member">
    <option value="${u}"<c:if test="${u == fieldForm.userFilter}"> selected</c:if>><bean:message key="edit_field.userFilter.${u}"/></option></c:forEach></select></label>
    <label><bean:message key="edit_field.defaultUsers"/> <input type="text" name="defaultUserValue" value="<c:out value="${empty fieldForm.defaultUserValue ? userKeys : fieldForm.defaultUserValue}"/>"></label>
    <sf:userPicker formname="fieldForm" elementname="defaultUserValue" configuration="10"/></p></c:if>
  <p><button type="submit" name="sfsubmit" value="save"><bean:message bundle="common" key="button.save"/></button></p>
</form>
