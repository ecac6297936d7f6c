<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Project settings (EditProjectAction, EditProjectForm): title (where allowEditProjectName), description, home
     page; lock or unlock; the parent project (showAddParentButton, showEditParentButton, parentProjectTitle); the
     project's tools, members, build and test, template (showCreateProjectTemplateButton) and, for a site admin, audit log. --%>
<h1><bean:message key="edit_project.pagetitle"/></h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<c:set var="projectPath" value="${projectDO.path.pathString}"/>
<form method="post" action="${pageContext.request.contextPath}/sfmain/do/editProject/${projectPath}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="version" value="${projectDO.version}">
  <p><bean:message key="create_project.project_name"/>: <c:out value="${projectDO.path.projectName}"/></p>
  <c:choose>
    <c:when test="${allowEditProjectName}"><p><label><bean:message key="create_project.title"/> <input type="text" name="title" value="<c:out value="${projectDO.title}"/>"></label></p></c:when>
    <c:otherwise><p><bean:message key="create_project.title"/>: <c:out value="${projectDO.title}"/><input type="hidden" name="title" value="<c:out value="${projectDO.title}"/>"></p></c:otherwise>
  </c:choose>
  <p><label><bean:message key="create_project.description"/> <textarea name="description"><c:out value="${projectDO.description}"/></textarea></label></p>
  <c:if test="${showProjectHomePageOptions}">
    <p><label><input type="radio" name="projectHomePage" value="page"<c:if test="${editProjectForm.projectHomePage != 'index'}"> checked</c:if>> <bean:message key="edit_project.home_page.project_page"/></label>
       <label><input type="radio" name="projectHomePage" value="index"<c:if test="${editProjectForm.projectHomePage == 'index'}"> checked</c:if>> <bean:message key="edit_project.home_page.index"/> <c:out value="${indexPageLink}"/></label></p>
  </c:if>
  <c:if test="${not empty parentProjectTitle}"><p><bean:message key="edit_project.parent"/>: <c:out value="${parentProjectTitle}"/>
    <a href="${pageContext.request.contextPath}/sfmain/do/editProject/${projectPath}?action=removeParent"><bean:message key="edit_project.remove_parent"/></a></p></c:if>
  <c:if test="${showAddParentButton or showEditParentButton}"><p><a href="${pageContext.request.contextPath}/sfmain/do/listPotentialParentProjects/${projectPath}"><bean:message key="edit_project.select_parent"/></a></p></c:if>
  <p><input type="submit" name="sfsubmit" value="<bean:message key="edit_project.submit"/>">
    <c:if test="${showLockButtonbutton}"><button type="submit" name="sfsubmit" value="lock"><bean:message key="edit_project.lock"/></button></c:if>
    <c:if test="${showUnLockButtonbutton}"><button type="submit" name="sfsubmit" value="unlock"><bean:message key="edit_project.unlock"/></button></c:if></p>
</form>
<p><a href="${pageContext.request.contextPath}/sfmain/do/configureProjectTools/${projectPath}?selectedTab=tools"><bean:message key="configure_project_tools.pagetitle"/></a>
 | <a href="${pageContext.request.contextPath}/sfmain/do/listProjectMembers/${projectPath}"><bean:message key="list_project_members.pagetitle"/></a>
 | <a href="${pageContext.request.contextPath}/sfmain/do/listPendingProjectMembershipRequests/${projectPath}"><bean:message key="pending_requests.pagetitle"/></a>
 | <a href="${pageContext.request.contextPath}/sfmain/do/editProject/${projectPath}?selectedTab=categorization"><bean:message key="ObjectTypeAlpha.CategorizationAppFolder"/></a>
 | <a id="configureBuildTest" href="${pageContext.request.contextPath}/sfmain/do/configureBuildTest/${projectPath}"><bean:message key="configure_build_test.pagetitle"/></a>
 <c:if test="${showCreateProjectTemplateButton}">| <a id="createTemplate" href="${pageContext.request.contextPath}/sfmain/do/createTemplate/${projectPath}"><bean:message key="create_template.pagetitle"/></a></c:if>
 <c:if test="${isSiteAdmin}">| <a id="auditLog" href="${pageContext.request.contextPath}/sfmain/do/auditLog/${projectPath}"><bean:message key="admin.audit_log.pagetitle"/></a></c:if></p>
<c:if test="${selectedTab == 'categorization'}"><tiles:insert page="/categorization/jsp/project_categories.jsp" controllerClass="com.jalvinex.sf.client.apps.categorization.ProjectCategoriesController"/></c:if>
<tiles:insert page="/sfmain/jsp/project_admin_menu.jsp" controllerClass="com.jalvinex.sf.client.apps.sfmain.ProjectAdminMenuController"/>
