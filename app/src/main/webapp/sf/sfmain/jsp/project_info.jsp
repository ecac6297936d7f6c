<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A project's information (ProjectInfoAction: projectDO, canViewMemberList): its members, their roles, its subprojects. --%>
<h1><c:out value="${projectDO.title}"/></h1>
<p><c:out value="${projectDO.description}"/></p>
<p><bean:message key="create_project.project_name"/>: <c:out value="${projectDO.path.projectName}"/></p>
<c:if test="${canViewMemberList}"><p><a href="${pageContext.request.contextPath}/sfmain/do/listProjectMembers/${projectDO.path.pathString}"><bean:message key="list_project_members.pagetitle"/></a>
  | <a id="usersPermissions" href="${pageContext.request.contextPath}/sfmain/do/usersPermissions/${projectDO.path.pathString}"><bean:message key="list_users_roles.pagetitle"/></a></p></c:if>
<p><a id="subprojectList" href="${pageContext.request.contextPath}/sfmain/do/subprojectList/${projectDO.path.pathString}"><bean:message key="subprojects.pagetitle"/></a></p>
<tiles:insert page="/sfmain/jsp/project_admin_menu.jsp" controllerClass="com.jalvinex.sf.client.apps.sfmain.ProjectAdminMenuController"/>
