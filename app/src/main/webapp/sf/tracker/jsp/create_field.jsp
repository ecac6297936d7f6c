<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Create a field of the tracker (CreateFieldAction, FieldForm: fieldForm, textDisplayType). --%>
<h1><bean:message key="create_field.pagetitle"/></h1>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<form method="post" action="${pageContext.request.contextPath}/tracker/do/createField/${folderPath}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="displayType" value="TEXT">
  <input type="hidden" name="displayLinesMultiselect" value="1">
  <%@ include file="field_properties.jspf" %>
  <p><input type="submit" name="sfsubmit" value="Save"></p>
</form>
