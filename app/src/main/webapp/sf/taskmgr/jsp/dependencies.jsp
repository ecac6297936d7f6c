<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A task's predecessors and successors (DependenciesController), each removable, and the way to add one. --%>
<c:set var="tp" value="${itemPath.pathString}"/>
<c:forEach var="kind" items="predecessor,successor">
<h3><bean:message key="dependency.${kind}s"/></h3>
<form action="/sf/taskmgr/do/removeDependencies/${tp}" method="post" id="${kind}List">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="type" value="${kind}">
  <input type="hidden" name="_submitterURL" value="/taskmgr/do/viewTask/${tp}">
  <tiles:insert definition="taskmgr.dependencyTable"><tiles:put name="listName" value="${kind}List"/></tiles:insert>
  <c:if test="${hasEditPermission}"><input type="submit" name="sfsubmit" value="Remove"></c:if>
</form>
<c:if test="${canAddDependency}"><p><a id="add_${kind}" href="/sf/taskmgr/do/addDependency/${tp}?type=${kind}"><bean:message key="add.dependency.title"/></a></p></c:if>
</c:forEach>
