<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The parents and children of an artifact (ArtifactDependenciesController: parentListPage, childrenListPage,
     canAddDependency); add one (AddDependencyAction popup) or remove the ticked ones (RemoveArtifactDependenciesAction). --%>
<c:set var="artifactPath" value="${folderPath}/${artifactDO.id.guid}"/>
<c:forEach var="part" items="parent,children">
<h2 id="${part}Dependencies"><bean:message key="artifact_dependencies.${part}"/></h2>
<form method="post" action="${pageContext.request.contextPath}/tracker/do/removeArtifactDependencies/${artifactPath}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="type" value="${part}">
  <input type="hidden" name="_submitterURL" value="/tracker/do/viewArtifact/${artifactPath}">
  <tiles:insert definition="tracker.artifactDependencyTable"><tiles:put name="listName" value="${part == 'parent' ? 'parentList' : 'childrenList'}"/></tiles:insert>
  <p><a href="${pageContext.request.contextPath}/tracker/do/addDependency/${artifactPath}?type=${part}"><bean:message key="artifact_dependencies.add"/></a>
     <button type="submit" formaction="${pageContext.request.contextPath}/tracker/do/createOrRemoveArtifactDependencies/${artifactPath}" name="sfsubmit" value="${part == 'parent' ? 'AddParentArtifact' : 'AddChildArtifact'}"><bean:message key="artifact_dependencies.create"/></button>
     <button type="submit" name="sfsubmit" value="remove"><bean:message key="artifact_dependencies.remove"/></button></p>
</form>
</c:forEach>
