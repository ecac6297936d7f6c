<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The linked applications, in their order (ListLinkedApplicationsController). --%>
<c:set var="site" value="${projectPath.projectPathString == 'projects'}"/>
<table id="linkedApplications">
  <c:forEach var="app" items="${linkedApplications}">
    <tr><td><input type="checkbox" name="_listItem" value="${app.id}"></td>
      <td><img src="/sf/linkedapplication/do/downloadLinkedApplicationIcon/${projectPath}/linkedapplication/${app.id}" alt="" height="16"></td>
      <td><c:choose><c:when test="${site}"><a href="/sf/linkedapplication/do/viewSiteLinkedApplication?id=${app.id}">${app.title}</a></c:when>
        <c:otherwise><a href="/sf/linkedapplication/do/viewLinkedApplication/${projectPath}/linkedapplication/${app.id}">${app.title}</a></c:otherwise></c:choose></td>
      <td>${app.applicationUrl}</td></tr>
  </c:forEach>
</table>
