<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Export items (ExportItemsAction, ExportItemsForm): the fields to export, the format and the encoding. --%>
<h1><bean:message key="admin.export_items.pagetitle"/></h1>
<shtml:messages id="m"><p class="error"><c:out value="${m}"/></p></shtml:messages>
<% String uri = (String) request.getAttribute("javax.servlet.forward.request_uri");
   pageContext.setAttribute("p", uri.substring(uri.indexOf("/exportItems") + "/exportItems".length())); %>
<form method="post" action="${pageContext.request.contextPath}/sfmain/do/exportItems${p}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="applicationName" value="<c:out value="${applicationNameValue}"/>">
  <input type="hidden" name="contextPath" value="<c:out value="${contextPathValue}"/>">
  <input type="hidden" name="dataListKey" value="<c:out value="${dataListKeyValue}"/>">
  <input type="hidden" name="dataListFactoryKey" value="<c:out value="${dataListFactoryKeyValue}"/>">
  <input type="hidden" name="isCrossTrackerReport" value="<c:out value="${isCrossTrackerExport}"/>">
  <input type="hidden" name="columnMapKey" value="<c:out value="${columnMapKeyValue}"/>">
  <input type="hidden" name="exportFilterKey" value="<c:out value="${exportFilterKeyValue}"/>">
  <p><select name="selectedFields" multiple size="10">
    <c:forEach var="f" items="${selectedColumns}" varStatus="i"><option value="<c:out value="${f}"/>" selected><c:out value="${selectedFieldNames[i.index]}"/></option></c:forEach>
    <c:forEach var="f" items="${fieldValues}" varStatus="i"><option value="<c:out value="${f}"/>"><c:out value="${fieldNames[i.index]}"/></option></c:forEach>
  </select></p>
  <p><label><input type="radio" name="exportType" value=".csv" checked> CSV</label> <label><input type="radio" name="exportType" value=".xlsx"> Excel</label></p>
  <p><select name="encoding"><c:forEach var="e" items="${availableCharsets}"><option value="${e.value}" <c:if test="${e.value == exportItemsForm.encoding}">selected</c:if>>${e.name}</option></c:forEach></select></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message key="admin.export_items.submit"/>"></p>
</form>
