<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The kanban settings of the planning folders (AdminPlanningFolderKanbanController, which sets nothing). --%>
<h3 id="kanbanSettings"><bean:message key="admin_planning_folders.kanban"/></h3>
