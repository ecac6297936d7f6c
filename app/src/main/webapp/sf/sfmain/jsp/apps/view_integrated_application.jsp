<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- An integrated application: viewed (IntegratedAppAdminAction, request) or parsed from its descriptors and waiting
     for the confirmation (preview, session), which saves it. --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<c:set var="app" value="${pluggableComponentDO}"/>
<table id="integratedApplication">
  <tr><th><bean:message key="integrated_app.name"/></th><td>${app.name}</td></tr>
  <tr><th><bean:message key="integrated_app.description"/></th><td><c:out value="${app.description}"/></td></tr>
  <tr><th><bean:message key="integrated_app.prefix"/></th><td>${app.prefix}</td></tr>
  <tr><th><bean:message key="integrated_app.baseurl"/></th><td>${app.baseurl}</td></tr>
  <tr><th><bean:message key="integrated_app.endpoint"/></th><td>${app.endpoint}</td></tr>
  <tr><th><bean:message key="integrated_app.category"/></th><td>${app.category}</td></tr>
  <c:forEach var="r" items="${resourceBundle}"><tr><th>${r.key}</th><td><c:out value="${r.value}"/></td></tr></c:forEach>
</table>
<c:choose>
  <c:when test="${isView}"><p><a href="/sf/sfmain/do/exportIntegratedApplication?integratedAppId=${app.id}"><bean:message key="integrated_app.export"/></a></p></c:when>
  <c:when test="${isEdit}"><p><a href="/sf/sfmain/do/editIntegratedApplication?PlugAppId=${param.PlugAppId}"><bean:message key="integrated_app.confirm"/></a></p></c:when>
  <c:otherwise><p><a href="/sf/sfmain/do/createIntegratedApplication"><bean:message key="integrated_app.confirm"/></a></p></c:otherwise>
</c:choose>
