<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The integrated applications of a project (ListPluggableApplicationsAction): those added, and the form that adds one. --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<tiles:insert definition="pluggable.projectApplications"/>
<c:if test="${not disableAdd}">
<form action="/sf/pluggable/do/configurePluggableApplication/${projectPath}" method="post" id="pluggableForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <select name="PlugAppId"><c:forEach var="app" items="${plugComponents}"><c:if test="${empty existMap[app.baseurl]}"><option value="${app.id}">${app.name}</option></c:if></c:forEach></select>
  <button type="submit" name="sfsubmit" value="ConfigureAndAdd"><bean:message key="list_pluggable.add"/></button>
</form>
</c:if>
