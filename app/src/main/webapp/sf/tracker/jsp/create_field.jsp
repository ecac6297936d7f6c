<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Create a field of the tracker (CreateFieldAction, FieldForm: fieldForm; valueEntrySet: the value rows; validParentFields: the
     drop-downs that can be the parent of a drop-down). --%>
<h1><bean:message key="create_field.pagetitle"/></h1>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<form method="post" id="fieldForm" action="${pageContext.request.contextPath}/tracker/do/createField/${folderPath}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="admin_tracker.type"/> <select name="displayType"><c:forEach var="t" items="TEXT,DROPDOWN,MULTISELECT,DATE,USER">
    <option value="${t}"<c:if test="${t == fieldForm.displayType}"> selected</c:if>><bean:message key="field.displaytype.${t}"/></option></c:forEach></select></label></p>
  <%@ include file="field_properties.jspf" %>
  <p><label><bean:message key="edit_field.linesMultiselect"/> <input type="text" name="displayLinesMultiselect" value="<c:out value="${fieldForm.displayLinesMultiselect}"/>"></label>
     <label><input type="checkbox" name="disabled" value="true"<c:if test="${fieldForm.disabled}"> checked</c:if>> <bean:message key="admin_tracker.disabled"/></label></p>
  <p><label><bean:message key="edit_field.userFilter"/> <select name="userFilter"><c:forEach var="u" items="user_all,user_proj_member">
    <option value="${u}"<c:if test="${u == fieldForm.userFilter}"> selected</c:if>><bean:message key="edit_field.userFilter.${u}"/></option></c:forEach></select></label>
     <label><bean:message key="edit_field.defaultUsers"/> <input type="text" name="defaultUserValue" value="<c:out value="${fieldForm.defaultUserValue}"/>"></label>
     <sf:userPicker formname="fieldForm" elementname="defaultUserValue" configuration="10"/></p>
  <p><label><bean:message key="edit_field.parentField"/> <select name="parentField"><option value="none"><bean:message bundle="sfmain" key="value.none"/></option>
    <c:forEach var="p" items="${validParentFields}"><option value="${p.id.guid}"<c:if test="${p.id.guid == fieldForm.parentField}"> selected</c:if>><c:out value="${p.name}"/></option></c:forEach></select></label></p>
  <p><bean:message key="edit_field.values"/></p>
  <c:set var="rows" value="${valueEntrySet}"/><c:set var="parentValuesUrl" value="${pageContext.request.contextPath}/tracker/do/getFieldValuesJSON/${folderPath}?fromTrackerField=true&fieldid="/>
  <%@ include file="/common/jsp/field_values.jspf" %>
  <p><input type="submit" name="sfsubmit" value="Save"></p>
</form>
