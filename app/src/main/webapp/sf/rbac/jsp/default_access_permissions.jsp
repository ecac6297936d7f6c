<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The project's access level and the permissions of its user classes (DefaultAccessPermissionsController), and the link to
     the default access per tool and folder. --%>
<p><bean:message key="edit_default_access_permissions.pagetitle"/>: <bean:message key="accessLevel.${Project_view_view}"/>
  <c:if test="${empty skipProjectAccessLevelPage}"><a href="${pageContext.request.contextPath}/rbac/do/editDefaultAccessPermissions/${projectPath.projectPathString}"><bean:message key="button.edit"/></a></c:if>
  <a href="${pageContext.request.contextPath}/rbac/do/editDefaultAccessApplicationPermissions/${projectPath.projectPathString}"><bean:message key="edit_default_access_application_permissions.link"/></a></p>
<table border="1">
  <c:forEach var="c" items="${memberClusters}"><tr><td>member</td><td><c:out value="${c.key}"/></td></tr></c:forEach>
  <c:forEach var="c" items="${unrestrictedClusters}"><tr><td>unrestricted</td><td><c:out value="${c.key}"/></td></tr></c:forEach>
  <c:forEach var="c" items="${authenticatedClusters}"><tr><td>authenticated</td><td><c:out value="${c.key}"/></td></tr></c:forEach>
  <c:forEach var="c" items="${allClusters}"><tr><td>all</td><td><c:out value="${c.key}"/></td></tr></c:forEach>
</table>
