<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The project menu's linked applications (ProjectMenuController: linkedApplications, linkedApplicationId). --%>
<ul id="projectMenu"><c:forEach var="app" items="${linkedApplications}">
  <li><a href="/sf/linkedapplication/do/viewLinkedApplication/${projectPath}/linkedapplication/${app.id}"><c:if test="${app.id == linkedApplicationId}">* </c:if><c:out value="${app.title}"/></a></li>
</c:forEach></ul>
