<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Edit a field of the tracker (EditFieldAction, FieldForm: fieldForm; the field is found by its original name). --%>
<h1><bean:message key="edit_field.pagetitle"/></h1>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<form method="post" action="${pageContext.request.contextPath}/tracker/do/editField/${folderPath}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="originalName" value="<c:out value="${fieldForm.originalName}"/>">
  <input type="hidden" name="displayType" value="<c:out value="${fieldForm.displayType}"/>">
  <input type="hidden" name="version" value="${fieldForm.version}">
  <input type="hidden" name="parentField" value="<c:out value="${fieldForm.parentField}"/>">
  <%@ include file="field_properties.jspf" %>
  <p><button type="submit" name="sfsubmit" value="save"><bean:message bundle="common" key="button.save"/></button></p>
</form>
