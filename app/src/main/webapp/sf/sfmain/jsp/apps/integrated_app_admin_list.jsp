<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The site's integrated applications (IntegratedAppAdminListAction); each row's buttons post to integratedAppAdmin. --%>
<p><c:forEach var="cat" items="${categoryMap}"><a href="/sf/sfmain/do/integratedAppAdminList?selectedTab=${cat.key}">${cat.key} (${cat.value})</a> </c:forEach></p>
<table id="plugCompList">
  <c:forEach var="app" items="${plugCompList}">
    <tr><td><a href="/sf/sfmain/do/integratedAppAdmin?PlugAppId=${app.id}">${app.name}</a></td><td>${app.prefix}</td><td>${app.baseurl}</td>
      <td><c:choose><c:when test="${app.enabled}"><bean:message key="integrated_app.enabled"/></c:when><c:otherwise><bean:message key="integrated_app.disabled"/></c:otherwise></c:choose></td>
      <td><form action="/sf/sfmain/do/integratedAppAdmin" method="post">
        <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
        <input type="hidden" name="PlugAppId" value="${app.id}"><input type="hidden" name="selectedPlugAppName" value="${app.name}">
        <c:forEach var="b" items="Edit,Configure,Disable,Enable,Delete,ForceDelete"><button type="submit" name="sfsubmit" value="${b}">${b}</button> </c:forEach>
        <a href="/sf/sfmain/do/exportIntegratedApplication?integratedAppId=${app.id}"><bean:message key="integrated_app.export"/></a>
      </form></td></tr>
  </c:forEach>
</table>
<form action="/sf/sfmain/do/integratedAppAdmin" method="post">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><button type="submit" name="sfsubmit" value="AddNew"><bean:message key="create_integrated_application.title"/></button></p>
</form>
