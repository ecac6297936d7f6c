<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The project group's menu (ProjectGroupDetailMenuController): its entries by the user's view and admin permissions. --%>
<c:set var="r" value="${pageContext.request.contextPath}/rbac/do"/>
<c:set var="pp" value="${projectGroupData.path.projectPathString}"/>
<p id="projectGroupMenu"><c:if test="${perm['sfmain.ProjectGroup.view.view']}"><a href="${r}/viewProjectGroupDetails/${pp}"><bean:message key="project_group.pagetitle"/></a></c:if>
  <c:if test="${perm['sfmain.ProjectGroup.admin.admin']}"><a href="${r}/editProjectGroup/${pp}"><bean:message key="project_group.edit"/></a>
  <a href="${r}/addProjectToProjectGroup/${pp}"><bean:message key="project_group.add"/></a></c:if></p>
