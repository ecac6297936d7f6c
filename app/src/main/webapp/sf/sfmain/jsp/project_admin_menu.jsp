<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The project admin menu (ProjectAdminMenuController: the *Permission attributes, the application folders, firstLink):
     each tool's admin page under its flag; release management maps no admin action, so its lines stay text (the tool's title and the
     page's). --%>
<ul id="projectAdminMenu" class="${firstLink}">
  <c:if test="${projectAdminPermission}"><li><a href="/sf/sfmain/do/editProject/${projectPath}"><bean:message key="edit_project.pagetitle"/></a></li>
    <li><a id="linkedApplicationAdmin" href="/sf/linkedapplication/do/listLinkedApplications/${linkedApplicationAppFolder.pathString}"><bean:message key="ObjectTypeAlpha.LinkedApplicationAppFolder"/></a></li>
    <li><a id="pluggableAdmin" href="/sf/pluggable/do/listPluggableApplications/${projectPath}"><bean:message key="ObjectTypeAlpha.GlobalPlugComponent"/></a></li>
    <li><a id="pageAdmin" href="/sf/page/do/editContentStructure/${projectPath}/page"><bean:message key="ObjectTypeAlpha.PageAppFolder"/></a></li></c:if>
  <c:if test="${projectViewOnlyPermission}"><li><a href="/sf/sfmain/do/projectInfo/${projectPath}"><bean:message key="project_info.pagetitle"/></a></li></c:if>
  <c:if test="${userMembershipPermission or permissionAdminPermission}"><li><a href="/sf/sfmain/do/listProjectMembers/${projectPath}"><bean:message key="list_project_members.pagetitle"/></a></li></c:if>
  <c:if test="${permissionAdminPermission}"><li><a id="permissionAdmin" href="/sf/rbac/do/permissionAdmin/${projectPath}"><bean:message key="ObjectTypeAlpha.Role"/></a></li></c:if>
  <c:if test="${discussionAdminPermission}"><li><a id="discussionAdmin" href="/sf/discussion/do/adminDiscussion/${discussionApplicationFolder.pathString}"><bean:message key="ObjectTypeAlpha.DiscussionAppFolder"/></a></li></c:if>
  <c:if test="${environmentAdminPermission or environmentViewPermission}"><li><bean:message key="ObjectTypeAlpha.ReleaseMgmtAppFolder"/>: <bean:message key="ObjectTypeAlpha.Environment"/></li></c:if>
  <c:if test="${applicationAdminPermission or applicationViewPermission}"><li><bean:message key="ObjectTypeAlpha.ReleaseMgmtAppFolder"/>: <bean:message key="ObjectTypeAlpha.Application"/></li></c:if>
  <c:if test="${trackerAdminPermission}"><li><a id="trackerAdmin" href="/sf/tracker/do/adminTrackers/${trackerApplicationFolder.pathString}"><bean:message key="ObjectTypeAlpha.TrackerAppFolder"/></a></li></c:if>
  <c:if test="${documentAdminPermission}"><li><a id="documentAdmin" href="/sf/docman/do/adminDocument/${documentApplicationFolder.pathString}"><bean:message key="ObjectTypeAlpha.DocumentAppFolder"/></a></li></c:if>
  <c:if test="${planningFolderAdminPermission}"><li><a id="planningAdmin" href="/sf/planning/do/adminPlanningFolders/${planningApplicationFolder.pathString}"><bean:message key="ObjectTypeAlpha.PlanningAppFolder"/></a></li></c:if>
  <c:if test="${taskAdminPermission}"><li><a id="taskAdmin" href="/sf/taskmgr/do/adminGeneralSettings/${taskApplicationFolder.pathString}"><bean:message key="ObjectTypeAlpha.TaskAppFolder"/></a></li></c:if>
  <c:if test="${wikiAdminPermission}"><li><a id="wikiAdmin" href="/sf/wiki/do/adminWiki/${wikiApplicationFolder.pathString}"><bean:message key="ObjectTypeAlpha.WikiAppFolder"/></a></li></c:if>
</ul>
