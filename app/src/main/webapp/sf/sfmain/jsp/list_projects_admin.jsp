<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The site's projects for administrators (ListProjectsAdminAction: pendingProjectsListPage, the project requests that
     HandleProjectRequestsAction approves or rejects, each on its own page too: global viewProjectRequest); the projects
     (AllProjectsController) and templates (TemplateListController). --%>
<h1><bean:message key="list_projects_admin.pagetitle"/></h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<h2><bean:message key="list_projects_admin.pending"/> (<c:out value="${pendingProjectsCountString}"/>)</h2>
<form method="post" action="${pageContext.request.contextPath}/sfmain/do/handleProjectRequests">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <div><sf:pageXofY listname="pendingProjectsList"/> <sf:pageNav listname="pendingProjectsList"/></div>
  <table border="1"><tr><th></th><th><bean:message key="create_project.title"/> <sf:sort listname="pendingProjectsList" name="title"/></th>
    <th><bean:message key="create_project.description"/> <sf:sort listname="pendingProjectsList" name="description"/></th><th></th></tr>
    <c:forEach var="row" items="${pendingProjectsListPage}"><tr>
    <td><input type="checkbox" name="_listItem" value="<c:out value="${row.id}"/>"></td>
    <td><c:out value="${row.title}"/></td><td><c:out value="${row.description}"/></td>
    <td><a href="${pageContext.request.contextPath}/global/do/viewProjectRequest/<c:out value="${row.id}"/>"><bean:message bundle="global" key="view_project_request.pagetitle"/></a></td></tr></c:forEach></table>
  <c:if test="${hasApprovePermission}"><p><button type="submit" name="sfsubmit" value="Approve"><bean:message key="pending_requests.approve"/></button>
    <button type="submit" name="sfsubmit" value="Reject"><bean:message key="pending_requests.reject"/></button></p></c:if>
</form>
<tiles:insert definition="sfmain.allProjects" flush="false"/>
<tiles:insert definition="sfmain.templateList" flush="false"/>
