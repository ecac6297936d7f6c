<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %><%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%-- Per tool and folder, which user class has the default access (EditDefaultAccessApplicationPermissionsAction: defaultAccessMap
     cluster__resource__value -> level, the lists of the project's folders, the *SectionCollapse flags). A section is a list;
     its resource name; its collapse flag; its clusters. A tool that the licence leaves out has no wildcard entry. --%>
<h1><bean:message key="edit_default_access_application_permissions.pagetitle"/></h1>
<form method="post" action="${pageContext.request.contextPath}/rbac/do/editDefaultAccessApplicationPermissions/${projectPath.projectPathString}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <c:forEach var="sec" items="trackerList;folder;trackerSectionCollapse;tracker_view tracker_create,documentFolderList;folder;documentSectionCollapse;docman_view,taskGroupList;taskGroup;taskMgrSectionCollapse;taskmgr_view,forumList;forum;forumSectionCollapse;discussion_view discussion_participate,privateForumList;forum;privateForumSectionCollapse;discussion_private_view discussion_private_participate,repositoryList;folder;scmSectionCollapse;scm_view scm_commit,packageList;package;frsSectionCollapse;frs_view,pageList;folder;pageSectionCollapse;page_view,wiki;;;wiki_view wiki_create,projectInfo;;;project_info,environments;;;pkgmgmt_env_view pkgmgmt_env_admin,applicationList;folder;applicationsSectionCollapse;pkgmgmt_pkg_view pkgmgmt_pkg_admin">
    <c:set var="p" value="${fn:split(sec, ';')}"/><c:set var="cls" value="${fn:split(p[fn:length(p) - 1], ' ')}"/><c:set var="k" value="${cls[0]}__wildcard__wildcard"/>
    <c:if test="${not empty defaultAccessMap[k]}"><details id="${p[0]}"${requestScope[p[2]] ? '' : ' open'}><summary><bean:message key="edit_default_access_application_permissions.${p[0]}"/></summary>
    <table border="1"><tr><th></th><c:forEach var="cl" items="${cls}"><th><c:out value="${cl}"/></th></c:forEach></tr>
      <tr><td><bean:message key="edit_default_access_application_permissions.all"/></td><c:forEach var="cl" items="${cls}"><c:set var="k" value="${cl}__wildcard__wildcard"/><c:set var="create" value="${!fn:endsWith(cl, '_view') && cl != 'project_info'}"/><td><%@ include file="default_access_select.jspf" %></td></c:forEach></tr>
      <c:forEach var="r" items="${requestScope[p[0]]}"><tr><td><c:out value="${r.title}"/></td><c:forEach var="cl" items="${cls}"><c:set var="k" value="${cl}__${p[1]}__${r.path.folderPathString}"/><c:set var="create" value="${!fn:endsWith(cl, '_view')}"/><td><%@ include file="default_access_select.jspf" %></td></c:forEach></tr></c:forEach>
    </table></details></c:if>
  </c:forEach>
  <c:if test="${not empty IntegratedApplicationTitleMap}"><details id="integratedApplications"${integratedAppSectionCollapse ? '' : ' open'}><summary><bean:message key="edit_default_access_application_permissions.integratedApplications"/></summary>
    <table border="1"><c:forEach var="e" items="${IntegratedApplicationTitleMap}"><c:set var="k" value="${e.key}"/><c:set var="create" value="false"/><tr><td><c:out value="${e.value[0]}"/></td><td><c:out value="${e.value[1]}"/></td><td><%@ include file="default_access_select.jspf" %></td></tr></c:forEach></table></details></c:if>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
