<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The project admin menu (ProjectAdminMenuController: the *Permission attributes, the application folders, firstLink). --%>
<ul id="projectAdminMenu" class="${firstLink}">
  <c:if test="${projectAdminPermission}"><li><a href="/sf/sfmain/do/editProject/${projectPath}"><bean:message key="edit_project.pagetitle"/></a></li>
    <li><c:out value="${linkedApplicationAppFolder.pathString}"/> <bean:message key="ObjectTypeAlpha.LinkedApplicationAppFolder"/></li></c:if>
  <c:if test="${projectViewOnlyPermission}"><li><a href="/sf/sfmain/do/projectInfo/${projectPath}"><bean:message key="project_info.pagetitle"/></a></li></c:if>
  <c:if test="${userMembershipPermission or permissionAdminPermission}"><li><a href="/sf/sfmain/do/listProjectMembers/${projectPath}"><bean:message key="list_project_members.pagetitle"/></a></li></c:if>
  <c:if test="${discussionAdminPermission}"><li><c:out value="${discussionApplicationFolder.pathString}"/> <bean:message key="ObjectTypeAlpha.DiscussionAppFolder"/></li></c:if>
  <c:if test="${environmentAdminPermission or environmentViewPermission}"><li><c:out value="${relMgmtApplicationFolder.pathString}"/> <bean:message key="ObjectTypeAlpha.Environment"/></li></c:if>
  <c:if test="${applicationAdminPermission or applicationViewPermission}"><li><c:out value="${relMgmtApplicationFolder.pathString}"/> <bean:message key="ObjectTypeAlpha.Application"/></li></c:if>
  <c:if test="${trackerAdminPermission}"><li><c:out value="${trackerApplicationFolder.pathString}"/> <bean:message key="ObjectTypeAlpha.TrackerAppFolder"/></li></c:if>
  <c:if test="${documentAdminPermission}"><li><c:out value="${documentApplicationFolder.pathString}"/> <bean:message key="ObjectTypeAlpha.DocumentAppFolder"/></li></c:if>
  <c:if test="${planningFolderAdminPermission}"><li><c:out value="${planningApplicationFolder.pathString}"/> <bean:message key="ObjectTypeAlpha.PlanningAppFolder"/></li></c:if>
  <c:if test="${taskAdminPermission}"><li><c:out value="${taskApplicationFolder.pathString}"/> <bean:message key="ObjectTypeAlpha.TaskAppFolder"/></li></c:if>
  <c:if test="${wikiAdminPermission}"><li><c:out value="${wikiApplicationFolder.pathString}"/> <bean:message key="ObjectTypeAlpha.WikiAppFolder"/></li></c:if>
</ul>
