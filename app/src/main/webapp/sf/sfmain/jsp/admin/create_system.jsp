<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Create an external system (CreateSystemAction, SystemForm): its adapter ("Reload" shows that adapter's
     parameters), title, description and the adapter's parameters. --%>
<c:set var="s" value="${pageContext.request.contextPath}/sfmain/do"/>
<h1><bean:message key="admin.create_system.pagetitle"/></h1>
<shtml:messages id="m"><p class="error"><c:out value="${m}"/></p></shtml:messages>
<form method="post" action="${s}/createSystem">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><select name="adapterType"><c:forEach var="a" items="${adapterList}"><option value="${a.adapterName}" <c:if test="${a.adapterName == selectedAdapterData.adapterName}">selected</c:if>><c:out value="${a.title}"/></option></c:forEach></select>
    <button type="submit" name="sfsubmit" value="Reload"><bean:message key="admin.create_system.reload"/></button></p>
  <p><label><bean:message key="admin.create_system.title"/> <input type="text" name="title" value="<c:out value="${systemForm.title}"/>"></label></p>
  <p><label><bean:message key="admin.create_system.description"/> <input type="text" name="description" value="<c:out value="${systemForm.description}"/>"></label></p>
  <c:forEach var="p" items="${selectedAdapterData.adapterParams}"><p><label><c:out value="${p.name}"/> (${paramTypeMap[p.name]})
    <input type="text" name="value(${p.name})" value="<c:out value="${p.value}"/>"></label></p></c:forEach>
  <p><button type="submit" name="sfsubmit" value="Save"><bean:message bundle="common" key="button.update"/></button>
    <c:if test="${showSaveWithErrors}"><button type="submit" name="sfsubmit" value="SaveIgnoreErrors"><bean:message key="admin.create_system.ignore_errors"/></button></c:if></p>
</form>
