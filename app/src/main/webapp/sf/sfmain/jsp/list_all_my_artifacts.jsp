<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- ListAllMyArtifactsAction: the list myArts, each row's title,projectTitle,status. --%>
<c:set var="rows" value="${myArtsPage}"/><c:set var="list" value="myArts"/><c:set var="columns" value="title,projectTitle,status"/>
<c:set var="headers" value="tracker:Artifact.title,tracker:Artifact.projectTitle,tracker:Artifact.status"/>
<c:set var="titleLink" value="/go/"/>
<c:set var="filters" value="string!!status:statusList:statusList:tracker:Artifact.status,numeric!!priority:priorityList:priorityNames:tracker:Artifact.priority,string!!category:categoryList:categoryList:tracker:Artifact.category,string!!submittedByUsername:submittedByUserName:submittedByFullName:tracker:Artifact.submittedByFullname"/>
<h1><bean:message key="my_lists.artifacts"/></h1>
<%@ include file="/sfmain/jsp/my_list.jspf" %>
