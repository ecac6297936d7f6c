<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A new document field (CreateFieldAction; validParentFields: the drop-downs that can be its parent) or the field of the request's
     fieldDO (EditFieldAction, which keeps its parent field); the value rows map the parent's values. --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<c:set var="edit" value="${not empty requestScope.fieldDO}"/>
<form action="/sf/docman/do/${edit ? 'editField' : 'createField'}/${folderPath.pathString}" method="post" id="fieldForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <c:if test="${edit}"><input type="hidden" name="originalName" value="<c:out value="${fieldForm.originalName}"/>">
    <input type="hidden" name="version" value="${fieldForm.version}"></c:if>
  <p><label><bean:message key="field.name"/> <input type="text" name="name" value="<c:out value="${fieldForm.name}"/>"></label></p>
  <p><label><bean:message key="field.display_type"/> <c:choose><c:when test="${edit}"><bean:message bundle="tracker" key="field.displaytype.${fieldDO.fieldDisplayType}"/></c:when><c:otherwise>
    <select name="displayType"><c:forEach var="t" items="TEXT,DROPDOWN,MULTISELECT,DATE,USER"><option value="${t}"<c:if test="${t == fieldForm.displayType}"> selected</c:if>><bean:message bundle="tracker" key="field.displaytype.${t}"/></option></c:forEach></select></c:otherwise></c:choose></label></p>
  <p><label><bean:message key="field.display_width"/> <input type="text" name="displayWidth" value="${edit ? fieldDO.displaySize : fieldForm.displayWidth}"></label>
    <label><bean:message key="field.display_lines"/> <input type="text" name="displayLines" value="${fieldForm.displayLines}"></label>
    <label><bean:message key="field.display_lines_multiselect"/> <input type="text" name="displayLinesMultiselect" value="${fieldForm.displayLinesMultiselect}"></label></p>
  <p><label><input type="checkbox" name="required" value="true"<c:if test="${fieldForm.required}"> checked</c:if>> <bean:message key="field.required"/></label>
    <label><input type="checkbox" name="displayOnCreate" value="true"<c:if test="${fieldForm.displayOnCreate}"> checked</c:if>> <bean:message key="field.display_on_create"/></label>
    <label><input type="checkbox" name="disabled" value="true"<c:if test="${fieldForm.disabled}"> checked</c:if>> <bean:message key="field.disabled"/></label></p>
  <p><label><bean:message key="field.default_text_value"/> <input type="text" name="defaultTextValue" value="<c:out value="${fieldForm.defaultTextValue}"/>"></label></p>
  <p><label><bean:message key="field.help_text"/> <input type="text" name="helpText" value="<c:out value="${fieldForm.helpText}"/>"></label></p>
  <c:if test="${!edit || fieldDO.fieldDisplayType.value == 'USER'}"><p><label><bean:message bundle="tracker" key="edit_field.userFilter"/> <select name="userFilter"><c:forEach var="u" items="user_all,user_proj_member">
    <option value="${u}"<c:if test="${u == fieldForm.userFilter}"> selected</c:if>><bean:message bundle="tracker" key="edit_field.userFilter.${u}"/></option></c:forEach></select></label>
    <label><bean:message bundle="tracker" key="edit_field.defaultUsers"/> <input type="text" name="defaultUserValue" value="<c:out value="${empty fieldForm.defaultUserValue ? userKeys : fieldForm.defaultUserValue}"/>"></label>
    <sf:userPicker formname="fieldForm" elementname="defaultUserValue" configuration="10"/></p></c:if>
  <c:choose><c:when test="${edit}"><input type="hidden" name="parentField" value="<c:out value="${fieldForm.parentField}"/>"></c:when><c:otherwise>
  <p><label><bean:message bundle="tracker" key="edit_field.parentField"/> <select name="parentField"><option value="none"><bean:message bundle="sfmain" key="value.none"/></option>
    <c:forEach var="p" items="${validParentFields}"><option value="${p.id.guid}"<c:if test="${p.id.guid == fieldForm.parentField}"> selected</c:if>><c:out value="${p.name}"/></option></c:forEach></select></label></p></c:otherwise></c:choose>
  <p><bean:message key="field.values"/></p>
  <c:set var="rows" value="${edit ? existingValueEntrySet : valueEntrySet}"/><c:set var="parentValuesUrl" value="${pageContext.request.contextPath}/docman/do/getFieldValuesJSON/${folderPath.pathString}?fromDocumentFolderField=true&fieldid="/><%@ include file="/common/jsp/field_values.jspf" %>
  <p><button type="submit" name="sfsubmit" value="${edit ? 'save' : 'Save'}"><bean:message bundle="common" key="button.save"/></button></p>
</form>
