<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Edit an external system (EditSystemAction, SystemForm): title, description and the adapter's parameters. --%>
<c:set var="s" value="${pageContext.request.contextPath}/sfmain/do"/>
<h1><bean:message key="admin.edit_system.pagetitle"/>: <c:out value="${title}"/> (<c:out value="${adapterName}"/>)</h1>
<shtml:messages id="m"><p class="error"><c:out value="${m}"/></p></shtml:messages>
<form method="post" action="${s}/editSystem">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="systemId" value="<c:out value="${systemId}"/>">
  <p><label><bean:message key="admin.create_system.title"/> <input type="text" name="title" value="<c:out value="${title}"/>"></label></p>
  <p><label><bean:message key="admin.create_system.description"/> <input type="text" name="description" value="<c:out value="${description}"/>"></label></p>
  <c:forEach var="p" items="${adapterParams}"><p><label><c:out value="${p.name}"/> (${paramTypeMap[p.name]})
    <input type="text" name="value(${p.name})" value="<c:out value="${p.value}"/>"></label></p></c:forEach>
  <p><button type="submit" name="sfsubmit" value="Save"><bean:message bundle="common" key="button.update"/></button>
    <c:if test="${showSaveWithErrors}"><button type="submit" name="sfsubmit" value="SaveIgnoreErrors"><bean:message key="admin.create_system.ignore_errors"/></button></c:if></p>
</form>
