<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- ListAllMyCreatedTasksAction: the list myCreatedTasks, each row's title,projectTitle,status. --%>
<c:set var="rows" value="${myCreatedTasksPage}"/><c:set var="list" value="myCreatedTasks"/><c:set var="columns" value="title,projectTitle,status"/>
<c:set var="headers" value="taskmgr:Task.title,sfmain:Project.title,taskmgr:Task.status"/>
<c:set var="titleLink" value="/go/"/>
<c:set var="filters" value="string!!projectTitle:projectTitleList:projectTitleList:sfmain:Project.title,string!!status:statusList:statusNames:taskmgr:Task.status,numeric!!priority:priorityList:priorityNames:taskmgr:Task.priority,string!!assignedToUsername:createdBy:createdByFull:taskmgr:Task.assignedUsers"/>
<h1><bean:message key="my_lists.created_tasks"/></h1>
<%@ include file="/sfmain/jsp/my_list.jspf" %>
